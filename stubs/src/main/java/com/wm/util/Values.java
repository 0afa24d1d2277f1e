/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.LinkedHashMap;
import java.util.Map;

/** A service's pipeline: named values, kept in the order they were put. */
public class Values implements IData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String pKey, Object pValue) {
        values.put(pKey, pValue);
    }

    public Object get(String pKey) {
        return values.get(pKey);
    }

    public String[] getValueKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public IDataCursor getCursor() {
        return this::get;
    }
}
