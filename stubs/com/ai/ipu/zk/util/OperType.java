package com.ai.ipu.zk.util;

/**
 * Stand-in for the platform's zk operation types: each names a folder of nodes.
 */
public enum OperType {
    ServerMapping
}
