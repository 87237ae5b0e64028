/*
 * Checks the app's plain rules under Robolectric without any portal: site address normalization,
 * clearing cached data when another account claims the Store, reporting an unreachable portal as
 * offline, and VLESS key parsing.
 */
package ru.galrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Store store;

    @Before
    public void up() throws Exception {
        // Clears the Store singleton before Store.get, so each test gets a fresh Store rather than
        // the previous test's instance.
        Screen.reset();
        store = Store.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void siteAddressIsNormalized() {
        // Surrounding spaces are trimmed, a missing scheme becomes https and trailing slashes go.
        // An address containing a space, or a scheme with no host, gives "".
        assertEquals("https://vpn.example", Store.normalizeBase("  vpn.example/ "));
        assertEquals("http://localhost:8080/site", Store.normalizeBase("http://localhost:8080/site//"));
        assertEquals("", Store.normalizeBase(""));
        assertEquals("", Store.normalizeBase("two words"));
        assertEquals("", Store.normalizeBase("https://"));
    }

    @Test
    public void anotherAccountDropsTheCache() throws Exception {
        store.claim("ann@example.com");
        store.putJson("me", new JSONObject().put("email", "ann@example.com"));
        store.putJson("regions", new JSONObject().put("regions", "[]"));
        store.setRegion("nl-ams");
        store.setLink("nl-ams", "vless://key");
        store.setManualLink("vless://manual");

        // Claiming the same e-mail keeps everything. A different e-mail drops me, regions, the
        // region choice and the per-region keys, but the manual key survives.
        store.claim("ann@example.com");
        assertEquals("nl-ams", store.region());
        store.claim("bob@example.com");
        assertFalse(store.json("me").has("email"));
        assertFalse(store.json("regions").has("regions"));
        assertEquals("", store.region());
        assertEquals("", store.link("nl-ams"));
        assertEquals("vless://manual", store.manualLink());
    }

    @Test
    public void unreachablePortalIsOffline() {
        // Port 1 on localhost normally has no listener, so the connection fails. No HTTP status
        // ever arrives, so the error is offline with status 0.
        store.setApiBase("http://localhost:1");
        try {
            new Api(RuntimeEnvironment.getApplication()).regions();
            throw new AssertionError("no error");
        } catch (Api.Error e) {
            assertTrue(e.offline());
            assertEquals(0, e.status);
        }
    }

    @Test
    public void onlyAWholeVlessKeyParses() {
        // Surrounding spaces are trimmed. The fragment after '#' becomes the region, and a key
        // without a fragment has region "".
        Vless key = Vless.parse(" vless://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node.example:443?type=tcp#nl-ams ");
        assertEquals("node.example", key.host);
        assertEquals(443, key.port);
        assertEquals("nl-ams", key.region());
        assertEquals("", Vless.parse("vless://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node.example:443").region());

        // Each of these gives null: null input, another scheme, an id that is not UUID-shaped, no
        // id, no port, and a space in the host.
        assertNull(Vless.parse(null));
        assertNull(Vless.parse("vmess://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node.example:443"));
        assertNull(Vless.parse("vless://not-a-uuid@node.example:443"));
        assertNull(Vless.parse("vless://node.example:443"));
        assertNull(Vless.parse("vless://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node.example"));
        assertNull(Vless.parse("vless://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node example:443"));
    }
}
