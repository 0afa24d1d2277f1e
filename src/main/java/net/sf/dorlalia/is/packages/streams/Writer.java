package net.sf.dorlalia.is.packages.streams;

import java.io.IOException;
import java.io.OutputStream;

/** A callback interface, which allows to stream the service
 * result.
 *
 */
public interface Writer {
    /** Writes the document into the given stream.
     *
     * @param pStream The stream, which is to receive the
     * document.
     * @throws IOException Streaming the document failed.
     */
    public void writeTo(OutputStream pStream) throws IOException;

    /** Closes the instance after usage, probably freeing some
     * resources.
     *
     * @throws IOException Closing the instance failed.
     */
    public void close() throws IOException;
}
