/*
 * Stands in for the integration server so that the package can be tried by hand. main starts the
 * package, adds a shutdown hook that stops it, and serves two contexts whose protocol IDs, 1 and
 * 3, go into each InvokeState. handle picks the example service from the path and the factory from
 * Content-Type. It then calls getInputValues, runs the service on the pipeline, calls
 * putOutputValues into a buffer, and sends the status and content type left on the state and the
 * handler.
 */
package net.sf.dorlalia.is.packages.streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.lang.ns.NSService;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.BasicConfigurator;

/** Does the integration server's part, so that the package can be tried: starts the package, takes
 * HTTP POSTs to /invoke/folder:service (protocol 1) and /soap/folder:service (protocol 3) on
 * 127.0.0.1, and runs a few example services through the registered content handler.
 */
public class ExampleServer {
    private static final String STREAMING = "net.sf.dorlalia.streams:StreamingService";

    /** An example service: reads its pipeline and adds its results to it. */
    private interface Service {
        void run(Values pPipeline) throws IOException;
    }

    /**
     * Filled once in the static block and only read afterwards; keyed by the path after the
     * context, as in examples:upper.
     */
    private static final Map<String, Service> services = new HashMap<>();

    static {
        services.put("examples:echo", p -> output(p, "inputStream", input(p).get("inputStream")));
        services.put("examples:upper", p -> {
            // Reads the whole body into memory, and sets text/plain through the callback before
            // output is written.
            byte[] upper = body(p).toUpperCase().getBytes(StandardCharsets.UTF_8);
            handler(p).setContentType("text/plain");
            output(p, "writer", new Writer() {
                public void writeTo(OutputStream pStream) throws IOException { pStream.write(upper); }
                public void close() { }
            });
        });
        // The handler transforms this Source, so the body must be well-formed XML.
        services.put("examples:copy", p -> output(p, "source", new StreamSource((InputStream) input(p).get("inputStream"))));
        // A request without SOAPAction gives the text "null".
        services.put("examples:action", p -> output(p, "inputStream", stream(String.valueOf(handler(p).getSOAPAction()))));
        services.put("examples:status", p -> {
            String body = body(p);
            Values output = output(p, "inputStream", stream(body));
            // The trimmed body is the status code, e.g. a body of "404\n" becomes "404".
            output.put("httpStatusCode", body.trim());
            output.put("httpStatusMessage", "Set by the service");
        });
        // Leaves no output, so the handler writes its no-reply error.
        services.put("examples:none", p -> { });
        // The only service without the streaming specification (see 397), so it runs on values the
        // XML or SOAP handler decoded.
        services.put("examples:hello", p -> p.put("greeting", "Hello, " + p.get("name")));
    }

    private static Values input(Values pPipeline) {
        return (Values) pPipeline.get("input");
    }

    private static StreamingHandler handler(Values pPipeline) {
        return (StreamingHandler) input(pPipeline).get("streamingHandler");
    }

    private static String body(Values pPipeline) throws IOException {
        return new String(((InputStream) input(pPipeline).get("inputStream")).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static InputStream stream(String pText) {
        return new ByteArrayInputStream(pText.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces any output put earlier.
     */
    private static Values output(Values pPipeline, String pKey, Object pValue) {
        Values output = new Values();
        output.put(pKey, pValue);
        pPipeline.put("output", output);
        return output;
    }

    public static void main(String[] pArgs) throws IOException {
        BasicConfigurator.configure();
        LifecycleHandler.startPackage();
        Runtime.getRuntime().addShutdownHook(new Thread(LifecycleHandler::shutdownPackage));
        // The first argument is the port, 5555 by default; a non-numeric argument throws
        // NumberFormatException.
        int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 5555;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/invoke/", e -> handle(e, 1));
        server.createContext("/soap/", e -> handle(e, 3));
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange pExchange, int pProtocolID) throws IOException {
        // Strips the context path, e.g. /soap/examples:action becomes examples:action.
        String name = pExchange.getRequestURI().getPath().substring(pExchange.getHttpContext().getPath().length());
        Service service = services.get(name);
        // A missing header becomes "null", which matches no factory, so the request gets 415.
        // Parameters are dropped, e.g. "text/xml; charset=utf-8" becomes "text/xml".
        String contentType = String.valueOf(pExchange.getRequestHeaders().getFirst("Content-Type")).split(";")[0].trim();
        ContentHandlerFactory factory = ServerAPI.getContentHandler(contentType);
        // The method is checked before the service and the factory, so a GET gets 405 even for an
        // unknown service.
        if (!"POST".equals(pExchange.getRequestMethod())) {
            send(pExchange, 405, null, new byte[0]);
        } else if (service == null) {
            send(pExchange, 404, null, new byte[0]);
        } else if (factory == null) {
            send(pExchange, 415, null, new byte[0]);
        } else {
            try {
                Map<String, String> headers = new HashMap<>();
                // Only the first value of each header is kept.
                pExchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
                InvokeState state = new InvokeState(
                    new NSService(name, "examples:hello".equals(name) ? null : STREAMING), pProtocolID, headers);
                ContentHandler handler = factory.create();
                Values values = handler.getInputValues(pExchange.getRequestBody(), state);
                service.run(values);
                // Buffered so that the length is known before sendResponseHeaders; the status
                // stays 200 unless the service set one.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                handler.putOutputValues(buffer, values, state);
                send(pExchange, state.getResponseCode(), handler.getContentType(), buffer.toByteArray());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                send(pExchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange pExchange, int pStatus, String pContentType, byte[] pBody)
            throws IOException {
        if (pContentType != null) {
            pExchange.getResponseHeaders().set("Content-Type", pContentType);
        }
        // -1 tells HttpExchange there is no body.
        pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
        pExchange.getResponseBody().write(pBody);
        pExchange.close();
    }
}
