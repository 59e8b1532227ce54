package com.pelranor.local.weather.report.weather.radar.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide in-memory hand-off store with three independent maps keyed by class, int and
 * String. The maps are unsynchronized and created lazily.
 */
public class DataCache {
    private static DataCache instance;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> dataListMap;
    private Map<String, Object> dataListMap2;

    public static DataCache getInstance(){
        if (instance == null){
            synchronized (DataCache.class){
                if (instance == null){
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * Keyed by runtime class, so pushing a second object of the same class replaces the first.
     */
    public<T> void push(T t){
        if (dataMap == null){
            dataMap = new HashMap<>();
        }
        dataMap.put(t.getClass(), t);
    }

    /**
     * Throws NullPointerException if nothing has been pushed by class yet. Returns null for an
     * absent key and removes the entry.
     */
    public<T> T pop(Class clazz){
        T t = (T) dataMap.get(clazz);
        dataMap.remove(clazz);
        return t;
    }

    public<T> T get(Class clazz){
        return (T) dataMap.get(clazz);
    }

    public<T> void push(int key, T t){
        if (dataListMap == null){
            dataListMap = new HashMap<>();
        }
        dataListMap.put(key, t);
    }

    /**
     * Like the class variant: the int map must exist first, or this throws.
     */
    public<T> T pop(int key){
        T t = (T) dataListMap.get(key);
        dataListMap.remove(key);
        return t;
    }

    public<T> T get(int key){
        return (T) dataListMap.get(key);
    }

    public<T> void push(String key, T t){
        if (dataListMap2 == null){
            dataListMap2 = new HashMap<>();
        }
        dataListMap2.put(key, t);
    }

    /**
     * The String map must exist first; getDataListMap2 also returns null until a first push.
     */
    public<T> T pop(String key){
        T t = (T) dataListMap2.get(key);
        dataListMap2.remove(key);
        return t;
    }

    public<T> T get(String key){
        return (T) dataListMap2.get(key);
    }
}
