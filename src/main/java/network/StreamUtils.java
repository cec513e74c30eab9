/*
 * Closes a Closeable if it is non-null and swallows any Throwable from close.
 */
package network;

import java.io.Closeable;

public class StreamUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
