package com.ai.ipu.push.mgmt.example;

import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.server.PushServer;

import java.net.InetSocketAddress;

/**
 * Runs the library's jobs against two push server stand-ins on loopback. Start it with Redis
 * running and a short detectorCrontab, as the README shows.
 */
public class PushMgmtExample {

    public static void main(String[] args) throws Exception {
        PushServer first = new PushServer("127.0.0.1", 11883, 18081);
        PushServer second = new PushServer("127.0.0.1", 11884, 18082);
        first.start();
        second.start();
        // The HTTP ports must be the ones the servers above were started with, or actions sent to
        // them reach nothing.
        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 11883), 18081, "127.0.0.1", 8080);
        LoadBalanceManager.registerPushServer(new InetSocketAddress("127.0.0.1", 11884), 18082, "127.0.0.1", 8080);
        for (String clientId : new String[] {"client1", "client2", "client3", "client4"}) {
            System.out.println(clientId + " -> " + LoadBalanceManager.getPushAddress(clientId));
        }

        LoadBalanceManager.registerPushServerRouter("127.0.0.1", "push.example.com");
        System.out.println("server mapping: " + LoadBalanceManager.getServerMapping());

        second.stop();
        // This loop has no timeout: it waits until the detector job drops the stopped server,
        // which happens only as often as detectorCrontab fires.
        while (LoadBalanceManager.takePushServerList().size() > 1) {
            Thread.sleep(200);
        }
        System.out.println("after the detector dropped the stopped server: " + LoadBalanceManager.takePushServerList());

        // Leaves the cached list empty, so the next run starts as this one did.
        LoadBalanceManager.unregisterPushServer(new InetSocketAddress("127.0.0.1", 11883));
        first.stop();
        // Ends the process without waiting for threads the library may still be running.
        System.exit(0);
    }
}
