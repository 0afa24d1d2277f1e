package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.ContentHandlerFactory;
import com.wm.app.b2b.server.ServerAPI;

import org.apache.log4j.Logger;

/** The package lifecycle handler for the streams package.
 *
 */
public class LifecycleHandler {
    private static final Logger log = Logger
    .getLogger(LifecycleHandler.class);

    /** The default content type.
     */
    public static final String TEXT_XML = "text/xml";

    /** Called to start the package; registers our content
     * handler factory.
     */
    public static void startPackage() {
        ContentHandlerFactory chf = new StreamingContentHandlerFactory(TEXT_XML);
        log.info("startPackage: Registering content handler factory "
                 + chf.getClass().getName());
        // Only requests whose content type is "text/xml" reach this factory. Other content types
        // are left to the server's own handlers.
        ServerAPI.registerContentHandler(TEXT_XML, chf);
    }

    /** Called to stop the package; removes our content
     * handler factory.
     */
    public static void shutdownPackage() {
        log.info("shutdownPackage: Removing content handler factory.");
        // This removes the entry by the same key that startPackage registered, so both must keep
        // using TEXT_XML.
        ServerAPI.removeContentHandler(TEXT_XML);
    }
}
