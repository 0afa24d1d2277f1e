/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The server's SOAP 1.1 handler: the values are the child elements of the element in the Body. */
public class ContentHandler_SOAP extends ContentHandler_XML {
    private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String contentType;

    public ContentHandler_SOAP(String pContentType) {
        contentType = pContentType;
    }

    @Override
    protected Element getParameters(Element pEnvelope) throws IOException {
        Node body = pEnvelope.getElementsByTagNameNS(ENVELOPE, "Body").item(0);
        for (Node node = body == null ? null : body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new IOException("No element in a SOAP Body");
    }

    @Override
    protected Element getResult(Document pDocument) {
        Node envelope = pDocument.appendChild(pDocument.createElementNS(ENVELOPE, "SOAP-ENV:Envelope"));
        return (Element) envelope.appendChild(pDocument.createElementNS(ENVELOPE, "SOAP-ENV:Body"));
    }

    @Override
    public String getContentType() {
        return contentType;
    }
}
