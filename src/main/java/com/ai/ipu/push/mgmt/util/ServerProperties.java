package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.server.config.MobileConfig;

/**
 * Settings of the management side, read through MobileConfig.
 */
public class ServerProperties {

    private ServerProperties() {
    }

    /**
     * 获取PushServer注册方式，cache或zk
     */
    public static String getPushServerRegistry() {
        // Unset, servers are registered through the cache.
        return MobileConfig.getValue("pushServerRegistry", "cache");
    }

    /**
     * 获取服务端口，作为日志前缀
     */
    public static String getServerPort() {
        // Unset, this is the empty string, so logs carry no port prefix.
        return MobileConfig.getValue("serverPort", "");
    }
}
