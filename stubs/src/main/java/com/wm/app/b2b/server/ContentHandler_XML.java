/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** The server's XML handler: each child element of the root element is a String value under its name. */
public class ContentHandler_XML implements ContentHandler {
    public Values getInputValues(InputStream pStream, InvokeState pState) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            document = dbf.newDocumentBuilder().parse(pStream);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
        Values values = new Values();
        Node node = getParameters(document.getDocumentElement()).getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                values.put(node.getLocalName(), node.getTextContent());
            }
        }
        return values;
    }

    /** The element whose child elements are the input values. */
    protected Element getParameters(Element pRoot) throws IOException {
        return pRoot;
    }

    /** The element that receives an element for each output value. */
    protected Element getResult(Document pDocument) {
        return (Element) pDocument.appendChild(pDocument.createElement("Values"));
    }

    public void putOutputValues(OutputStream pStream, Values pValues, InvokeState pState) throws IOException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element result = getResult(document);
            for (String key : pValues.getValueKeys()) {
                result.appendChild(document.createElement(key)).setTextContent(String.valueOf(pValues.get(key)));
            }
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(document), new StreamResult(pStream));
        } catch (ParserConfigurationException | TransformerException e) {
            throw new IOException(e);
        }
    }

    public String getContentType() {
        return "text/xml";
    }
}
