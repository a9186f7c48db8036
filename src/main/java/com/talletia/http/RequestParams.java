package com.talletia.http;

import java.util.Map;

/**
 * 请求参数。该类用于储存请求时的参数。
 */
public interface RequestParams {
    /**
     * 将所有参数属性转换为Map
     *
     * @return Map
     */
    public Map<String, String> toMap();

    /**
     * 获得key对应的值。
     *
     * @param key
     */
    public String get(String key);

    /**
     * 向请求参数中加入参数。
     *
     * @param key   属性名。
     * @param value 属性值。
     */
    public void put(String key, String value);

    /**
     * 删除一项参数。
     *
     * @param key 属性名
     */
    public void remove(String key);
}
