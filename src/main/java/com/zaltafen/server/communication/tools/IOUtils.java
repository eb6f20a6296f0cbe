/*
 * Closes input and output streams without ever throwing, logging any failed close through
 * DebugLogger, and reads an input stream to its end into a byte array in chunks of at most 8192
 * bytes.
 */
package com.zaltafen.server.communication.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The close methods accept null and swallow the IOException of closing.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    public static void closeInputStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // The close error is logged and dropped, so this method never throws an
                // IOException.
                DebugLogger.e(":: closeInputStream ::", e);
            }
        }
    }

    public static void closeOutputStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                DebugLogger.e(":: closeOutputStream ::", e);
            }
        }
    }

    /**
     * Reads the stream to its end; a null stream gives an empty array.
     */
    public static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (inputStream != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // only the bytes read are copied; a 10000-byte stream may arrive as 8192 then 1808.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        // The input stream is left open; closing it stays with the caller.
        return outputStream.toByteArray();
    }
}
