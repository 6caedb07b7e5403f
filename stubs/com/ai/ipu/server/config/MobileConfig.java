package com.ai.ipu.server.config;

/**
 * Stand-in for the platform's MobileConfig: a setting is the JVM system property of that name.
 */
public class MobileConfig {

    /**
     * 获取配置项，未配置时返回默认值
     */
    public static String getValue(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
