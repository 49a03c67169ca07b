// Stand-in for the Facebook Android SDK 3.x (sign-in service): Graph calls over plain HTTP to the address in the system property "facebook.graph.url".
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {
    private Session session;
    private String graphPath;
    private Bundle parameters = new Bundle();
    private Callback callback;
    /** A Bitmap or a File to upload; null for a GET. */
    private Object photo;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request() {
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return newUpload(session, image, callback);
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) {
        return newUpload(session, file, callback);
    }

    private static Request newUpload(Session session, Object photo, Callback callback) {
        Request request = new Request();
        request.session = session;
        request.graphPath = "me/photos";
        request.photo = photo;
        request.callback = callback;
        return request;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Runs on a worker thread; the callback gets the answer on the main thread. */
    public void executeAsync() {
        // Returns nothing and runs on a plain Thread, unlike the SDK, whose executeAsync returns
        // the RequestAsyncTask it starts.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Response response = executeAndWait();
                if (callback != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }).start();
    }

    /** GET <base><graphPath>?<parameters>&access_token=…, or a multipart POST of the photo. */
    public Response executeAndWait() {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("facebook.graph.url", "https://graph.facebook.com/"));
            url.append(graphPath).append('?');
            for (String key : parameters.keySet()) {
                url.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append('&');
            }
            if (session != null && session.getAccessToken() != null) {
                url.append("access_token=").append(URLEncoder.encode(session.getAccessToken(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (photo != null) {
                String boundary = "----picture" + System.nanoTime();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = connection.getOutputStream();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"source\"; filename=\"photo\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                if (photo instanceof Bitmap) {
                    ((Bitmap) photo).compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    copy(new FileInputStream((File) photo), out);
                }
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(connection.getInputStream(), body);
            return new Response(new GraphObject(new JSONObject(body.toString("UTF-8"))), null);
        } catch (Exception e) {
            // Any failure, including an HTTP error status or a body that is not a JSON object,
            // comes back as a plain Exception; the SDK reports request errors as a
            // FacebookRequestError.
            return new Response(null, e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
