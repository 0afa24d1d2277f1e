package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

/** Implements the content handler factory for all streaming
 * services, i.e. all services using an output stream defined in
 * the incoming headers.
 *
 */
public class StreamingContentHandlerFactory extends ContentHandlerFactory {
    private final String contentType;

    /** Creates a new instance with the given default
     * content type.
     *
     * @param pContentType The default content type.
     */
    public StreamingContentHandlerFactory(String pContentType) {
        this.contentType = pContentType;
    }

    /** Returns the default content type.
     * @return The default Content Type for this factory.
     */
    public String getContentType() {
	return contentType;
    }

    /** Creates a new instance of the {@link ContentHandler}.
     * @return The newly created {@link DefaultContentHandler}.
     */
    public ContentHandler create() {
        DefaultContentHandler ch
                = new DefaultContentHandler(this);
        ch.setContentType(getContentType());
        return ch;
    }
}
