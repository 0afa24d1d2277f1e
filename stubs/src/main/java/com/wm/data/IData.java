/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.data;

/** A document of named values, read through a cursor. */
public interface IData {
    IDataCursor getCursor();
}
