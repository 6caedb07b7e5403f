/*
 * Starts a Moquette broker with persistence, telemetry and websocket disabled. Its connect hook
 * stores a RouteEntity of this host and httpPort under the client id in the client route cache. An
 * HTTP context answers QueryLimitHost with the connected count and DisconnectById with the
 * broker's result for the clientId in data. start must run before stop and connectedClients.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for a push server, which is another program: a Moquette broker on mqttPort that stores
 * the route of each client that connects, and an HTTP endpoint for the actions this side sends.
 */
public class PushServer {

    private final String host;

    private final int mqttPort;

    private final int httpPort;

    private Server broker;

    private HttpServer http;

    public PushServer(String host, int mqttPort, int httpPort) {
        this.host = host;
        this.mqttPort = mqttPort;
        this.httpPort = httpPort;
    }

    /**
     * 启动MQTT服务和HTTP服务
     */
    public void start() throws IOException {
        Properties config = new Properties();
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, host);
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(mqttPort));
        config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() {
                return "route-" + mqttPort;
            }

            public void onSessionLoopError(Throwable error) {
            }

            public void onConnect(InterceptConnectMessage message) {
                try {
                    CacheFactory.getCache(CacheFactory.CacheType.valueOf(LoadBalanceManager.cacheType),
                            PushMgmtConstant.CACHE_CLIENT_ROUTE).put(message.getClientID(), new RouteEntity(host, httpPort));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }));
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext(PushMgmtConstant.PUSH_CONTEXT_PATH, this::handle);
        http.start();
    }

    /**
     * 停止推送服务
     */
    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    /**
     * 获取当前连接数量
     */
    public int connectedClients() {
        return broker.listConnectedClients().size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        Map<String, String> form = new HashMap<String, String>();
        for (NameValuePair field : URLEncodedUtils.parse(body, StandardCharsets.UTF_8)) {
            form.put(field.getName(), field.getValue());
        }
        String result;
        if (PushMgmtConstant.PushAction.QueryLimitHost.equals(form.get("action"))) {
            result = String.valueOf(connectedClients());
        } else if (PushMgmtConstant.PushAction.DisconnectById.equals(form.get("action"))) {
            result = String.valueOf(broker.disconnectClient(new JSONObject(form.get("data")).getString("clientId")));
        } else {
            result = "unsupported action";
        }
        byte[] response = result.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
