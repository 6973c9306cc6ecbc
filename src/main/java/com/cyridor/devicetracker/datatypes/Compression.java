/*
 * Compresses binary records in memory into the zlib deflate format.
 */
package com.cyridor.devicetracker.datatypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Compression of binary records; DEFAULT is zlib deflate.
 */
public enum Compression {
    DEFAULT;

    public byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        // close finishes the deflate stream and flushes its trailer into out; reading out before
        // it would return incomplete data.
        deflater.close();
        return out.toByteArray();
    }
}
