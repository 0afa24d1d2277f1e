/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.data;

public class IDataUtil {
    /** The value under that key, or null when there is none. */
    public static Object get(IDataCursor pCursor, String pKey) {
        return pCursor.get(pKey);
    }
}
