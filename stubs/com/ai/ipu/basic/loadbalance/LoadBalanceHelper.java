package com.ai.ipu.basic.loadbalance;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the platform's load balancer: round robin over the list it is given.
 */
public class LoadBalanceHelper<T> {

    public enum LoadBalanceType {
        RoundRobin
    }

    private final List<T> addresses;

    private final AtomicInteger next = new AtomicInteger();

    public LoadBalanceHelper(LoadBalanceType loadBalanceType, List<T> addresses) {
        this.addresses = addresses;
    }

    /**
     * 轮询获取下一个地址，列表为空时返回null
     */
    public T getAddresses(String key) {
        if (addresses.isEmpty()) {
            return null;
        }
        return addresses.get((next.getAndIncrement() & Integer.MAX_VALUE) % addresses.size());
    }
}
