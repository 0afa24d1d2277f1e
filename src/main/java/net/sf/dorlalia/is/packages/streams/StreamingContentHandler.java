package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;

/**
 * Passes the raw request stream to the service, then writes whatever stream, writer or source the
 * service returns as the response body.
 */
public class StreamingContentHandler extends AbstractContentHandler {
    private static final Logger log = Logger.getLogger(StreamingContentHandler.class);

    /** Creates a new instance from the given factory instance.
     *
     * @param pFactory The factory, which created this instance.
     */
    public StreamingContentHandler(StreamingContentHandlerFactory pFactory) {
        super(pFactory);
    }

    /** Returns a values object, which contains an "input" value with
     * values allowing the service to access the incoming stream.
     *
     * @param pStream The incoming stream; usually the SOAP message.
     * @param pState The current invokation state.
     * @return The input values for the service.
     */
    public Values getInputValues(final InputStream pStream, final InvokeState pState)
            throws IOException {
        log.debug("getInputValues: ->");
        Values values = new Values();
        Values input = new Values();
        values.put("input", input);
        // The callback reads and writes this handler's own content type. When a service calls
        // setContentType, that changes what DefaultContentHandler reports for the response.
        StreamingHandler sh = new StreamingHandler() {
            public String getContentType() { return StreamingContentHandler.this.getContentType(); }
            public void setContentType(String pContentType) { StreamingContentHandler.this.setContentType(pContentType); }
            public String getSOAPAction() { return Utils.getSOAPAction(pState); }
        };
        // This entry is a snapshot taken now. Later changes made through the callback are not
        // reflected here.
        input.put("contentType", getContentType());
        input.put("inputStream", pStream);
        input.put("streamingHandler", sh);
        log.debug("getInputValues: <-");
        return values;
    }

