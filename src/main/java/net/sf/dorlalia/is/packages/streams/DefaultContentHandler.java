package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandler_SOAP;
import com.wm.app.b2b.server.ContentHandler_XML;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

/** Default implementation of the {@link ContentHandler}.
 *
 */
public class DefaultContentHandler extends AbstractContentHandler {
    private static final Logger log = Logger.getLogger(DefaultContentHandler.class);
    /**
     * Chosen per request in getInputValues and then reused by getContentType and putOutputValues,
     * so an instance serves one request at a time. It is null until getInputValues has run.
     */
    private ContentHandler handler;

    /** Creates a new instance from the given factory instance.
     *
     * @param pFactory The factory, which created this instance.
     */
    public DefaultContentHandler(StreamingContentHandlerFactory pFactory) {
	super(pFactory);
    }

    private String getServiceName(NSService pService) {
	if (pService != null) {
	    NSName name = pService.getNSName();
	    if (name != null) {
		return name.getFullName();
	    }
	}
	return "Unknown service";
    }

    /**
     * The streaming specification check comes before the protocol ID, so a streaming service gets
     * a StreamingContentHandler whatever protocol it was called by. A null state counts as
     * protocol 1 and ends up with the XML handler.
     */
    private ContentHandler getContentHandler(InvokeState pState) {
	NSService service = null;
	int protocolId;
	if (pState == null) {
	    protocolId = 1;
	} else {
	    service = pState.getService();
	    if (service != null) {
		NSName specName = service.getSpecification();
		if (specName != null
		    && "net.sf.dorlalia.streams:StreamingService"
		    .equals(specName.getFullName())) {
		    if (log.isDebugEnabled()) {
			log.debug("Delegating to streaming service"
				  + " " + getServiceName(service));
		    }
		    return new StreamingContentHandler(getFactory());
		}
	    }
	    protocolId = pState.getProtocolID();
	}
	// Protocol ID 3 selects the SOAP handler, built with this instance's configured content type.
	// Any other ID, including the default of 1 for a null state, gets the XML handler.
	switch (protocolId) {
	    case 3:
		if (log.isDebugEnabled()) {
		    log.debug("Delegating to service"
			      + " " + getServiceName(service)
			      + " via SOAP handler.");
		}
		return new ContentHandler_SOAP(getContentType());
		default:
		    if (log.isDebugEnabled()) {
			log.debug("Delegating to service"
				  + " " + getServiceName(service)
				  + " via XML handler.");
		    }
		    return new ContentHandler_XML();
	}
    }

    /** Converts the incoming stream into the input values, that are
     * to be accepted by the service being invoked.
     *
     * @param pStream The incoming stream; usually the SOAP message.
     * @param pState The current invokation state.
     * @return The input values for the service.
     */
    @Override
    public Values getInputValues(InputStream pStream, InvokeState pState)
	    throws IOException {
	log.debug("getInputValues: ->");
	// Failures are not rethrown. Each one is logged and returned as fault values, so the caller
	// always gets a Values object back.
	try {
	    handler = getContentHandler(pState);
	    Values values = handler.getInputValues(pStream, pState);
	    ValueLogger.log(log, values, log.isTraceEnabled()
			    || Utils.isTracing());
	    log.debug("getInputValues: <-");
	    return values;
	} catch (RuntimeException e) {
	    ServerAPI.logError(e);
	    log.error(e);
	    return asValues(e);
	} catch (Error e) {
	    ServerAPI.logError(e);
	    log.error(e);
	    return asValues(e);
	} catch (IOException e) {
	    ServerAPI.logError(e);
	    log.error(e);
	    return asValues(e);
	}
    }

    private Values asValues(Throwable pThrowable) {
	// Replacing the handler here makes getContentType and putOutputValues use the streaming
	// handler for the rest of this request. Its content type starts as null.
	handler = new StreamingContentHandler(getFactory());
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	pThrowable.printStackTrace(pw);
	pw.close();
	Values values = new Values();
	// This "inputStream" entry is a String holding the stack trace wrapped in a SOAP fault, not an
	// actual InputStream.
	values.put("inputStream", "<soap:Envelope xmlns='http://schemas.xmlsoap.org/soap/envelope/'>"
		   + "<soap:Fault>" + sw.toString() + "</soap:Fault>"
		   + "</soap:Envelope>");
	return values;
    }

    /** Returns the content type, which was actually used,
     * after {@link #getInputValues(InputStream,InvokeState)} had
     * been called.
     *
     * @return The content type, which was actually used in the
     * previous call of {@link #getInputValues(InputStream,InvokeState)}.
     */
    @Override
    public String getContentType() {
	// Before getInputValues has chosen a handler, the factory-supplied type is reported.
	if (handler == null) {
	    return super.getContentType();
	} else {
	    return handler.getContentType();
	}
    }

    /** Converts the service output values into an outgoing stream.
     *
     * @param pStream The stream, which is to receive the service
     * output values; typically for use in a SOAP response.
     * @param pValues The values being returned by the service.
     * @param pState The current invocation state.
     */
    @Override
    public void putOutputValues(OutputStream pStream, Values pValues,
				InvokeState pState) throws IOException {
	log.debug("putOutputValues: -> " + (handler==null ? null : handler.getClass().getName()));
	ValueLogger.log(log, pValues, log.isTraceEnabled() || Utils.isTracing());
	// Without a prior getInputValues call there is no handler, so nothing is written. Failures
	// from the delegate are logged and then rethrown unchanged.
	if (handler != null) {
	    try {
		handler.putOutputValues(pStream, pValues, pState);
	    } catch (RuntimeException e) {
		ServerAPI.logError(e);
		log.error(e);
		throw e;
	    } catch (Error e) {
		ServerAPI.logError(e);
		log.error(e);
		throw e;
	    } catch (IOException e) {
		ServerAPI.logError(e);
		log.error(e);
		throw e;
	    }
	}
	log.debug("putOutputValues: <-");
    }
}
