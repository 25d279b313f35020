/*
 * Reads a stream through to its end and decodes the bytes; the stream is left open.
 */
package ioutil;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    /**
     * Reads the stream to its end as text in the given charset.
     */
    public static String readString(InputStream in, String charset) throws IOException {
        return new String(in.readAllBytes(), charset);
    }
}
