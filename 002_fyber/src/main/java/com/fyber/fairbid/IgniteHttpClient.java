/*
 * Sends one ignite request over HTTP and reports the outcome through a callback on the main
 * thread. buildRequest turns a publisher ID and device ID into protobuf bytes, sendInBackground
 * hands those bytes to sendRequest on a new thread, and sendRequest POSTs them and passes the
 * connection to handleConnection, which reads a 200 body through readStream. Each failure path
 * posts (null, exception) and the success path posts (response, null), all through a main-looper
 * Handler.
 */
package com.fyber.fairbid;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsavel.onedt.igniteauth.network.protobuf.IgniteRequestOuterClass;
import com.welsavel.onedt.igniteauth.network.protobuf.IgniteResponseOuterClass;
import com.google.protobuf.GeneratedMessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class IgniteHttpClient {
    public interface ResponseCallback {
        void onResult(@Nullable IgniteResponseOuterClass.IgniteResponse response, @Nullable Exception exception);
    }

    @Nullable
    public static byte[] buildRequest(@NonNull String publisherId, @NonNull String deviceId, @NonNull IgniteAuthCallback callback) {
        try {
            IgniteRequestOuterClass.IgniteRequest.Builder builder = IgniteRequestOuterClass.IgniteRequest.b();
            builder.b(publisherId).a(deviceId);
            IgniteRequestOuterClass.IgniteRequest request = (IgniteRequestOuterClass.IgniteRequest) ((GeneratedMessageLite.Builder) builder).build();
            return request.toByteArray();
        } catch (Throwable throwable) {
            final Exception exception = new Exception(String.format("Failed to build ignite request: %s", throwable.getMessage()));
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> callback.onResult(null, exception));
            return null;
        }
    }

    public static void sendInBackground(@Nullable final byte[] requestData, @NonNull final IgniteAuthCallback callback) {
        // Each call starts a new thread, so the blocking connect, write and read stay off the
        // caller's thread.
        Thread httpThread = new Thread(() -> sendRequest(requestData, callback));
        httpThread.start();
    }

    public static void sendRequest(byte[] requestData, ResponseCallback callback) {
        final String requestUrl = "https://init-mp.sdk.example/init";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf; messageType=IgniteRequest");
            OutputStream outputStream = connection.getOutputStream();
            // A null body from a failed build is allowed: the stream is opened and closed with
            // nothing written.
            if (requestData != null) {
                outputStream.write(requestData);
            }
            outputStream.close();
            handleConnection(connection, callback);
        } catch (final IOException e) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> callback.onResult(null, e));
        } finally {
            // Disconnect runs on success and failure alike, after the body has been fully read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void handleConnection(HttpURLConnection connection, ResponseCallback callback) throws IOException {
        final int responseCode = connection.getResponseCode();
        // Only exactly 200 counts as success; any other code, for example 404, is reported as
        // "HTTP error code: 404".
        if (responseCode == 200) {
            InputStream inputStream = connection.getInputStream();
            readStream(inputStream, callback);
        } else {
            final Exception e = new Exception("HTTP error code: " + responseCode);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> callback.onResult(null, e));
        }
    }

    public static void readStream(InputStream inputStream, ResponseCallback callback) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bufferSize = 16384;
        byte[] data = new byte[bufferSize];
        int bufferLen;
        // Copies the body in chunks of at most 16384 bytes until read returns -1, so a 40000-byte
        // body takes at least three reads.
        while ((bufferLen = inputStream.read(data, 0, data.length)) != -1) {
            baos.write(data, 0, bufferLen);
        }
        baos.flush();
        byte[] responseData = baos.toByteArray();
        baos.close();
        final IgniteResponseOuterClass.IgniteResponse response = IgniteResponseOuterClass.IgniteResponse.a(responseData);
        // Deliver the parsed response on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> callback.onResult(response, null));
    }
}
