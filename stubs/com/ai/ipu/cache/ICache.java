package com.ai.ipu.cache;

/**
 * Stand-in for the platform's cache interface.
 */
public interface ICache {

    Object get(String key) throws Exception;

    void put(String key, Object value) throws Exception;

    boolean keyExists(String key) throws Exception;
}
