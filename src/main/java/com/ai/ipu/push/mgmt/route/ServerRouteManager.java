/*
 * Looks up a client's RouteEntity, which push servers write under the client id, in the client
 * route cache of the configured cache type.
 */
package com.ai.ipu.push.mgmt.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.mgmt.util.LoadBalanceManager;
import com.ai.ipu.push.mgmt.util.PushMgmtConstant;

/**
 * Reads the client routes that push servers store in the cache.
 */
public class ServerRouteManager {

    private static final ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

    /**
     * 获取client所在的推送服务路由
     * 
     * @param clientId
     * @return 无路由或缓存异常时返回null
     */
    public static RouteEntity getRouteServer(String clientId) {
        // Any failure, including an unknown cacheType name in valueOf or a cached value that is
        // not a RouteEntity, is logged and becomes null.
        try {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(LoadBalanceManager.cacheType),
                    PushMgmtConstant.CACHE_CLIENT_ROUTE);
            return (RouteEntity) cache.get(clientId);
        } catch (Exception e) {
            log.error("获取client路由异常[" + clientId + "]", e);
            return null;
        }
    }
}
