package net.sf.dorlalia.is.packages.streams;

/** A callback interface, which allows a streaming service to
 * query and modify the content type, and to query the inbound
 * {@code SOAPAction} header.
 *
 */
public interface StreamingHandler {
    /** Returns the content type.
     *
     * @return The content type; or null, if there is
     *   no such value set.
     */
    String getContentType();

    /** Modifies the content type.
     *
     * @param pContentType The new content type.
     */
    void setContentType(String pContentType);

    /** Returns the inbound HTTP header {@code SOAPAction}.
     * 
     * @return The inbound HTTP header {@code SOAPAction}, or null,
     *   if there is no such header.
     */
    String getSOAPAction();
}
