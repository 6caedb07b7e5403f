/*
 * Creates each backend client once, on first use under the class lock, and reuses it for every
 * cache name; Redis defaults to localhost and 6379. Keys carry the cache name and a colon as
 * prefix, memcached entries never expire, and each memcached write blocks until the set completes.
 */
package com.ai.ipu.cache;

import com.ai.ipu.server.config.MobileConfig;
import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;
import redis.clients.jedis.JedisPooled;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's CacheFactory: redis through Jedis, wadeMem through memcached at the
 * address in memcache.xml. The keys of each cache name are kept apart, and values are stored
 * Java-serialized, so a read gives a copy, as from a real cache server.
 */
public class CacheFactory {

    public enum CacheType {
        redis, wadeMem
    }

    private static JedisPooled redis;

    private static MemcachedClient memcached;

    /**
     * 获取指定类型的缓存区
     */
    public static synchronized ICache getCache(CacheType cacheType, String cacheName) throws Exception {
        if (cacheType == CacheType.redis) {
            if (redis == null) {
                redis = new JedisPooled(MobileConfig.getValue("redis.host", "localhost"),
                        Integer.parseInt(MobileConfig.getValue("redis.port", "6379")));
            }
            final JedisPooled client = redis;
            return new SerializedCache(cacheName) {
                byte[] read(String key) {
                    return client.get(key.getBytes(StandardCharsets.UTF_8));
                }

                void write(String key, byte[] value) {
                    client.set(key.getBytes(StandardCharsets.UTF_8), value);
                }
            };
        }
        if (memcached == null) {
            String address = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(CacheFactory.class.getClassLoader().getResourceAsStream("memcache.xml"))
                    .getDocumentElement().getAttribute("address");
            memcached = new MemcachedClient(AddrUtil.getAddresses(address));
        }
        final MemcachedClient client = memcached;
        return new SerializedCache(cacheName) {
            byte[] read(String key) {
                return (byte[]) client.get(key);
            }

            void write(String key, byte[] value) throws Exception {
                client.set(key, 0, value).get();
            }
        };
    }

    private abstract static class SerializedCache implements ICache {

        private final String prefix;

        SerializedCache(String cacheName) {
            this.prefix = cacheName + ":";
        }

        abstract byte[] read(String key) throws Exception;

        abstract void write(String key, byte[] value) throws Exception;

        public Object get(String key) throws Exception {
            byte[] bytes = read(prefix + key);
            if (bytes == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            }
        }

        public void put(String key, Object value) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            write(prefix + key, bytes.toByteArray());
        }

        public boolean keyExists(String key) throws Exception {
            return read(prefix + key) != null;
        }
    }
}
