package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for the platform's data map: its text is its JSON object.
 */
public class DataMap extends HashMap<String, Object> implements IData {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
