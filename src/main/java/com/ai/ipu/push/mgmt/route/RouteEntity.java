package com.ai.ipu.push.mgmt.route;

import java.io.Serializable;

/**
 * The HTTP address of the push server where a client is connected.
 */
public class RouteEntity implements Serializable {

    /**
     * Routes are cached as serialized objects; a changed value fails to read entries written
     * before.
     */
    private static final long serialVersionUID = 1L;

    private final String host;

    private final int port;

    public RouteEntity(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
