/*
 * Picks a push server address for a client by feeding a list of registered push servers into a
 * load balancer, and keeps that list in step across nodes. Each server is a map of host, mqttPort,
 * httpPort, mgmtHost and mgmtPort. Outside zk mode the list is shared through a cache region, and
 * a change key holding the sorted list's hash tells a node when to reload it. In zk mode the list
 * changes only through the WithZK methods. Every list change ends in resetLoadBalance, which
 * builds a new balancer from host and mqttPort. Servers are probed over HTTP and unregistered when
 * the probe fails, and a separate intranet-to-external address mapping is kept either in the cache
 * or in ZooKeeper.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.loadbalance.LoadBalanceHelper;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.mgmt.b.a;
import com.ai.ipu.push.mgmt.b.b;
import com.ai.ipu.push.mgmt.detect.ServerDetectManager;
import com.ai.ipu.push.mgmt.route.RouteEntity;
import com.ai.ipu.push.mgmt.route.ServerRouteManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.zk.IZkClient;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.util.OperType;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static and shared by every caller in the JVM, and no method takes a lock.
 */
public class LoadBalanceManager {

    private static final ILogger log = IpuLoggerFactory.createLogger(LoadBalanceManager.class);

    /**
     * This is the list the current balancer was built from. setPushServerList swaps in whatever
     * List the cache returned, so it is not always a CopyOnWriteArrayList.
     */
    private static List<Map<String, String>> pushServerList = new CopyOnWriteArrayList<Map<String, String>>();

    /**
     * A new instance replaces this on every list change instead of the old one being updated. It
     * starts with an empty address list.
     */
    private static LoadBalanceHelper<InetSocketAddress> loadBalanceHelper;

    /**
     * Holds the hash of the sorted server list last loaded on this node, and is 0 before any load.
     * This same object is what gets written under IS_CHANGE_KEY.
     */
    private static AtomicInteger isChangeKey = new AtomicInteger();

    private static LoadBalanceHelper.LoadBalanceType loadBalanceType;
    
    /**
     * Holds intranet-to-external pairs that getServerMapping returns only in zk mode. In other
     * modes the table lives in the cache under intra_router.
     */
    private static ConcurrentMap<String,String> serverMapping = new ConcurrentHashMap<String,String>();

    private static final String MEMCACHE_XML = "memcache.xml";

    /**
     * Must name a CacheFactory.CacheType constant, because every cache access calls valueOf on it.
     */
    public static String cacheType;

    static {

        try {
            // Defaults to redis. mem becomes wadeMem only when memcache.xml is on the classpath.
            cacheType = MobileConfig.getValue(PushMgmtConstant.CACHE_TYPE, "redis");
            
            if ("mem".equals(cacheType) && FileUtil.checkFileInClasspath(MEMCACHE_XML)) {
                cacheType = "wadeMem";
            }
            
            try {
                loadBalanceType = LoadBalanceHelper.LoadBalanceType.valueOf(MobileConfig.getValue("loadBalanceType", "RoundRobin"));
            } catch (IllegalArgumentException e) {
                // An unknown name keeps the default, so a balancer is still built below.
                log.error("负载策略配置错误，使用RoundRobin", e);
                loadBalanceType = LoadBalanceHelper.LoadBalanceType.RoundRobin;
            }

            // Until a list is loaded, the balancer holds no addresses.
            loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType,
                    new ArrayList<InetSocketAddress>());
        } catch (Exception e) {
            // A failure in this block is only printed, and class loading goes on.
            e.printStackTrace();
        }
        
