/*
 * Keeps the app's persistent state in one private SharedPreferences file behind a process-wide
 * singleton. Values are strings, booleans or serialized JSON under fixed keys or prefixed keys
 * such as "link." plus a region and "flag." plus a name; a missing key reads as "", "{}" or the
 * given fallback, never null. Writes use apply(), so they show in memory at once and reach disk in
 * the background. claim() and signOut() clear groups of keys together.
 */
package ru.galrera.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/** Local state: session, portal address, cached account data and keys. */
final class Store {
    private static Store instance;
    private final SharedPreferences prefs;

    private Store(Context ctx) {
        prefs = ctx.getSharedPreferences("galrera", Context.MODE_PRIVATE);
    }

    static synchronized Store get(Context ctx) {
        // The application context is kept, so the singleton never holds on to an Activity.
        if (instance == null) instance = new Store(ctx.getApplicationContext());
        return instance;
    }

    String token() { return prefs.getString("token", ""); }

    void setToken(String token) { prefs.edit().putString("token", token).apply(); }

    boolean signedIn() { return !token().isEmpty(); }

    void signOut() {
        // Clearing the last tunnel makes a later system start of the VPN service stop instead of
        // reconnecting; cached account data and keys stay until claim() sees another account.
        prefs.edit().remove("token").remove("last_link").remove("last_label").apply();
    }

    String apiBase() { return prefs.getString("api_base", ""); }

    void setApiBase(String raw) { prefs.edit().putString("api_base", normalizeBase(raw)).apply(); }

    /** "https://host[:port][/path]" from what a person typed; "" when no host can be read. */
    static String normalizeBase(String raw) {
        String base = raw == null ? "" : raw.trim();
        if (!base.contains("://")) base = "https://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        try {
            String host = new URI(base).getHost();
            return host == null || host.isEmpty() ? "" : base;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    JSONObject json(String key) {
        try {
            // A missing key or unparsable stored text both give an empty object.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void putJson(String key, JSONObject value) { prefs.edit().putString(key, value.toString()).apply(); }

    /** The cached key of a region, "" when none. */
    String link(String region) { return prefs.getString("link." + region, ""); }

    void setLink(String region, String link) { prefs.edit().putString("link." + region, link).apply(); }

    String region() { return prefs.getString("region", ""); }

    void setRegion(String region) { prefs.edit().putString("region", region).apply(); }

    String manualLink() { return prefs.getString("manual_link", ""); }

    void setManualLink(String link) { prefs.edit().putString("manual_link", link).apply(); }

    boolean flag(String name, boolean fallback) { return prefs.getBoolean("flag." + name, fallback); }

    void setFlag(String name, boolean value) { prefs.edit().putBoolean("flag." + name, value).apply(); }

    /** The tunnel an always-on start brings back. */
    void setLast(String link, String label) {
        prefs.edit().putString("last_link", link).putString("last_label", label).apply();
    }

    String lastLink() { return prefs.getString("last_link", ""); }

    String lastLabel() { return prefs.getString("last_label", ""); }

    /** Another account than the cache's owner drops its me, regions, region and keys. */
    void claim(String identity) {
        // The same account as the stored owner keeps its cache untouched.
        if (identity.equals(prefs.getString("owner", ""))) return;
        SharedPreferences.Editor edit = prefs.edit().remove("me").remove("regions").remove("region");
        // Removals collect in the editor and take effect only at apply(), after the loop has
        // finished walking the key set.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("link.")) edit.remove(key);
        }
        // The new owner is written in the same apply() as the removals.
        edit.putString("owner", identity).apply();
    }
}
