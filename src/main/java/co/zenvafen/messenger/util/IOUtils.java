package co.zenvafen.messenger.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying helpers; neither stream is closed.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Thrown by copyLargeLimited once more than the allowed number of bytes has been read.
     */
    public static class StreamTooLargeException extends IOException {
        public StreamTooLargeException(String message) {
            super(message);
        }
    }

    /**
     * Copies until the end of input and returns the number of bytes copied.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        // Long.MAX_VALUE in effect means no limit.
        return copyLargeLimited(input, output, Long.MAX_VALUE);
    }

    /**
     * Like copyLarge, but stops with StreamTooLargeException as soon as the input passes limit
     * bytes; what was copied up to then stays written.
     */
    public static long copyLargeLimited(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            // The count is checked before writing, so the chunk that crosses the limit is never
            // written. E.g. with limit 5000 and two 4096-byte reads, the first is written and the
            // second throws at 8192. Exactly limit bytes is allowed.
            count += n;
            if (count > limit) {
                throw new StreamTooLargeException("Stream exceeds " + limit + " bytes");
            }
            output.write(buffer, 0, n);
        }
        return count;
    }
}