        // 注册定时检测器
        try {
            // Passes the cron expression from detectorCrontab, or the inline default, and only
            // prints an error if this call fails.
            b.a(a.class.getName(), a.class,
                    MobileConfig.getValue("detectorCrontab", "0/30 * * * * ?"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取推送地址
     * 
     * @param clientId
     * @return
     */
    public static InetSocketAddress getPushAddress(String clientId) {

        // Reloads the local list only when the cached key's value differs from the local one.
        // setPushServerList then sets the local key to that same hash, so later calls skip the
        // reload until another node publishes a new list. Any error is logged, and the last loaded
        // balancer still answers.
        try {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                    PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            // 非zk模式下获取pushserver列表
            if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
                // The cached key is the AtomicInteger that was stored by the last register or
                // unregister call. It is absent until a server registers, and the local list stays.
                AtomicInteger changeKey = (AtomicInteger) cache.get(PushMgmtConstant.IS_CHANGE_KEY);

                if (changeKey != null && isChangeKey.get() != changeKey.get()) {
                    log.debug("memcached pushServerList changed");
                    setPushServerList((List<Map<String, String>>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
                }
                log.debug("local pushServerList=" + pushServerList);
            }
        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "获取PushServer列表异常", e);
        }
        // The address for clientId is chosen by the balancer that resetLoadBalance built with the
        // configured strategy.
        return loadBalanceHelper.getAddresses(clientId);
    }

    /**
     * 推送服务地址注册
     * 
     * @param address
     * @throws Exception
     */
    public static void registerPushServer(InetSocketAddress address, int httpPort, String mgmtHost, int mgmtPort)
            throws Exception {

        // Appends this server to the cached list unless an entry with the same host, mqttPort and
        // httpPort exists. It then writes the list and the change key back. mgmtHost and mgmtPort
        // play no part in the duplicate test. Any failure is logged and rethrown wrapped in a new
        // Exception.
        try {
            // 注册到地址检测器
            ServerDetectManager.addDetectAddress(address);

            // 随机sleep
            try {
                // Waits 0 to 999 ms before reading the cached list. An interrupt just ends the
                // wait early.
                Thread.sleep((int) (Math.random() * 1000));
            } catch (InterruptedException e) {
            }

            // 获取缓存里的ServerAddressList
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                    PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

            List<Map<String, String>> pushServerList;
            if (cache.keyExists(PushMgmtConstant.MEM_PUSH_SERVER_KEY))
                pushServerList = (List<Map<String, String>>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
            else
                pushServerList = new CopyOnWriteArrayList<Map<String, String>>();

            // 判断IP是否已经存入缓存中
            boolean addFlag = true;
            for (Map<String, String> pushServerMap : pushServerList) {
                // Ports are compared as decimal strings, because entries store them through
                // String.valueOf.
                if (address.getAddress().getHostAddress().equals(pushServerMap.get("host"))
                        && String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort"))
                        && String.valueOf(httpPort).equals(pushServerMap.get("httpPort"))) {
                    addFlag = false;
                    break;
                }
            }

            // 地址不重复则新增到缓存
            if (addFlag) {
                Map<String, String> addressInfo = new HashMap<String, String>();
                addressInfo.put("host", address.getAddress().getHostAddress());
                addressInfo.put("mqttPort", String.valueOf(address.getPort()));
                addressInfo.put("httpPort", String.valueOf(httpPort));
                addressInfo.put("mgmtHost", mgmtHost);
                addressInfo.put("mgmtPort", String.valueOf(mgmtPort));
                pushServerList.add(addressInfo);
                // 将push服务器地址列表重新加载入负载内存数据结构
                setPushServerList(pushServerList);

                // 更新到缓存中
                cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
                // By this point the stored object already holds the new hash set by
                // setPushServerList above. Other nodes therefore see a value that differs from
                // theirs and reload. Writing it before that call would publish the old value.
                cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
            } else {
                // 不进行注册
                log.error(ServerProperties.getServerPort() + "重复地址，无需注册" + address + "[" + httpPort + "]");
            }

        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "注册推送服务IP[" + address + "]异常", e);
            throw new Exception(e);
        }
    }

    /**
     * 推送服务地址注销
     * 
     * @param address
     */
    public static void unregisterPushServer(InetSocketAddress address) {

        // Sends the disconnect request first, whatever the cache holds. It then matches entries on
        // host and mqttPort only, removes the first match, and republishes the list and the change
        // key. When the cache has no list or an empty one, nothing else happens and the address
        // stays in the detector. Errors are logged and not rethrown.
        try {
            // 清除推送服务的连接
            disconnectPushServer(address);

            // 获取缓存中的原pushServerList地址列表
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                    PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);

            // 获取缓存里的ServerAddressList
            List<Map<String, String>> pushServerList = (List<Map<String, String>>) cache
                    .get(PushMgmtConstant.MEM_PUSH_SERVER_KEY);
            if (pushServerList != null && pushServerList.size() > 0) {
                boolean removeFlag = false;
                // 判断IP是否已经存入缓存中
                for (Map<String, String> pushServerMap : pushServerList) {
                    if (address.getAddress().getHostAddress().equals(pushServerMap.get("host"))
                            && String.valueOf(address.getPort()).equals(pushServerMap.get("mqttPort"))) {
                        // The removal inside the for-each is followed at once by break, so the
                        // loop never advances over the changed list.
                        removeFlag = pushServerList.remove(pushServerMap);
                        break;
                    }
                }

                // 重新加载入内存结构和更新cache
                if (removeFlag) {
                    setPushServerList(pushServerList);
                    // 更新到缓存中
                    cache.put(PushMgmtConstant.MEM_PUSH_SERVER_KEY, pushServerList);
                    cache.put(PushMgmtConstant.IS_CHANGE_KEY, isChangeKey);
                } else {
                    log.error(ServerProperties.getServerPort() + "推送服务注销失败" + address);
                }

                // 从地址检测器中移除该地址
                ServerDetectManager.removeDetectAddress(address);
            }
        } catch (Exception e) {
            log.error(ServerProperties.getServerPort() + "注销推送服务IP[" + address + "]异常", e);
        }
    }

    /**
     * 获取PushServer列表 zk模式
     * 
     * @return
     * @throws Exception
     */
    public static List<Map<String, String>> takePushServerListWithZK() throws Exception {
        // Returns the live static list, not a copy, and does no cache check.
        return pushServerList;
    }

    /**
     * 从缓存中获取PushServer列表
     * 
     * @return
     * @throws Exception
     */
    public static List<Map<String, String>> takePushServerList() throws Exception {
        ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
        // Runs the same change-key check as getPushAddress, but whatever the registry mode is.
        // Cache errors reach the caller.
        AtomicInteger changeKey = (AtomicInteger) cache.get(PushMgmtConstant.IS_CHANGE_KEY);

        // 比较isChangeKey信息，若不一致则用缓存里的值更新本地pushServerList
        if (changeKey != null && getIsChangeKey() != changeKey.intValue()) {
            log.debug(ServerProperties.getServerPort() + "local key:" + getIsChangeKey());
            log.debug(ServerProperties.getServerPort() + "cache key:" + changeKey);
            setPushServerList((List<Map<String, String>>) cache.get(PushMgmtConstant.MEM_PUSH_SERVER_KEY));
        }
        return pushServerList;
    }

    /**
     * 新增推送服务地址集合 zk模式
     * 
     * @param pushServerList
     */
    public static void addPushServerListWithZK(List<Map<String, String>> pushServerList) {
        // Appends without a duplicate check and leaves both isChangeKey and the cache untouched.
        LoadBalanceManager.pushServerList.addAll(pushServerList);
        resetLoadBalance();
    }

    /**
     * 删除推送服务地址集合 zk模式
     * 
     * @param pushServerList
     */
    public static void removePushServerListWithZK(List<Map<String, String>> pushServerList) {
        // removeAll drops every entry equal to a given map. Map equality compares all keys and
        // values, so an entry that differs only in mgmtHost stays.
        LoadBalanceManager.pushServerList.removeAll(pushServerList);
        resetLoadBalance();
    }

    /**
     * 重新加载负载策略器
     */
    private static void resetLoadBalance() {
        // Only host and mqttPort reach the balancer. A missing or non-numeric mqttPort makes
        // Integer.valueOf throw NumberFormatException, and a port outside 0 to 65535 makes
        // InetSocketAddress throw IllegalArgumentException. In both cases the old balancer stays
        // in place.
        List<InetSocketAddress> pushServerAddresses = new ArrayList<InetSocketAddress>();
        for (Map<String, String> pushServerMap : pushServerList) {
            pushServerAddresses.add(new InetSocketAddress(pushServerMap.get("host"),
                    Integer.valueOf(pushServerMap.get("mqttPort"))));
        }
        // 生成新的负载均衡器
        loadBalanceHelper = new LoadBalanceHelper<InetSocketAddress>(loadBalanceType, pushServerAddresses);
    }

    /**
     * 设置pushserver列表，循环负载内存结构
     * 
     * @param pushServerList
     */
    public static void setPushServerList(List<Map<String, String>> pushServerList) {
        // Keeps the given reference, so later WithZK calls change this same list. An emptied list
        // hashes to 1 under the List.hashCode contract, which still differs from the starting 0.
        LoadBalanceManager.pushServerList = pushServerList;
        // 重新设置本地的isChangeKey，列表为空时也更新，其他节点才会重新加载
        // 对pushServerList进行排序，去除随机变更引起的hash不同
        List<Map<String, String>> serverList = ListSortUtils.mapSortUtils(pushServerList);
        // 更改映射键值hashcode
        setIsChangeKey(serverList.hashCode());
        log.debug(ServerProperties.getServerPort() + "[cache key:" + isChangeKey + "]");
        log.debug(ServerProperties.getServerPort() + "[pushServerList size:" + pushServerList.size() + "]");
        resetLoadBalance();
    }

    public static int getIsChangeKey() {
        return isChangeKey.get();
    }

    public static void setIsChangeKey(int isChangeKey) {
        LoadBalanceManager.isChangeKey.set(isChangeKey);
    }

    /**
     * 清除pushServer上运行的连接
     * 
     * @param address
     */
    public static void disconnectPushServer(InetSocketAddress address) {
        // 销毁服务对应的Client ID 清除push_server连接
        String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
        // The client id is the address hash with its top four bits cleared, so it is never
        // negative. For example, a hash of -1 gives 0x0FFFFFFF, which is 268435455. The route
        // stored for that id names the push server that gets the DisconnectById request. With no
        // route, nothing is sent.
        RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
        if (routeEntity != null) {
            // 请求推送Server断开该clientID
            String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort() + PushMgmtConstant.PUSH_CONTEXT_PATH;
            Map<String, Object> postParam = new HashMap<String, Object>();
            postParam.put("action", PushMgmtConstant.PushAction.DisconnectById);
            IData data = new DataMap();
            data.put("clientId", clientId);
            postParam.put("data", data.toString());
            try {
                // The request is asynchronous, so this method returns before it finishes. Its
                // outcome is only logged from the callback.
                UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
                    public void failed(UnirestException e) {
                        log.error(ServerProperties.getServerPort() + address + e.getMessage());
                    }

                    public void completed(HttpResponse<String> response) {
                        String result = response.getBody().toString();
                        log.debug(ServerProperties.getServerPort() + address + result);
                    }

                    public void cancelled() {
                    }
                });
            } catch (Exception e) {
                log.error("清除pushServer异常[" + address + "]", e);
            }
        }
    }

