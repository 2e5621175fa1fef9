/*
 * Writes the multipart body straight onto the connection's output stream as parts are added, so
 * the calls must go in order: construct, add fields and files, then upload exactly once. Every
 * part opens with the same boundary line, and upload writes the closing boundary before reading
 * the reply.
 */
package com.valvotix.visioncomponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts form fields and files as one multipart/form-data request, with the session cookie.
 */
public class MultipartUploader {
    private static final String LINE_END = "\r\n";
    /**
     * Built from the clock, e.g. ----<millis>; the same value goes in the Content-Type header and
     * in every part.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUploader(String requestURL, String cookie) throws IOException {
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Opening the output stream connects, so the method and headers above must be set first.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + LINE_END + value + LINE_END);
    }

    /**
     * Streams the file in 4096-byte chunks under its own name, with a fixed octet-stream type; the
     * trailing line end closes the part.
     */
    public void addFilePart(String fieldName, File file) throws IOException {
        write("--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + file.getName() + "\"" + LINE_END + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        write(LINE_END);
    }

    /** Ends the request and returns the server's reply; a status other than 200 is an IOException. */
    public String upload() throws IOException {
        // The trailing "--" marks the end of the body.
        write("--" + boundary + "--" + LINE_END);
        // Closing the stream before asking for the status completes the request.
        out.close();
        int status = connection.getResponseCode();
        // Any status but 200, e.g. 201 or 204, throws.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // readLine drops line breaks, so a reply of several lines comes back joined into
                // one.
                response.append(line);
            }
        }
        connection.disconnect();
        return response.toString();
    }

    private void write(String text) throws IOException {
        // Headers and field values are sent as UTF-8 bytes.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
