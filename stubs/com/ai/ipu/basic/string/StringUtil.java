package com.ai.ipu.basic.string;

/**
 * Stand-in for the platform's StringUtil.
 */
public class StringUtil {

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
