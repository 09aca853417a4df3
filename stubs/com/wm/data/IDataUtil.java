/*
 * Stand-in for the IS data API (not served by any registry). See README, "Stand-ins".
 */
package com.wm.data;

public class IDataUtil {

    public static void put(IDataCursor cursor, String key, Object value) {
        ((IDataFactory.MapCursor) cursor).values.put(key, value);
    }

    public static String getString(IDataCursor cursor, String key) {
        Object value = ((IDataFactory.MapCursor) cursor).values.get(key);
        return null == value ? null : value.toString();
    }
}
