/*
 * Runs one register-and-balance round on memcached instead of Redis, reusing
 * LoadBalanceManagerTest's helpers to reset the cache and to register a push server on ports 18910
 * and 18911.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.server.PushServer;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Cache mode on memcached: setting cache=mem, with memcache.xml on the test classpath.
 */
public class MemcachedTest {

    static {
        // The assert below expects this setting to make LoadBalanceManager.cacheType wadeMem.
        System.setProperty("cache", "mem");
    }

    @Test
    public void registersAndBalancesThroughMemcached() throws Exception {
        assertEquals("wadeMem", LoadBalanceManager.cacheType);
        ICache cache = LoadBalanceManagerTest.resetCache();
        PushServer server = new PushServer(LoadBalanceManagerTest.HOST, 18910, 18911);
        try {
            InetSocketAddress address = LoadBalanceManagerTest.register(server, 18910);
            assertEquals(1, ((List<?>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY)).size());
            // Forgotten here, the list comes back from memcached on the next call.
            LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>());
            // With both the local list and the key cleared, the pick below can only find the
            // address through memcached.
            LoadBalanceManager.setIsChangeKey(0);
            assertEquals(address, LoadBalanceManager.getPushAddress("c1"));
            // This class has no after-hook, so the detect client is removed here before the broker
            // stops.
            ServerDetectManager.removeDetectAddress(address);
        } finally {
            // Stopped in finally so that a failing assert does not leave the ports bound.
            server.stop();
        }
    }
}
