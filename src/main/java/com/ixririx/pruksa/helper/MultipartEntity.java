/*
 * Builds a multipart/form-data body in memory. Each addPart call appends one part's delimiter,
 * headers and bytes to a shared buffer, and the closing delimiter is added only when the body is
 * requested. Because getContentLength, getContent and writeTo each rebuild the same bytes from
 * that buffer, they agree as long as no part is added between them.
 */
package com.ixririx.pruksa.helper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * A multipart/form-data body for file uploads. Each added part is copied into memory at once, so
 * the entity can be written more than once.
 */
public class MultipartEntity implements HttpEntity {
    /**
     * Thirty characters drawn from this 64-character set give the boundary that separates parts.
     */
    private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final String boundary;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Tracks whether any part has been written yet; it decides both the CRLF before a part and the
     * one before the closing delimiter.
     */
    private boolean firstPart = true;

    public MultipartEntity() {
        StringBuilder buf = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < 30; i++) {
            buf.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        this.boundary = buf.toString();
    }

    /**
     * Adds a file part read to its end from fin; the stream is closed afterwards.
     */
    public void addPart(String key, String fileName, InputStream fin) {
        try {
            if (firstPart) {
                firstPart = false;
            } else {
                // Parts after the first get a CRLF here, so the preceding part's data ends before
                // the next delimiter line, as multipart framing requires.
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
            out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
            byte[] buffer = new byte[4096];
            int count;
            while ((count = fin.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] body() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            all.write(out.toByteArray());
            // With two parts the body reads "--B CRLF headers CRLF CRLF data1 CRLF --B CRLF
            // headers CRLF CRLF data2 CRLF --B-- CRLF"; with no parts it is only "--B-- CRLF".
            all.write(((firstPart ? "" : "\r\n") + "--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return all.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because the bytes stay in memory and every read builds a fresh copy.
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Builds the whole body just to count it, so the length matches what writeTo sends.
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException, UnsupportedOperationException {
    }
}
