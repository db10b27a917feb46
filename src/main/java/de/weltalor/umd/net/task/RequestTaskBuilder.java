/*
 * Runs one back end call as an AsyncTask: onPreExecute shows a progress dialog on the main thread,
 * doInBackground posts the first request and turns the answer into a JSONObject or an error
 * message, and onPostExecute closes the dialog and calls exactly one of the listener's two
 * methods. The error field carries the message from the worker thread to onPostExecute, which
 * AsyncTask runs after doInBackground returns. A Builder gathers the activity, URI, listener and
 * message, and the built task is then executed with a request.
 */
package de.weltalor.umd.net.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.weltalor.umd.R;
import de.weltalor.umd.common.Logger;
import de.weltalor.umd.net.ServerRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the back end: shows a progress dialog, posts the request's JSON to the URI
 * (relative to the back end's base address) and hands the answer to the listener on the main thread.
 */
public class RequestTaskBuilder extends AsyncTask<ServerRequest, Void, JSONObject> {

    /**
     * Gets the back end's answer.
     */
    public interface Listener {

        void onResponse(JSONObject response);

        /**
         * @param message the back end's error message, or why it could not be asked
         */
        void onError(String message);
    }

    private final Activity activity;

    private final String uri;

    private final Listener listener;

    private final String progressMessage;

    private ProgressDialog progressDialog;

    private String error;

    private RequestTaskBuilder(Builder<?> builder) {
        this.activity = builder.activity;
        this.uri = builder.uri;
        this.listener = builder.listener;
        this.progressMessage = builder.progressMessage;
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(activity, null, progressMessage, true, false);
    }

    @Override
    protected JSONObject doInBackground(ServerRequest... requests) {
        try {
            // Only the first request is sent; executing without one throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            HttpURLConnection connection = send(activity, uri, requests[0]);
            try {
                // Any 2xx status counts as success, for example 201 / 100 == 2; a 404 gives 4 and
                // the error stream is read instead.
                boolean ok = connection.getResponseCode() / 100 == 2;
                // An empty or non-JSON body throws JSONException and reports the generic failure;
                // a missing error stream is read as "{}".
                JSONObject answer = new JSONObject(read(ok ? connection.getInputStream() : connection.getErrorStream()));
                if (ok) {
                    return answer;
                }
                // The generic text is used when the error body has no message field.
                error = answer.optString("message", activity.getString(R.string.server_request_failed));
            } finally {
                // Runs on success and on a failed parse alike, so the connection is released on
                // every path out of the inner block.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.warn("RequestTaskBuilder", e.getMessage(), e);
            error = activity.getString(R.string.server_not_reachable);
        } catch (JSONException e) {
            Logger.warn("RequestTaskBuilder", e.getMessage(), e);
            error = activity.getString(R.string.server_request_failed);
        }
        // A null result tells onPostExecute to report error instead of a response.
        return null;
    }

    /**
     * Posts the request's JSON to the URI, relative to the back end's base address.
     *
     * @return the connection, ready for the answer
     */
    public static HttpURLConnection send(Context context, String uri, ServerRequest request) throws IOException {
        // Standard URL resolution: a base path ending in a slash keeps its path, one without loses
        // its last segment, and a URI starting with a slash replaces the whole path.
        URL url = new URL(new URL(context.getString(R.string.uri_base)), uri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        // The body is written as UTF-8 bytes, matching the charset in the header; closing the
        // stream ends the body before the status is read.
        out.write(request.toJson().toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        return connection;
    }

    /**
     * @return the stream's text, "{}" for no stream
     */
    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return "{}";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A null response always comes with error set by doInBackground.
        if (response != null) {
            listener.onResponse(response);
        } else {
            listener.onError(error);
        }
    }

    public static class Builder<T extends Activity> {

        private final T activity;

        private String uri;

        private Listener listener;

        private String progressMessage;

        public Builder(T activity) {
            this.activity = activity;
        }

        /**
         * @param uri the request's address, relative to the back end's base address
         */
        public Builder<T> setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder<T> setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder<T> setProgressMessage(String progressMessage) {
            this.progressMessage = progressMessage;
            return this;
        }

        /**
         * setUri and setListener must be called before build; the task uses both without checks.
         */
        public RequestTaskBuilder build() {
            return new RequestTaskBuilder(this);
        }
    }
}
