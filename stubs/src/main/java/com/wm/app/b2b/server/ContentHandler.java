/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a request body into a service's input values, and its output values into the response. */
public interface ContentHandler {
    Values getInputValues(InputStream pStream, InvokeState pState) throws IOException;

    void putOutputValues(OutputStream pStream, Values pValues, InvokeState pState) throws IOException;

    String getContentType();
}
