package net.sf.dorlalia.is.packages.streams;

import com.wm.app.b2b.server.InvokeState;

/** Helpers for reading and setting the HTTP parts of a request's
 * invocation state.
 *
 */
public class Utils {
    /** Returns, whether the values are to be printed to standard error.
     *
     * @return True, if the system property
     *   {@code net.sf.dorlalia.is.packages.streams.tracing} is "true".
     */
    public static boolean isTracing() {
        // Boolean.getBoolean compares the property with "true" ignoring case. An unset property or
        // any other value gives false, so tracing is off by default.
        return Boolean.getBoolean("net.sf.dorlalia.is.packages.streams.tracing");
    }

    /** Returns the inbound HTTP header {@code SOAPAction}.
     *
     * @param pState The current invocation state.
     * @return The header, or null, if there is no state or no such header.
     */
    public static String getSOAPAction(InvokeState pState) {
        return pState == null ? null : pState.getRequestHeader("SOAPAction");
    }

    /** Sets the HTTP status code and message of the response.
     *
     * @param pState The current invocation state.
     * @param pCode The HTTP status code.
     * @param pMessage The HTTP status message, or null.
     */
    public static void setHttpResponseCode(InvokeState pState, int pCode, String pMessage) {
        // Unlike getSOAPAction, this does not check for a null state, and a null state throws a
        // NullPointerException.
        pState.setResponseCode(pCode, pMessage);
    }
}
