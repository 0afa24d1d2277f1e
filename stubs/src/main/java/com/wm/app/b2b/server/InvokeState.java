/* Stand-in for the integration server's API: only what the package calls. */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;

import java.util.Map;
import java.util.TreeMap;

/** One request: the service it calls, the protocol, the HTTP headers and the response status. */
public class InvokeState {
    private final NSService service;
    private final int protocolID;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int responseCode = 200;
    private String responseMessage;

    public InvokeState(NSService pService, int pProtocolID, Map<String, String> pHeaders) {
        service = pService;
        protocolID = pProtocolID;
        headers.putAll(pHeaders);
    }

    public NSService getService() {
        return service;
    }

    public int getProtocolID() {
        return protocolID;
    }

    /** The request's header of that name, whatever its case; null when there is none. */
    public String getRequestHeader(String pName) {
        return headers.get(pName);
    }

    public void setResponseCode(int pCode, String pMessage) {
        responseCode = pCode;
        responseMessage = pMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
