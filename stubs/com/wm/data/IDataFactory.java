/*
 * Stand-in for the IS data API (not served by any registry). See README, "Stand-ins".
 * An IData here is an ordered map of keys to values.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class IDataFactory {

    public static IData create() {
        final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        return new IData() {
            public IDataCursor getCursor() {
                return new MapCursor(values);
            }
        };
    }

    static class MapCursor implements IDataCursor {

        final LinkedHashMap<String, Object> values;

        private final List<String> keys;

        private int position = -1;

        MapCursor(LinkedHashMap<String, Object> values) {
            this.values = values;
            this.keys = new ArrayList<String>(values.keySet());
        }

        public boolean next() {
            return ++position < keys.size();
        }

        public String getKey() {
            return keys.get(position);
        }

        public Object getValue() {
            return values.get(getKey());
        }

        public void destroy() {
        }
    }
}
