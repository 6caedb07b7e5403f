/*
 * Exercises LoadBalanceManager in cache mode against push servers started on loopback. Each test
 * starts from an emptied cached list and change key and registers servers on its own ports. It
 * then checks the cached list, the detect addresses and round-robin picks. After each test, every
 * detect client is removed first and the servers are stopped second. The static helpers are shared
 * with MemcachedTest.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.server.PushServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs in cache mode, on Redis, against push server stand-ins on loopback.
 */
public class LoadBalanceManagerTest {

    static {
        // The cron expression fires every second; the detector test relies on this to see a
        // stopped server dropped within a few seconds.
        System.setProperty("detectorCrontab", "* * * * * ?");
    }

    static final String HOST = "127.0.0.1";

    /**
     * Servers started through the instance register helper, stopped after each test.
     */
    private final List<PushServer> servers = new ArrayList<PushServer>();

    private ICache cache;

    @Before
    public void resetCachedList() throws Exception {
        cache = resetCache();
    }

    @After
    public void stopServers() throws Exception {
        // Removing while iterating works here because the set is a view of a concurrent map.
        for (InetSocketAddress address : ServerDetectManager.getDetectAddresses()) {
            ServerDetectManager.removeDetectAddress(address);
        }
        for (PushServer server : servers) {
            server.stop();
        }
    }

