/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the content handler factories by content type, and logs errors to standard error. */
public class ServerAPI {
    private static final Map<String, ContentHandlerFactory> factories = new ConcurrentHashMap<>();

    public static void registerContentHandler(String pContentType, ContentHandlerFactory pFactory) {
        factories.put(pContentType, pFactory);
    }

    public static void removeContentHandler(String pContentType) {
        factories.remove(pContentType);
    }

    /** The server's lookup for a request: the factory registered for the content type, or null. */
    public static ContentHandlerFactory getContentHandler(String pContentType) {
        return factories.get(pContentType);
    }

    public static void logError(Throwable pThrowable) {
        pThrowable.printStackTrace();
    }
}
