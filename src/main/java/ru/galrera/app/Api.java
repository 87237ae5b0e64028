/*
 * Sends JSON requests to the portal whose base address Store holds, and turns every outcome into
 * either a parsed JSONObject or an Api.Error carrying the HTTP status. Every public method goes
 * through call(), which adds the stored token as a Bearer header once Store reports a sign-in, so
 * calls made after login or register carry it. The methods that fetch the token, the region list
 * or a region key also write that result to Store for later offline use.
 */
package ru.galrera.app;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Client of the СКВОЗЬ portal: JSON over HTTP, the session token as a Bearer header. */
final class Api {

    /** A failed call: HTTP status (0 = no connection) and a text fit for the toast. */
    static final class Error extends Exception {
        /**
         * The HTTP code of the reply, or 0 when call() got an IOException and no reply was read.
         */
        final int status;

        Error(int status, String message) {
            super(message);
            this.status = status;
        }

        boolean offline() { return status == 0; }
    }

    private final Store store;

    Api(Context ctx) {
        store = Store.get(ctx);
    }

    void login(String email, String password) throws Error {
        JSONObject answer = call("POST", "/api/login", body("email", email, "password", password));
        // optString gives "" when the answer has no token, and Store.signedIn() treats "" as
        // signed out, so later calls then go without an Authorization header.
        store.setToken(answer.optString("token"));
    }

    /** @return true when the portal wants the e-mail confirmed. */
    boolean register(String email, String password, String ref) throws Error {
        JSONObject answer = call("POST", "/api/register",
                body("email", email, "password", password, "ref", ref));
        store.setToken(answer.optString("token"));
        // optBoolean is false when the answer has no "verify" field.
        return answer.optBoolean("verify");
    }

    JSONObject me() throws Error {
        return call("GET", "/api/me", null);
    }

    void regions() throws Error {
        store.putJson("regions", call("GET", "/api/regions", null));
    }

    /** The region's VLESS key, cached for offline use. */
    String link(String region) throws Error {
        // Uri.encode percent-encodes the region, so a space or '&' in it cannot break the query
        // string; an answer without "link" caches and returns "".
        String link = call("GET", "/api/link?region=" + Uri.encode(region), null).optString("link");
        store.setLink(region, link);
        return link;
    }

    /** Signs out here even when the portal can't be reached. */
    void logout() {
        try {
            // The request runs while the token is still stored, so it carries the Bearer header;
            // any failure is swallowed so that the local sign-out below always happens.
            call("POST", "/api/logout", new JSONObject());
        } catch (Error ignored) {
            // сессия на сервере истечёт сама
        }
        store.signOut();
    }

    void confirmEmail(String code) throws Error {
        call("POST", "/api/email/confirm", body("code", code));
    }

    void resendEmail() throws Error {
        call("POST", "/api/email/resend", new JSONObject());
    }

    private static JSONObject body(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Arguments are read as key, value pairs, for example body("code", c) gives {"code":
            // c}.
            for (int i = 0; i < pairs.length; i += 2) json.put(pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private JSONObject call(String method, String path, JSONObject body) throws Error {
        HttpURLConnection http = null;
        try {
            // A base left empty by Store.normalizeBase makes this a bare path, which new URL
            // rejects with MalformedURLException, an IOException, so it surfaces as a status-0
            // error.
            http = (HttpURLConnection) new URL(store.apiBase() + path).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);
            http.setRequestMethod(method);
            http.setRequestProperty("Accept", "application/json");
            if (store.signedIn()) http.setRequestProperty("Authorization", "Bearer " + store.token());
            // GET calls pass null and send no body; the logout and resend calls pass an empty
            // object, so their POST carries "{}".
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = http.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = http.getResponseCode();
            // For 4xx and 5xx the reply body is only available from getErrorStream, which may be
            // null; read() then returns "".
            String text = read(status >= 400 ? http.getErrorStream() : http.getInputStream());
            JSONObject answer;
            try {
                // An empty body, as with a 204, becomes an empty object instead of a parse error.
                answer = new JSONObject(text.isEmpty() ? "{}" : text);
            } catch (JSONException e) {
                // A body that is not JSON, such as an HTML page, is reported with its status
                // whether or not that status was a success.
                throw new Error(status, "Сервер ответил непонятно (" + status + "). Проверь адрес сайта");
            }
            // Integer division groups codes by hundred: 201 gives 2 and passes, 404 gives 4 and
            // throws with the server's "error" text, or a generic message when that is empty.
            if (status / 100 != 2) {
                String message = answer.optString("error");
                throw new Error(status, message.isEmpty() ? "Ошибка сервера: " + status : message);
            }
            return answer;
        } catch (IOException e) {
            // Connect and read timeouts are IOExceptions too, so a node that stays silent past 10
            // or 20 seconds is reported as no connection.
            throw new Error(0, "Нет связи с сайтом СКВОЗЬ. Проверь интернет");
        } finally {
            if (http != null) http.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream counts as an empty body.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        // Bytes are decoded only after all of them are collected, so a multi-byte character split
        // across two reads stays whole.
        return out.toString("UTF-8");
    }
}
