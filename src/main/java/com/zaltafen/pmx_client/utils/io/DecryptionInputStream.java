package com.zaltafen.pmx_client.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a page file as the content server stores it and the app keeps it on disk.
 * <p>
 * Scheme (repeating-key XOR): byte {@code i} of the stored file is byte {@code i} of the plain
 * image file XOR {@code KEY[i % KEY.length]}, where {@code KEY} is the US-ASCII bytes of
 * {@code "pmx-page-key"} and {@code i} counts from 0 at the first byte of the file. The same
 * operation encrypts and decrypts; the file has no header and keeps the image's length.
 */
public class DecryptionInputStream extends FilterInputStream {

    /**
     * One key byte per file byte; the key repeats every KEY.length bytes.
     */
    private static final byte[] KEY = "pmx-page-key".getBytes(StandardCharsets.US_ASCII);

    /**
     * Offset of the next byte in the whole file. It only grows, so one stream decrypts one pass
     * from the start; a second read needs a new stream.
     */
    private long mPosition;

    public DecryptionInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        if (value == -1) {
            return -1;
        }
        // At end of file the key position does not move.
        return (value ^ nextKeyByte()) & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // On -1 (end) or 0 bytes the loop does nothing and the position stays.
        int count = in.read(buffer, offset, length);
        for (int i = 0; i < count; i++) {
            buffer[offset + i] ^= nextKeyByte();
        }
        return count;
    }

    /**
     * Skipped bytes still move the key position, so the bytes after them decrypt right.
     */
    @Override
    public long skip(long amount) throws IOException {
        long skipped = in.skip(amount);
        if (skipped > 0) {
            mPosition += skipped;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset would move back in the file but not in mPosition, so they are turned off.
        return false;
    }

    private byte nextKeyByte() {
        return KEY[(int) (mPosition++ % KEY.length)];
    }

}
