/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.data;

/** Reads the values of one IData by key. */
public interface IDataCursor {
    /** The value under that key, or null. */
    Object get(String pKey);
}
