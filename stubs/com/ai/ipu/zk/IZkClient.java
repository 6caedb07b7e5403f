package com.ai.ipu.zk;

import com.ai.ipu.zk.util.OperType;

/**
 * Stand-in for the platform's zk client interface.
 */
public interface IZkClient {

    void setValue(OperType operType, String key, String value) throws Exception;

    void delete(OperType operType, String key) throws Exception;
}
