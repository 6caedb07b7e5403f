package com.ai.ipu.push.mgmt.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders push server lists, so the same servers in any order give the same hashCode.
 */
public class ListSortUtils {

    private ListSortUtils() {
    }

    /**
     * 按host、mqttPort、httpPort排序pushServer列表
     * 
     * @param pushServerList
     * @return 排序后的新列表
     */
    public static List<Map<String, String>> mapSortUtils(List<Map<String, String>> pushServerList) {
        // Sorts a copy; the caller's list keeps its order.
        List<Map<String, String>> serverList = new ArrayList<Map<String, String>>(pushServerList);
        // Ports compare as text, so "10000" sorts before "9999"; a missing key that a comparison
        // reaches throws NullPointerException.
        Collections.sort(serverList, Comparator.comparing((Map<String, String> server) -> server.get("host"))
                .thenComparing(server -> server.get("mqttPort")).thenComparing(server -> server.get("httpPort")));
        return serverList;
    }
}
