/*
 * Keeps a map from push server address to an MQTT client that is connected to that server and
 * subscribed to the detect topic; the detector job walks the map's keys and hands each address to
 * LoadBalanceManager. Adding is synchronized, so two callers cannot both connect for the same
 * address. Removal is not synchronized and relies instead on the concurrent map's atomic remove.
 */
package com.ai.ipu.push.mgmt.detect;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one MQTT client connected to each detected push server. Its client id is the one that
 * LoadBalanceManager derives from the address to look up the server's route.
 */
public class ServerDetectManager {

    private static final ILogger log = IpuLoggerFactory.createLogger(ServerDetectManager.class);

    /**
     * A concurrent map, so the detector job can iterate the key set while addresses are being
     * added or removed.
     */
    private static ConcurrentMap<InetSocketAddress, MqttClient> detectClients = new ConcurrentHashMap<InetSocketAddress, MqttClient>();

    /**
     * 添加探测地址，已探测的地址不变
     * 
     * @param address
     * @throws MqttException 连接推送服务失败
     */
    public static synchronized void addDetectAddress(InetSocketAddress address) throws MqttException {
        if (detectClients.containsKey(address)) {
            return;
        }
        // Masking off the top four bits keeps the id non-negative and below 2^28; for example, a
        // hashCode of -1 gives 268435455.
        String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
        MqttClient client = new MqttClient("tcp://" + address.getAddress().getHostAddress() + ":" + address.getPort(),
                clientId, new MemoryPersistence());
        // If connect or subscribe throws, the exception reaches the caller and nothing is put, so
        // a later call for the same address tries again.
        client.connect();
        client.subscribe(PushMgmtConstant.DETECT_TOPIC);
        detectClients.put(address, client);
        log.debug("添加探测地址" + address);
    }

    /**
     * 移除探测地址，断开探测连接
     * 
     * @param address
     * @throws MqttException
     */
    public static void removeDetectAddress(InetSocketAddress address) throws MqttException {
        // The atomic remove hands the client to only one caller; a second removal of the same
        // address gets null and does nothing.
        MqttClient client = detectClients.remove(address);
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnectForcibly(1000);
                }
            } finally {
                // close sits in finally, so it runs even when the forced disconnect throws.
                client.close(true);
            }
            log.debug("移除探测地址" + address);
        }
    }

    /**
     * 获取探测地址集合
     */
    public static Set<InetSocketAddress> getDetectAddresses() {
        // This is a live view of the map's keys, not a copy, so later adds and removes show
        // through it.
        return detectClients.keySet();
    }
}
