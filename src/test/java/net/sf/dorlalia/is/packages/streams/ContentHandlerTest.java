/*
 * Exercises the streaming content handler the way the server joins its parts: before each test the
 * package is started, and after it the package is shut down. Each test looks up the factory
 * registered for text/xml, creates a handler and calls getInputValues and putOutputValues with an
 * InvokeState built by state(). A service with the streaming specification is expected to get the
 * raw body and a StreamingHandler callback under input, and to have whichever entry it left in
 * output written back. Any other service falls through to the server's SOAP or XML handler, chosen
 * by protocol. The helpers build streams, pipelines and Writers that record closing or fail on
 * demand, so the tests can check that resources are closed and that errors surface as
 * IOExceptions.
 */
package net.sf.dorlalia.is.packages.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the package's jobs as the server joins them: the factory registered at package start, a
 * handler it creates, and getInputValues and putOutputValues with an invocation state.
 */
public class ContentHandlerTest {
    /**
     * The specification name that marks a service as streaming; state() gives it to the service,
     * and null gives a plain service.
     */
    private static final String STREAMING = "net.sf.dorlalia.streams:StreamingService";
    /**
     * The same system property that Utils.isTracing reads with Boolean.getBoolean, so only the
     * exact value "true" turns tracing on.
     */
    private static final String TRACING = "net.sf.dorlalia.is.packages.streams.tracing";
    /**
     * A SOAP 1.1 envelope whose Body holds one element with a single child, so the SOAP handler
     * should yield the value name=World.
     */
    private static final String SOAP = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'>"
        + "<s:Body><hello><name>World</name></hello></s:Body></s:Envelope>";

    /**
     * The factory registry in ServerAPI is static, so starting and stopping around every test
     * keeps one test's registration from leaking into the next.
     */
    @Before
    public void start() {
        LifecycleHandler.startPackage();
    }

    @After
    public void stop() {
        LifecycleHandler.shutdownPackage();
    }

    private static ContentHandler create() {
        // Each call creates a new handler, as the server does for each request, so no handler
        // state carries over between requests.
        return ServerAPI.getContentHandler("text/xml").create();
    }

    /**
     * The header is given in lower case, and InvokeState looks headers up whatever their case, so
     * getSOAPAction's lookup of "SOAPAction" finds "urn:test".
     */
    private static InvokeState state(String pSpecification, int pProtocolID) {
        return new InvokeState(new NSService("test:service", pSpecification), pProtocolID,
                               Map.of("soapaction", "urn:test"));
    }

    private static InputStream stream(String pText) {
        return new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The arguments are key, value pairs: keys at even positions must be Strings, and an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static Values values(Object... pKeysAndValues) {
        Values values = new Values();
        for (int i = 0; i < pKeysAndValues.length; i += 2) {
            values.put((String) pKeysAndValues[i], pKeysAndValues[i + 1]);
        }
        return values;
    }

    private static String put(ContentHandler pHandler, Values pValues, InvokeState pState) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects everything the handler writes so that it can be compared as a UTF-8 string.
        pHandler.putOutputValues(out, pValues, pState);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A streaming request whose service answers with the given output (none when null). */
    private static String respond(Values pOutput, InvokeState pState) throws IOException {
        ContentHandler handler = create();
        // The body is empty because a streaming service gets the stream unread, and these services
        // never read it.
        Values pipeline = handler.getInputValues(stream(""), pState);
        // A null pOutput leaves no output key at all, which the tests expect to give a different
        // error from an empty output.
        if (pOutput != null) {
            pipeline.put("output", pOutput);
        }
        return put(handler, pipeline, pState);
    }

    /**
     * close sets pClosed[0] before it may throw. With pFails set, writeTo and close both throw, so
     * a test can see that close still runs after a failed write and which exception wins.
     */
    private static Writer writer(String pText, boolean[] pClosed, boolean pFails) {
        return new Writer() {
            public void writeTo(OutputStream pStream) throws IOException {
                if (pFails) {
                    throw new IOException("write failed");
                }
                pStream.write(pText.getBytes(StandardCharsets.UTF_8));
            }

            public void close() throws IOException {
                pClosed[0] = true;
                if (pFails) {
                    throw new IOException("close failed");
                }
            }
        };
    }

    @Test
    public void startRegistersTheFactoryForTextXmlAndShutdownRemovesIt() {
        assertTrue(ServerAPI.getContentHandler("text/xml") instanceof StreamingContentHandlerFactory);
        assertEquals("text/xml", create().getContentType());
        LifecycleHandler.shutdownPackage();
        assertNull(ServerAPI.getContentHandler("text/xml"));
    }

    @Test
    public void streamingServiceGetsTheRawRequestWhateverTheProtocol() throws IOException {
        InputStream request = stream("not even XML");
        Values input = (Values) create().getInputValues(request, state(STREAMING, 3)).get("input");
        assertArrayEquals(new String[] {"contentType", "inputStream", "streamingHandler"}, input.getValueKeys());
        assertSame(request, input.get("inputStream"));
        assertTrue(input.get("streamingHandler") instanceof StreamingHandler);
    }

    @Test
    public void streamingResponseIsTakenFromTheFirstOutputEntryPresent() throws Exception {
        InvokeState state = state(STREAMING, 1);
        boolean[] closed = new boolean[1];
        // Both inputStream and writer are present here, and the response comes from inputStream.
        assertEquals("<a/>", respond(values("inputStream", stream("<a/>"), "writer", writer("w", closed, false)), state));
        assertEquals("<b/>", respond(values("writer", writer("<b/>", closed, false)), state));
        assertTrue(closed[0]);
        // With no transformer given, the Source is copied with a default one, which adds a UTF-8
        // XML declaration. At 177 the supplied transformer's omit-declaration setting is used
        // instead.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><c/>",
                     respond(values("source", new StreamSource(new StringReader("<c/>"))), state));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        assertEquals("<c/>", respond(values("source", new StreamSource(new StringReader("<c/>")),
                                            "transformer", transformer), state));
        // A pipeline with no output and one with an empty output are expected to give different
        // error bodies.
        assertEquals("<error>Service returned no reply</error>", respond(null, state));
        assertEquals("<error>Service reply contained no output data.</error>", respond(values(), state));
    }

