package com.ai.ipu.push.mgmt.b;

import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import java.net.InetSocketAddress;

/**
 * The scheduled detector job, under the name the code calls it by.
 */
public class a implements Job {

    /**
     * 探测所有已注册的PushServer
     */
    public void execute(JobExecutionContext context) {
        // The set is a live view of a concurrent map, so addresses added or removed while this
        // loop runs cause no ConcurrentModificationException.
        for (InetSocketAddress address : ServerDetectManager.getDetectAddresses()) {
            LoadBalanceManager.detectorPushServer(address);
        }
    }
}
