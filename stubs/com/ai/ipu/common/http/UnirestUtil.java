/*
 * Posts params as form fields asynchronously through Unirest.
 */
package com.ai.ipu.common.http;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Stand-in for the platform's UnirestUtil.
 */
public class UnirestUtil {

    /**
     * 异步POST表单请求
     */
    public static Future<HttpResponse<String>> requestByPostAsync(String url, Map<String, Object> params,
            Callback<String> callback) {
        return Unirest.post(url).fields(params).asStringAsync(callback);
    }
}
