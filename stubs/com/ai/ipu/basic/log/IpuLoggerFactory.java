/*
 * Passes each ILogger call straight to the class's SLF4J logger.
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's logger factory: hands on to SLF4J.
 */
public class IpuLoggerFactory {

    /**
     * 创建日志对象
     */
    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {
            public void debug(String message) {
                logger.debug(message);
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable e) {
                logger.error(message, e);
            }
        };
    }
}
