/*
 * Runs LoadBalanceManager with the zk registry against an in-process ZooKeeper started once for
 * the class, and inspects the resulting nodes through a separate Curator client. One test checks
 * that router mappings appear as nodes under /push/ServerMapping and disappear again. The other
 * feeds the server list through the ZK list methods and checks that balancing follows it.
 */
package com.ai.ipu.push.mgmt.util;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * ZooKeeper mode (pushServerRegistry=zk) against curator-test's in-process server.
 */
public class ZkRegistryTest {

    private static TestingServer zk;

    private static CuratorFramework curator;

    @BeforeClass
    public static void startZk() throws Exception {
        zk = new TestingServer();
        // The connect string and registry mode are set as system properties before any test calls
        // LoadBalanceManager.
        System.setProperty("zk.address", zk.getConnectString());
        System.setProperty("pushServerRegistry", "zk");
        // RetryOneTime(100) retries a failed operation once, after 100 ms.
        curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        curator.start();
    }

    @AfterClass
    public static void stopZk() throws Exception {
        // The client is closed before the server it is connected to.
        curator.close();
        zk.close();
    }

    @Test
    public void routerMappingLivesInZk() throws Exception {
        LoadBalanceManager.registerPushServerRouter("intra-a", "inter-a");
        assertEquals("inter-a",
                new String(curator.getData().forPath("/push/ServerMapping/intra-a"), StandardCharsets.UTF_8));
        LoadBalanceManager.unregisterPushServerRouter("intra-a", "inter-a");
        assertNull(curator.checkExists().forPath("/push/ServerMapping/intra-a"));

        LoadBalanceManager.registerPushServerRouter("intra-b", "inter-b");
        LoadBalanceManager.addServerMapping("intra-b", "inter-b");
        // The reset must delete the intra-b node in ZooKeeper, not just clear the local mapping.
        LoadBalanceManager.resetServerMapping();
        assertNull(curator.checkExists().forPath("/push/ServerMapping/intra-b"));
    }

    @Test
    public void serverListIsFedFromZk() throws Exception {
        Map<String, String> a = LoadBalanceManagerTest.server("1883");
        Map<String, String> b = LoadBalanceManagerTest.server("1884");
        LoadBalanceManager.addPushServerListWithZK(Arrays.asList(a, b));
        assertEquals(2, LoadBalanceManager.takePushServerListWithZK().size());
        // Both servers share a host and differ only in port, so two successive round-robin picks
        // must differ.
        assertNotEquals(LoadBalanceManager.getPushAddress("c1"), LoadBalanceManager.getPushAddress("c2"));

        LoadBalanceManager.removePushServerListWithZK(Collections.singletonList(a));
        assertEquals(Collections.singletonList(b), LoadBalanceManager.takePushServerListWithZK());
        // Only the server on 1884 is left after the removal, so it is the only pick.
        assertEquals(new InetSocketAddress(LoadBalanceManagerTest.HOST, 1884), LoadBalanceManager.getPushAddress("c3"));
    }
}