    /** Copies the given source stream into the given target stream.
     * 
     * @param pOutStream Target (or "Output") stream.
     * @param pInStream Source (or "Input") stream.
     * @throws IOException Transferring the stream caused an
     *   I/O error.
     */
    protected void putOutputValues(OutputStream pOutStream, InputStream pInStream) throws IOException {
        InputStream istream = pInStream;
        try {
            // Copies in 8192-byte chunks until end of stream, and a zero-byte read simply loops
            // again. The output stream is never closed here.
            byte[] buffer = new byte[8192];
            for (;;) {
                int res = istream.read(buffer);
                if (res == -1) {
                    // Closing on the normal path lets a close failure propagate, and clearing the
                    // reference stops the finally block from closing again. If the copy fails, the
                    // finally block closes quietly so the original exception is the one thrown.
                    istream.close();
                    istream = null;
                    break;
                } else if (res > 0) {
                    pOutStream.write(buffer, 0, res);
                }
            }
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (Throwable t) {
                    // Ignore me
                }
            }
        }
    }

    /** Writes the given writer object into the given target stream.
     * 
     * @param pOutStream Target (or "Output") stream.
     * @param pWriter The {@link Writer} object, that is to be
     *   written.
     * @throws IOException Transferring the stream caused an
     *   I/O error.
     */
    protected void putOutputValues(OutputStream pOutStream, Writer pWriter) throws IOException {
        Writer writer = pWriter;
        try {
            writer.writeTo(pOutStream);
            // Follows the same rule as the stream copy: a close failure after a successful write
            // propagates, while closing after a failed write is silent.
            writer.close();
            writer = null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable t) {
                    // Ignore me
                }
            }
        }
    }

    /** Writes the given source object into the given target stream, using
     * the given transformer object.
     * 
     * @param pOutStream Target (or "Output") stream.
     * @param pSource The {@link Source} object, that is to be
     *   written.
     * @param pTransformer The {@link Transformer} used for the
     *   conversion.
     * @throws IOException Transferring the stream caused an
     *   I/O error.
     */
    protected void putOutputValues(OutputStream pOutStream, Source pSource,
            Transformer pTransformer) throws IOException {
        try {
            Transformer t;
            // Without a transformer, a new default Transformer is created for each call. It copies
            // the source unchanged.
            if (pTransformer == null) {
                t = TransformerFactory.newInstance().newTransformer();
            } else {
                t = pTransformer;
            }
            t.transform(pSource, new StreamResult(pOutStream));
        } catch (TransformerException e) {
            log.error(e);
            // initCause keeps the TransformerException attached as the cause of the IOException.
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } catch (RuntimeException e) {
            log.error(e);
            throw e;
        } catch (Error e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Sets the HTTP status from an optional "httpStatusCode" entry, given as an Integer or a
     * decimal String. If the entry is absent, the status is left alone. Any other type, or an
     * unparsable string, is logged and ignored.
     */
    protected void setStatusCode(InvokeState pState, IDataCursor pCursor) {
        Object httpStatusCode = IDataUtil.get(pCursor, "httpStatusCode");
        if (httpStatusCode == null) {
            return;
        }
        int statusCode;
        if (httpStatusCode instanceof Integer) {
            statusCode = ((Integer) httpStatusCode).intValue();
        } else if (httpStatusCode instanceof String) {
            try {
                statusCode = Integer.parseInt((String) httpStatusCode);
            } catch (Exception e) {
                log.error("setStatusCode: Invalid HTTP status code: " + httpStatusCode);
                return;
            }
        } else {
            log.error("setStatusCode: Invalid HTTP status code: " + httpStatusCode);
            return;
        }
        // The message is optional, but if present it must be a String or the cast fails.
        String httpStatusMessage = (String) IDataUtil.get(pCursor, "httpStatusMessage");
        Utils.setHttpResponseCode(pState, statusCode, httpStatusMessage);

    }

    /** Used to write the service output to the given stream.
     * 
     * @param pStream The target (or "output") stream; usually
     *   the output stream to the HTTP client.
     * @param pValues A values object, which contains an "output"
     *   {@link IData} document. The document is searched, in this
     *   order, for
     *   <ul>
     *     <li>an "inputStream" entry ({@link InputStream}),</li>
     *     <li>a "writer" entry ({@link Writer}),</li>
     *     <li>a "source" entry ({@link Source}), with an optional
     *       "transformer" entry ({@link Transformer}).</li>
     *   </ul>
     * @param pState The current invocation state.
     * 
     * @throws IOException Transferring the stream caused an
     *   I/O error.
     */
    public void putOutputValues(OutputStream pStream, Values pValues,
            InvokeState pState) throws IOException {
        IData iData = (IData) pValues.get("output");
        // A missing "output" document still produces a response: a short UTF-8 XML error and no
        // exception.
        if (iData == null) {
            String reply = "<error>Service returned no reply</error>";
            pStream.write(reply.getBytes("UTF-8"));
            return;
        } 
        IDataCursor iDataCursor = iData.getCursor();
        setStatusCode(pState, iDataCursor);
        // Only the first present entry of inputStream, writer and source is used, and the rest are
        // ignored. Each entry must have the expected type or the cast fails.
        InputStream istream = (InputStream) IDataUtil.get(iDataCursor, "inputStream");
        if (istream == null) {
            Writer writer = (Writer) IDataUtil.get(iDataCursor, "writer");
            if (writer == null) {
                Source source = (Source) IDataUtil.get(iDataCursor, "source");
                if (source == null) {
                    String reply = "<error>Service reply contained no output data.</error>";
                    pStream.write(reply.getBytes("UTF-8"));
                } else {
                    Transformer t = (Transformer) IDataUtil.get(iDataCursor, "transformer");
                    putOutputValues(pStream, source, t);
                }
            } else {
                putOutputValues(pStream, writer);
            }
        } else {
            putOutputValues(pStream, istream);
        }
    }
}