    @Test
    public void streamingResponseClosesWhatItReads() throws IOException {
        boolean[] closed = new boolean[1];
        // 20000 zero bytes each decode to one character in UTF-8, so the length 20000 shows that
        // every byte was copied. The close override records that the stream was closed.
        InputStream request = new ByteArrayInputStream(new byte[20000]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals(20000, respond(values("inputStream", request), state(STREAMING, 1)).length());
        assertTrue(closed[0]);
        closed[0] = false;
        try {
            // The writer fails in both writeTo and close. The caught message shows the write's
            // exception is reported, and closed[0] shows close was still called.
            respond(values("writer", writer("", closed, true)), state(STREAMING, 1));
            fail();
        } catch (IOException e) {
            assertEquals("write failed", e.getMessage());
        }
        assertTrue(closed[0]);
    }

    @Test
    public void sourceThatFailsToTransformIsAnIOExceptionWithItsCause() {
        try {
            // The unterminated element makes the transform fail, and the TransformerException is
            // expected as the cause of the IOException.
            respond(values("source", new StreamSource(new StringReader("<broken"))), state(STREAMING, 1));
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof TransformerException);
        }
    }

    @Test
    public void streamingServiceSetsTheHttpStatus() throws IOException {
        InvokeState state = state(STREAMING, 1);
        // The status code is accepted as an Integer (404) or as a String ("201").
        respond(values("inputStream", stream(""), "httpStatusCode", 404), state);
        assertEquals(404, state.getResponseCode());
        respond(values("inputStream", stream(""), "httpStatusCode", "201", "httpStatusMessage", "Made"), state);
        assertEquals(201, state.getResponseCode());
        assertEquals("Made", state.getResponseMessage());
        // "abc" is not a number, so the status is left alone; the same state is reused, so it
        // still holds 201 from the call before.
        respond(values("inputStream", stream(""), "httpStatusCode", "abc"), state);
        assertEquals(201, state.getResponseCode());
    }

    @Test
    public void streamingCallbackSetsTheContentTypeAndReadsTheSoapAction() throws IOException {
        ContentHandler handler = create();
        Values input = (Values) handler.getInputValues(stream(""), state(STREAMING, 1)).get("input");
        StreamingHandler callback = (StreamingHandler) input.get("streamingHandler");
        // No content type is set yet, so the callback reports null until setContentType is called,
        // which then changes the handler's own content type.
        assertNull(callback.getContentType());
        callback.setContentType("text/plain");
        assertEquals("text/plain", handler.getContentType());
        assertEquals("urn:test", callback.getSOAPAction());
    }

    @Test
    public void otherServicesGoToTheSoapHandlerByProtocol3AndToTheXmlHandlerElse() throws IOException {
        // A factory made for another content type; with protocol 3 and no specification the
        // request goes to the SOAP handler, and the handler reports the factory's content type.
        ContentHandler soap = new StreamingContentHandlerFactory("application/soap+xml").create();
        Values values = soap.getInputValues(stream(SOAP), state(null, 3));
        assertEquals("World", values.get("name"));
        assertEquals("application/soap+xml", soap.getContentType());
        assertTrue(put(soap, values, state(null, 3)).contains("Envelope"));
        // Protocol 1 and a missing state both go to the XML handler, which wraps the output values
        // in a Values element.
        for (InvokeState state : new InvokeState[] {state(null, 1), null}) {
            ContentHandler xml = create();
            values = xml.getInputValues(stream("<hello><name>World</name></hello>"), state);
            assertEquals("World", values.get("name"));
            assertTrue(put(xml, values, state).contains("<Values><name>World</name></Values>"));
        }
    }

    @Test
    public void requestThatFailsToDecodeBecomesAFaultForTheStreamingHandler() throws IOException {
        ContentHandler handler = create();
        // "<hello>" is never closed, so decoding fails. The failure is expected as a String fault
        // under inputStream, with no content type, and with the no-reply error on output.
        Values values = handler.getInputValues(stream("<hello>"), state(null, 1));
        assertTrue(((String) values.get("inputStream")).contains("<soap:Fault>java.io.IOException"));
        assertNull(handler.getContentType());
        assertEquals("<error>Service returned no reply</error>", put(handler, values, null));
    }

    @Test
    public void noOutputIsWrittenBeforeARequestWasRead() throws IOException {
        // A handler that never read a request writes nothing, even when an output is present.
        assertEquals("", put(create(), values("output", values("inputStream", stream("x"))), null));
    }

    @Test
    public void tracingPrintsEachValueWithItsDepth() throws IOException {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard error. The first request, with the property unset, must print nothing.
        System.setErr(new PrintStream(printed, true));
        try {
            create().getInputValues(stream(""), state(STREAMING, 1));
            assertEquals("", printed.toString());
            System.setProperty(TRACING, "true");
            create().getInputValues(stream(""), state(STREAMING, 1));
        } finally {
            // Restores standard error and clears the property even on failure, so later tests are
            // not traced.
            System.setErr(err);
            System.clearProperty(TRACING);
        }
        // Each line starts with the nesting depth: 0 for the top-level input, 1 for the keys
        // inside it.
        assertTrue(printed.toString().contains("0: input="));
        assertTrue(printed.toString().contains("1: contentType=null"));
    }
}
