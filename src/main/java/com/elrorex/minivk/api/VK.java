/*
 * Builds API URLs from the configured base, the method name, a fixed version and the token
 * captured at construction. Each request goes through get and read, findError checks the body for
 * an error object, and the rest is bound to the caller's class. call is the shared worker behind
 * request and audioRequest; fetch is the blocking form for code that already runs off the UI
 * thread. VK.initialize() reads the token from AppPreferences, so it must follow
 * AppPreferences.initialize(), and because token is final it must run again to pick up a newly
 * saved token.
 */
package com.elrorex.minivk.api;

import android.app.Activity;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.api.json.Error;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * VK API client. Every call runs on its own thread; the forms that take an activity call back on
 * its UI thread, the others on that worker thread.
 */
public class VK {
    public interface ObjectResponse<T> {
        void onSuccess(T object);

        void onError(int errorCode, String errorText);
    }

    public interface AuthorizationResponse {
        void onSuccess(String authToken, String id);

        void on2FARequired(String sid);

        void onError(String reason);
    }

    private static final String API_VERSION = "5.131";
    /**
     * Shared across the package, including the uploader's parsing of the upload reply.
     */
    static final ObjectMapper mapper = new ObjectMapper();

    public static VK Instance;

    private final String token;

    private VK(String token) {
        this.token = token;
    }

    public static void initialize() {
        Instance = new VK(AppPreferences.getInstance().Data.apiToken);
    }

    /**
     * Both null and empty count as signed out.
     */
    public boolean isAuthorized() {
        return token != null && token.length() > 0;
    }

    /**
     * Copies the stream to its end and closes it; the output stays open.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];

        // read returns -1 at the end of the stream, so the > 0 test ends the loop there.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);

        in.close();
    }

    static String read(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws on a 4xx or 5xx status. Reading the error stream instead lets the
        // JSON body of a refused request, such as a rejected password, reach the callers.
        copy(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), out);
        return out.toString("UTF-8");
    }

    private static String get(String url) throws IOException {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * An error reply binds to Error.Root; any other reply has a key it lacks and fails to bind.
     */
    private static Error.Err findError(String body) {
        try {
            return mapper.readValue(body, Error.Root.class).error;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches an API method and binds the reply, throwing with the server's message on an error.
     */
    <T> T fetch(String method, String params, Class<T> cls) throws IOException {
        String body = get(apiUrl(method, params));
        Error.Err err = findError(body);

        if (err != null)
            throw new IOException(err.error_msg);

        return mapper.readValue(body, cls);
    }

    private String apiUrl(String method, String params) {
        // params is appended raw, so it must start with "&" and already be encoded: method
        // "users.get" with "&user_ids=1" gives the base, then "users.get?v=", the version,
        // "&access_token=", the token and "&user_ids=1".
        return AppPreferences.getInstance().Data.apiUrl + method + "?v=" + API_VERSION + "&access_token=" + token + params;
    }

    private <T> void call(final Activity activity, final String url, final ObjectResponse<T> callback, final Class<T> cls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;

                try {
                    String body = get(url);
                    final Error.Err err = findError(body);

                    if (err != null) {
                        // Server errors keep the API's own code; transport and parse failures
                        // below get -1.
                        result = () -> callback.onError(err.error_code, err.error_msg);
                    } else {
                        final T object = mapper.readValue(body, cls);
                        result = () -> callback.onSuccess(object);
                    }
                } catch (final Exception e) {
                    result = () -> callback.onError(-1, String.valueOf(e.getMessage()));
                }

                // Without an activity, the callback runs on this worker thread.
                if (activity != null)
                    activity.runOnUiThread(result);
                else
                    result.run();
            }
        }).start();
    }

    public <T> void request(String method, ObjectResponse<T> callback, Class<T> cls, String params) {
        call(null, apiUrl(method, params), callback, cls);
    }

    public <T> void request(Activity activity, String method, ObjectResponse<T> callback, Class<T> cls, String format, Object... args) {
        // Params come from String.format: "&count=%d" with 20 appends "&count=20".
        call(activity, apiUrl(method, String.format(format, args)), callback, cls);
    }

    public <T> void audioRequest(Activity activity, String name, ObjectResponse<T> callback, Class<T> cls, String format, Object... args) {
        // The relay URL gets no version or token: name becomes the act parameter and the formatted
        // params follow it.
        call(activity, AppPreferences.getInstance().Data.audioRelayUrl + "?act=" + name + String.format(format, args), callback, cls);
    }

    /**
     * Password sign-in at the OAuth token endpoint. A "need_validation" reply asks for a code,
     * which the next call sends.
     */
    public void directAuth(final String login, final String password, final String code, final AuthorizationResponse callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonNode reply = mapper.readTree(get(AppPreferences.getInstance().Data.authUrl
                            + "?grant_type=password&2fa_supported=1&v=" + API_VERSION
                            + "&username=" + encode(login) + "&password=" + encode(password)
                            + (code != null ? "&code=" + encode(code) : "")));

                    // Reply kinds are told apart by their keys. A token means success, an error of
                    // "need_validation" asks for a code, and anything else is reported with
                    // error_description, or with error when that is absent. A missing user_id
                    // yields an empty id, and all three callbacks run on this worker thread.
                    if (reply.has("access_token"))
                        callback.onSuccess(reply.get("access_token").asText(), reply.path("user_id").asText());
                    else if ("need_validation".equals(reply.path("error").asText()))
                        callback.on2FARequired(reply.path("validation_sid").asText());
                    else
                        callback.onError(reply.path("error_description").asText(reply.path("error").asText()));
                } catch (Exception e) {
                    callback.onError(String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
