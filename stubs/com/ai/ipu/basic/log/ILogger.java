package com.ai.ipu.basic.log;

/**
 * Stand-in for the platform's logger interface.
 */
public interface ILogger {

    void debug(String message);

    void error(String message);

    void error(String message, Throwable e);
}
