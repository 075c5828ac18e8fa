/*
 * Makes a single HTTP request on a new thread and reports the outcome through AsyncHttpEvents.
 * send() starts the thread, which calls sendHttpMessage once. That method sets the method,
 * timeouts and headers, writes the body if there is one, then reads the whole response. It passes
 * the response to onHttpComplete, or sends a non-200 status or an IOException to onHttpError.
 * setContentType must be called before send() for its value to be used.
 */
package com.alderex.android.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * One HTTP request made on its own thread. The result comes back through AsyncHttpEvents on that
 * thread, not on the UI thread. A non-empty token is sent as a bearer Authorization header, and a
 * null message sends no body.
 */
public class AsyncHttpURLConnection {
    private static final String TAG = "AsyncHttpURLConnection";
    /**
     * The connect timeout and the read timeout are 8000 ms each, applied separately.
     */
    private static final int HTTP_TIMEOUT_MS = 8000;

    private final String method;
    private final String url;
    private final String message;
    private final String token;
    private final AsyncHttpEvents events;
    /**
     * While this is null, the request is labelled as "text/plain; charset=utf-8".
     */
    private String contentType;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    /**
     * This form sends no Authorization header.
     */
    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this(method, url, message, null, events);
    }

    public AsyncHttpURLConnection(String method, String url, String message, String token, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.token = token;
        this.events = events;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Each call starts a new thread and a new request, so calling send() twice sends the message
     * twice.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }, TAG).start();
    }

    private void sendHttpMessage() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            // A null or empty token leaves out the Authorization header altogether.
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setRequestProperty("Content-Type", contentType == null ? "text/plain; charset=utf-8" : contentType);
            if (message != null) {
                // The fixed length is the UTF-8 byte count, not the character count; "é" is one
                // character but two bytes.
                byte[] body = message.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Only 200 counts as success, so a 201 or 204 also goes to onHttpError.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                events.onHttpError("Non-200 response to " + method + " to URL: " + url + " : " + status);
                connection.disconnect();
                return;
            }
            InputStream responseStream = connection.getInputStream();
            // The "\A" delimiter makes the whole stream one token, and an empty body gives "".
            Scanner scanner = new Scanner(responseStream, "UTF-8").useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            responseStream.close();
            connection.disconnect();
            events.onHttpComplete(response);
        } catch (IOException e) {
            Log.e(TAG, method + " " + url + " failed", e);
            events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
        }
    }
}
