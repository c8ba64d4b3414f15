/*
 * Writes an object with Java serialisation into a gzip stream over an in-memory buffer, then
 * Base64-encodes the compressed bytes as one string.
 */
package kd.fi.gl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * Turns an object into text for a cache: Java serialisation, gzip, then Base64.
 */
public class GzipBase64Serializer {

    private GzipBase64Serializer() {
    }

    public static String serializeCompressAndEncode(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the gzip trailer, so the buffer is read
        // only after the block.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(object);
        } catch (IOException e) {
            // A non-serialisable object fails here too, as NotSerializableException is an
            // IOException.
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