    /**
     * 探测PushServer地址，失败后进行注销操作
     */
    public static void detectorPushServer(InetSocketAddress address) {
        // 根据地址生成对应的Client ID 查找路由
        String clientId = String.valueOf(address.hashCode() & 0x0FFFFFFF);
        // Uses the same derived client id as disconnectPushServer. An address with no route is
        // neither probed nor unregistered here.
        RouteEntity routeEntity = ServerRouteManager.getRouteServer(clientId);
        if (routeEntity != null) {
            // 请求推送Server进行探测
            String url = "http://" + routeEntity.getHost() + ":" + routeEntity.getPort() + PushMgmtConstant.PUSH_CONTEXT_PATH;
            Map<String, Object> postParam = new HashMap<String, Object>();
            postParam.put("action", PushMgmtConstant.PushAction.QueryLimitHost);

            try {
                UnirestUtil.requestByPostAsync(url, postParam, new Callback<String>() {
                    public void failed(UnirestException e) {
                        log.error(ServerProperties.getServerPort() + address + e.getMessage());
                        // Only the failed callback unregisters, and it does so from the callback
                        // rather than the caller. A completed response is only logged, whatever
                        // its body holds.
                        unregisterPushServer(address);
                    }

                    public void completed(HttpResponse<String> response) {
                        String result = response.getBody().toString();
                        log.debug(ServerProperties.getServerPort() + address + result);
                    }

                    public void cancelled() {
                    }
                });
            } catch (Exception e) {
                log.error(ServerProperties.getServerPort() + "探测pushServer http异常[" + address + "]", e);
            }
        }
    }
    
