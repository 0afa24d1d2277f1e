/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

/** Creates a content handler for each request of the content type it is registered for. */
public abstract class ContentHandlerFactory {
    public abstract ContentHandler create();
}
