package com.ai.ipu.zk;

import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.util.OperType;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's zk client factory, through Curator at setting zk.address. The value
 * of key K is the data of node /name/operType/K.
 */
public class ZkClientFactory {

    private static final Map<String, IZkClient> clients = new ConcurrentHashMap<String, IZkClient>();

    /**
     * 获取指定名称的zk客户端
     */
    public static IZkClient getZkClient(final String name) {
        return clients.computeIfAbsent(name, clientName -> {
            final CuratorFramework curator = CuratorFrameworkFactory.newClient(
                    MobileConfig.getValue("zk.address", "localhost:2181"), new ExponentialBackoffRetry(1000, 3));
            curator.start();
            return new IZkClient() {
                public void setValue(OperType operType, String key, String value) throws Exception {
                    curator.create().orSetData().creatingParentsIfNeeded()
                            .forPath("/" + name + "/" + operType + "/" + key, value.getBytes(StandardCharsets.UTF_8));
                }

                public void delete(OperType operType, String key) throws Exception {
                    curator.delete().quietly().forPath("/" + name + "/" + operType + "/" + key);
                }
            };
        });
    }
}
