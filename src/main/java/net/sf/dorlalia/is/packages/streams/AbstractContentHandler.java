package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.ContentHandler;

/** Abstract base class providing basic functionality for the
 * various content handler implementations.
 *
 */
public abstract class AbstractContentHandler implements ContentHandler {
    private final StreamingContentHandlerFactory factory;
    /**
     * Stays null until setContentType is called. The factory sets it right after construction, but
     * a StreamingContentHandler created by DefaultContentHandler starts with null until the
     * service sets one through its StreamingHandler callback.
     */
    private String contentType;

    /** Creates a new instance from the given factory instance.
     *
     * @param pFactory The factory, which created this instance.
     */
    protected AbstractContentHandler(StreamingContentHandlerFactory pFactory) {
        factory = pFactory;
    }

    /** Returns the content type.
     *
     * @return Content type of this instance.
     */
    public String getContentType() {
	return contentType;
    }

    /** Defines the instances content type.
     *
     * @param pContentType Content type of this instance.
     */
    public void setContentType(String pContentType) {
	this.contentType = pContentType;
    }

    /** Returns the factory, which created this instance.
     *
     * @return The factory, which created this instance.
     */
    protected StreamingContentHandlerFactory getFactory() {
        return factory;
    }
}
