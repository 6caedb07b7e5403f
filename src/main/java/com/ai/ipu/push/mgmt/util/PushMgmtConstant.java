/*
 * Holds string constants shared by the push management code. They cover the HTTP context path of
 * push servers and the cache region and key names for the server list, its change key and client
 * routes. They also cover job and trigger group names and the configuration name of the cache
 * type. The nested PushAction lists the values sent as the action parameter of requests to a push
 * server. LoadBalanceManager uses two of them, DisconnectById and QueryLimitHost.
 */
package com.ai.ipu.push.mgmt.util;

public class PushMgmtConstant {
    
    /**
     * The private constructor leaves the class usable only through its static fields.
     */
    private PushMgmtConstant() {
    }

    /**
     * push服务器的 应用描述
     */
    public static final String PUSH_CONTEXT_PATH = "/push";
    
    /**
     * push服务器注册键
     */
    public static final String SERVER_REGISTER_KEY = "serverRegisterKey";
    
    /**
     * 消息探测器的监听TOPIC
     */
    public static final String DETECT_TOPIC = "detect_topic";

    /**
     * 定时任务注册组
     */
    public static final String QUARTZ_JOB_GROUP = "push_job";
    
    /**
     * 定时触发器注册组
     */
    public static final String QUARTZ_TRIGGER_GROUP = "push_trigger";
    
    /**
     * client路由关系缓存区
     */
    public static final String CACHE_CLIENT_ROUTE = "client_route";
    
    /**
     * PushServer路由缓存区
     */
    public static final String CACHE_PUSH_SERVER_ROUTE = "pushServer_route";
    
    /**
     * PushServer地址列表的缓存Key
     */
    public static final String MEM_PUSH_SERVER_KEY = "memPushServerKey";
    
    /**
     * PushServer列表的变更标识Key
     */
    public static final String IS_CHANGE_KEY = "isChangeKey";
    
    /**
     * 缓存服务器类型配置
     */
    public static final String CACHE_TYPE = "cache";
    
    /**
     * 推送服务请求的action类型
     */
    public static class PushAction {
    	/**
    	 * Uses the same private-constructor pattern. Each action value equals its own field name,
    	 * so a request sends, for example, the exact text DisconnectById.
    	 */
    	private PushAction(){
    		
    	}
    	/**
    	 * 推送全员消息
    	 */
        public static final String NotifyAll = "NotifyAll";
        /**
         * 推送订阅主题消息
         */
        public static final String NotifyByTopic = "NotifyByTopic";
        /**
         * 推送指定client消息
         */
        public static final String NotifyById = "NotifyById";
        
        /**
         * 清除全员TCP
         */
        public static final String DisconnectAll = "DisconnectAll";
        
        /**
         * 清除指定ID的TCP
         */
        public static final String DisconnectById = "DisconnectById";
        
        /**
         * 获取当前连接数量
         */
        public static final String PushServerStats = "PushServerStats";
        
        /**
         * 获取当前分组连接数量
         */
        public static final String PushServerStatsByGroup = "PushServerStatsByGroup";
        
        /**
         * 探测PushServer
         */
        public static final String QueryLimitHost = "QueryLimitHost";
        
        /**
         * 获取缓冲池消息数量
         */
        public static final String TakeMessageCount = "TakeMessageCount";
        
        /**
         * 开启日志
         */
        public static final String EnableLog = "EnableLog";

        /**
         * 关闭日志
         */
        public static final String DisableLog = "DisableLog";
    }
}
