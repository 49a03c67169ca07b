/*
 * Sends the pictures to the montage service over HttpURLConnection and saves the answer to dst.
 * The multipart body is written by hand, and the static serviceUrl is shared by every call, so
 * setServiceUrl must run before applyClipArt. The answer is read fully into memory before dst is
 * opened. Any non-200 status or I/O failure throws IOException, and the connection is disconnected
 * on every path.
 */
package uk.co.sysatro.picjoker.siteservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Client of the montage service: posts the source pictures and a clip-art id as
 * multipart/form-data (field "clipart-id", one file part "source" per picture) and gets the
 * montage back as the answer's body.
 */
public class PicJokeNetService {

    /**
     * A single value for the whole process; a later setServiceUrl redirects every later call.
     */
    private static String serviceUrl;

    public static void setServiceUrl(String serviceUrl) {
        PicJokeNetService.serviceUrl = serviceUrl;
    }

    /**
     * dst may be one of the sources: it is written only after the whole answer has arrived.
     */
    public static void applyClipArt(Integer clipartId, String dst, List<String> sources) throws IOException {
        // A fresh random boundary per request, so its text is unlikely to appear inside the
        // picture bytes.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl).openConnection();
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = con.getOutputStream();
            // Each part is "--boundary", CRLF, its headers, a blank line, then the body.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"clipart-id\"\r\n\r\n" + clipartId + "\r\n").getBytes("UTF-8"));
            for (String source : sources) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"" + new File(source).getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(source);
                try {
                    // The file is streamed straight into the request body, so a large picture is
                    // never held whole in memory on the way out.
                    copy(in, out);
                } finally {
                    in.close();
                }
                // The CRLF ends the part's body before the next delimiter line.
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The trailing "--" after the boundary marks the end of the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            // Checked before reading the body, so an error answer throws and dst is never created
            // or truncated.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Montage service answered " + con.getResponseCode());
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            InputStream in = con.getInputStream();
            try {
                copy(in, result);
            } finally {
                in.close();
            }

            FileOutputStream fileOut = new FileOutputStream(dst);
            try {
                result.writeTo(fileOut);
            } finally {
                fileOut.close();
            }
        } finally {
            // Runs after success or any IOException, so the connection is released either way.
            con.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // An 8 KB buffer. Neither stream is closed here; each caller closes its own.
        byte[] buf = new byte[8 * 1024];
        int count;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
    }
}