    /** Empties the cached list and key, and this node's copy of them. */
    static ICache resetCache() throws Exception {
        ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(LoadBalanceManager.cacheType),
                PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
        // The shared cache entries are reset first, then this node's local copies, so no servers
        // or key from an earlier test carry over.
        cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, new CopyOnWriteArrayList<Map<String, String>>());
        cache.put(PushMgmtConstant.IS_CHANGE_KEY, new AtomicInteger());
        LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>());
        LoadBalanceManager.setIsChangeKey(0);
        return cache;
    }

    /** Starts a stand-in with httpPort mqttPort + 1 and registers it. */
    static InetSocketAddress register(PushServer server, int mqttPort) throws Exception {
        server.start();
        InetSocketAddress address = new InetSocketAddress(HOST, mqttPort);
        // The server is started before registering because registration connects to its MQTT port;
        // the unreachable-port case in registersEachServerOnceAndDetectsIt expects an exception
        // when nothing listens.
        LoadBalanceManager.registerPushServer(address, mqttPort + 1, HOST, 0);
        return address;
    }

    private InetSocketAddress register(int mqttPort) throws Exception {
        PushServer server = new PushServer(HOST, mqttPort, mqttPort + 1);
        servers.add(server);
        return register(server, mqttPort);
    }

    /** A push server list entry on HOST, as registerPushServer writes it, with only what balancing reads. */
    static Map<String, String> server(String mqttPort) {
        Map<String, String> server = new HashMap<String, String>();
        server.put("host", HOST);
        server.put("mqttPort", mqttPort);
        return server;
    }

    private List<?> cachedList() throws Exception {
        return (List<?>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds in all, then checks once more
        // so that a timeout fails on the condition's final value.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    public void registersEachServerOnceAndDetectsIt() throws Exception {
        InetSocketAddress a = register(18830);
        InetSocketAddress b = register(18840);
        // Registering the same address again must not add a second entry, so the size below stays
        // 2.
        LoadBalanceManager.registerPushServer(a, 18831, HOST, 0);
        try {
            // Nothing listens on 18850, so registration must throw and the address must not reach
            // the list.
            LoadBalanceManager.registerPushServer(new InetSocketAddress(HOST, 18850), 18851, HOST, 0);
            fail("no push server listens there");
        } catch (Exception expected) {
        }
        assertEquals(2, cachedList().size());
        // After the registrations, this node's change key must match the one stored in the cache.
        assertEquals(LoadBalanceManager.getIsChangeKey(),
                ((AtomicInteger) cache.get(PushMgmtConstant.IS_CHANGE_KEY)).get());
        assertEquals(new HashSet<InetSocketAddress>(Arrays.asList(a, b)), ServerDetectManager.getDetectAddresses());
    }

    @Test
    public void balancesRoundRobinAndLoadsListChangedByAnotherNode() throws Exception {
        InetSocketAddress a = register(18860);
        InetSocketAddress b = register(18870);
        // With two servers in round robin, c1 and c2 land on different servers and c3 wraps back
        // to c1's server, as in a, b, a.
        InetSocketAddress first = LoadBalanceManager.getPushAddress("c1");
        assertEquals(new HashSet<InetSocketAddress>(Arrays.asList(a, b)),
                new HashSet<InetSocketAddress>(Arrays.asList(first, LoadBalanceManager.getPushAddress("c2"))));
        assertEquals(first, LoadBalanceManager.getPushAddress("c3"));

        // Acts as another node: the cached list keeps only the entry at index 1, which the asserts
        // expect to be b, and the cached change key becomes 1.
        cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, new CopyOnWriteArrayList<Object>(cachedList().subList(1, 2)));
        cache.put(PushMgmtConstant.IS_CHANGE_KEY, new AtomicInteger(1));
        assertEquals(b, LoadBalanceManager.getPushAddress("c4"));
        assertEquals(b, LoadBalanceManager.getPushAddress("c5"));
    }

    @Test
    public void unregisterDisconnectsTheServerAndDropsIt() throws Exception {
        InetSocketAddress a = register(18880);
        InetSocketAddress b = register(18890);
        final PushServer server = servers.get(0);
        LoadBalanceManager.disconnectPushServer(a);
        // In this test the only MQTT client on the server is the detect client, so a count of 0
        // means the disconnect took effect.
        waitFor(() -> server.connectedClients() == 0);

        LoadBalanceManager.unregisterPushServer(a);
        assertEquals(1, cachedList().size());
        assertEquals(b, LoadBalanceManager.getPushAddress("c1"));
        assertEquals(b, LoadBalanceManager.getPushAddress("c2"));
        assertFalse(ServerDetectManager.getDetectAddresses().contains(a));

        // Another node that loaded the one-server list drops it once the last server is gone.
        List<Map<String, String>> otherNodeList = LoadBalanceManager.takePushServerList();
        LoadBalanceManager.unregisterPushServer(b);
        // Restores the list taken before b was unregistered, so only the cache shows that no
        // server is left.
        LoadBalanceManager.setPushServerList(otherNodeList);
        assertNull(LoadBalanceManager.getPushAddress("c3"));
    }

    @Test
    public void detectorUnregistersAStoppedServer() throws Exception {
        InetSocketAddress a = register(18900);
        // Lets a few one-second detector runs pass to check that a running server is kept.
        Thread.sleep(2500);
        assertEquals(1, LoadBalanceManager.takePushServerList().size());

        // Taken out of the list so the after-hook does not stop it a second time.
        servers.remove(0).stop();
        waitFor(() -> LoadBalanceManager.takePushServerList().isEmpty());
        assertFalse(ServerDetectManager.getDetectAddresses().contains(a));
    }

    @Test
    public void sameServersInAnyOrderGiveTheSameChangeKey() {
        Map<String, String> a = server("1883");
        Map<String, String> b = server("1884");
        // Both lists hold the same two entries in opposite order, and the change key must not
        // depend on that order.
        LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>(Arrays.asList(a, b)));
        int key = LoadBalanceManager.getIsChangeKey();
        LoadBalanceManager.setPushServerList(new CopyOnWriteArrayList<Map<String, String>>(Arrays.asList(b, a)));
        assertEquals(key, LoadBalanceManager.getIsChangeKey());
    }

    @Test
    public void mapsIntranetToInternetHosts() throws Exception {
        // Starts from an empty mapping, since earlier tests may have left entries.
        LoadBalanceManager.resetServerMapping();
        LoadBalanceManager.registerPushServerRouter("intra-a", "inter-a");
        LoadBalanceManager.registerPushServerRouter("intra-b", "inter-b");
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("intra-a", "inter-a");
        expected.put("intra-b", "inter-b");
        assertEquals(expected, LoadBalanceManager.getServerMapping());

        LoadBalanceManager.unregisterPushServerRouter("intra-a", "inter-a");
        assertEquals(Collections.singletonMap("intra-b", "inter-b"), LoadBalanceManager.getServerMapping());
        LoadBalanceManager.resetServerMapping();
        assertTrue(LoadBalanceManager.getServerMapping().isEmpty());

        try {
            // An empty intraHost and a null interHost must each be rejected with an exception.
            LoadBalanceManager.registerPushServerRouter("", "inter-a");
            fail("empty intraHost");
        } catch (Exception expectedError) {
        }
        try {
            LoadBalanceManager.registerPushServerRouter("intra-a", null);
            fail("empty interHost");
        } catch (Exception expectedError) {
        }
    }
}
