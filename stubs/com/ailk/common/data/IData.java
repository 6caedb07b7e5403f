package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the platform's data map interface.
 */
public interface IData extends Map<String, Object> {
}