    /**
     * 获取push内外网映射地址
     * @return
     */
    public static Map<String,String> getServerMapping() throws Exception{

        // 非zk模式下获取内网地址
        if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
            // Returns null when nothing has been stored under intra_router.
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                    PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            
            return (Map<String, String>) cache.get("intra_router");
        } else {
            return serverMapping;
        }
    }
    
    /**
     * 添加推送映射地址HashMap
     * @param intraIp
     * @param interIp
     */
    public static void addServerMapping(String intraIp, String interIp) {
        serverMapping.put(intraIp, interIp);
    }
    
    /**
     * 删除推送映射地址HashMap
     * @param intraIp
     * @param interIp
     */
    public static void removeServerMapping(String intraIp, String interIp) {
        // The two-argument remove deletes the entry only while intraIp still maps to interIp. A
        // key since remapped to another external address stays.
        serverMapping.remove(intraIp,interIp);
    }
    
    /**
     * 删除所有缓存路由
     * @throws Exception
     */
    public static void resetServerMapping() throws Exception{
        if (!"zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                            PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            // Replaces the whole cached table with an empty map.
            cache.put("intra_router", new HashMap<String, String>());
        } else {
            IZkClient client = ZkClientFactory.getZkClient("push");
            // Deletes a ZooKeeper entry for each key in the local map, but does not clear
            // serverMapping itself.
            for(Map.Entry<String,String> mapping : getServerMapping().entrySet()){
                client.delete(OperType.ServerMapping, mapping.getKey());
            }
        }
    }
    
    /**
     * 注册push服务的路由配置
     * @param intraIp
     * @param interIp
     */
    public static void registerPushServerRouter(String intraIp, String interIp) throws Exception{
        // Both addresses must be non-empty, and both checks run before any registry or cache
        // access.
        if(StringUtil.isEmpty(intraIp)){
            throw new Exception("intraHost为空");
        }
        if(StringUtil.isEmpty(interIp)){
            throw new Exception("interHost为空");
        }
        if ("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
            // 利用zk协调操作
            IZkClient client = ZkClientFactory.getZkClient("push");
            client.setValue(OperType.ServerMapping, intraIp, interIp);
        } else {
            // 获取缓存里的路由映射表
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                            PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            // Reads, changes and writes the whole cached table. A later call with the same intraIp
            // overwrites the earlier external address.
            Map<String, String> router = (Map<String, String>) cache.get("intra_router");
            if(router == null){
                router = new HashMap<String, String>();
            }
            router.put(intraIp, interIp);
            cache.put("intra_router", router);
        }
    }
    
    /**
     * 删除push服务的内外网映射
     * @param intraIp
     * @param interIp
     * @throws Exception
     */
    public static void unregisterPushServerRouter(String intraIp, String interIp) throws Exception{
        // Only intraIp is checked and used. interIp plays no part in which mapping is removed.
        if(StringUtil.isEmpty(intraIp)){
            throw new Exception("intraHost为空");
        }
        if ("zk".equalsIgnoreCase(ServerProperties.getPushServerRegistry())) {
            // 获取zk客户端
            IZkClient client = ZkClientFactory.getZkClient("push");
            client.delete(OperType.ServerMapping, intraIp);
        } else {
            ICache cache = CacheFactory.getCache(CacheFactory.CacheType.valueOf(cacheType),
                            PushMgmtConstant.CACHE_PUSH_SERVER_ROUTE);
            // 获取缓存里的路由映射表
            Map<String, String> router = (Map<String, String>) cache.get("intra_router");
            // The table is written back only when the key was present, so an unknown intraIp
            // leaves the cache untouched.
            if(router != null && router.containsKey(intraIp)){
                router.remove(intraIp);
                cache.put("intra_router", router);
            }
        }
    }
}
