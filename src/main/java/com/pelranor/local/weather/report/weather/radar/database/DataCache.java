/*
 * Process-wide singleton holding three independent, lazily created maps, keyed by class, by int or
 * by String, for passing objects between components. push stores a value, get reads it, and pop
 * reads and then removes it.
 */
package com.pelranor.local.weather.report.weather.radar.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    private static DataCache instance;
    /**
     * Keyed by t.getClass(), the runtime class, so an object pushed as an ArrayList is found under
     * ArrayList.class and not under List.class.
     */
    private Map<Class<?>, Object> classMap;
    private Map<Integer, Object> intMap;
    private Map<String, Object> stringMap;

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

    public Map<String, Object> getStringMap() {
        return stringMap;
    }

    public<T> void push(T t){
        if (classMap == null){
            classMap = new HashMap<>();
        }
        classMap.put(t.getClass(), t);
    }

    /**
     * The cast to T is unchecked, so a mismatched T only fails as a ClassCastException where the
     * caller assigns the result.
     */
    public<T> T pop(Class clazz){
        T t = (T) classMap.get(clazz);
        classMap.remove(clazz);
        return t;
    }

    public<T> T get(Class clazz){
        return (T) classMap.get(clazz);
    }

    public<T> void push(int key, T t){
        if (intMap == null){
            intMap = new HashMap<>();
        }
        intMap.put(key, t);
    }

    public<T> T pop(int key){
        T t = (T) intMap.get(key);
        intMap.remove(key);
        return t;
    }

    public<T> T get(int key){
        return (T) intMap.get(key);
    }

    public<T> void push(String key, T t){
        if (stringMap == null){
            stringMap = new HashMap<>();
        }
        stringMap.put(key, t);
    }

    /**
     * The String map must exist first; getStringMap also returns null until a first push.
     */
    public<T> T pop(String key){
        T t = (T) stringMap.get(key);
        stringMap.remove(key);
        return t;
    }

    public<T> T get(String key){
        return (T) stringMap.get(key);
    }
}
