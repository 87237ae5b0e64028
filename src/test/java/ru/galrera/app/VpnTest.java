/*
 * Checks the power button's jobs through MainActivity and GalreraVpnService. The app only records
 * a service start in Robolectric, so deliver() takes that intent and runs it on one
 * ServiceController, creating it on first use and raising the start id each time. A fresh unpaid
 * account is registered before each test, and Portal.pay gives it days. VpnState's static fields
 * carry the tunnel's phase, label and start time, which the screen and the asserts read.
 */
package ru.galrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The power button's jobs, through MainActivity and the service as Android joins them. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest extends PortalCase {
    private static final String ID = "0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f";
    /**
     * One controller per test, so later intents reach the same service instance, as with a running
     * service on a device.
     */
    private ServiceController<GalreraVpnService> service;
    /**
     * The start id passed on each delivery, counting 1, 2 and so on.
     */
    private int starts;

    @Before
    public void account() throws Exception {
        new Api(app).register("vpn@example.com", "password1", "");
    }

    /** Android hands the service the intent the app started it with. */
    private Intent deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("the app started no service", intent);
        if (service == null) service = Robolectric.buildService(GalreraVpnService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++starts);
        return intent;
    }

    @Test
    public void powerConnectsAfterPermissionAndDisconnects() throws Exception {
        portal.pay("vpn@example.com", 30);
        Activity activity = Screen.home();
        View root = Screen.root(activity);
        // The first press shows the connecting text. Refusing permission then shows the
        // explanation, and no service is started.
        Screen.power(activity);
        assertTrue(Screen.shows(root, "Прокладываю"));
        Screen.permit(activity, false);
        assertTrue(Screen.shows(root, "Без разрешения Android не даст включить защиту"));
        assertNull(shadowOf(app).getNextStartedService());

        Screen.power(activity);
        Screen.permit(activity, true);
        Intent started = deliver();
        // The link extra is the nl-ams key the store cached while the home screen loaded.
        assertEquals(store.link("nl-ams"), started.getStringExtra("link"));
        Screen.waitFor(Screen.showing(root, "На связи."));
        // The status line ends with a latency in ms. Portal's keys point at its own host and port,
        // so the node check reaches its server.
        assertTrue(Screen.find(root, "Подключено · Нидерланды · ").getText().toString().endsWith(" мс"));
        // Moving the start 3000 ms back and running the looper for one second lets the ticker show
        // 00:00:03.
        VpnState.since -= 3000; // three seconds of the session pass; the ticker shows them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:03", Screen.find(root, "00:00:0").getText().toString());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // A second press sends the service a stop intent, and the state returns to OFF.
        Screen.power(activity);
        deliver();
        Screen.waitFor(Screen.showing(root, "Нажми —"));
        assertEquals(VpnState.Phase.OFF, VpnState.phase);
    }

    @Test
    public void offlineTakesTheCachedKeyAndAnUnreachableNodeIsAnError() throws Exception {
        portal.pay("vpn@example.com", 30);
        Activity activity = Screen.home();
        // Api.link fetches and caches the key. Once the portal closes, power uses that cached key,
        // and the connection to localhost fails, which is reported as an error.
        String cached = new Api(app).link("nl-ams");
        portal.close();
        Screen.power(activity);
        Screen.permit(activity, true);
        assertEquals(cached, deliver().getStringExtra("link"));
        View root = Screen.root(activity);
        Screen.waitFor(Screen.showing(root, "Не вышло.\nПопробуем ещё?"));
        assertTrue(Screen.shows(root, "Сервер localhost не отвечает"));
    }

    @Test
    public void portalRefusalsComeBackAsToasts() throws Exception {
        // The account is unpaid, so Portal's link answers 403 with the days-ended message. After
        // paying, fi-hel is not ready, so the answer is 503.
        Activity activity = Screen.home();
        View root = Screen.root(activity);
        Screen.power(activity);
        Screen.waitFor(Screen.showing(root, "Оплаченные дни закончились"));

        portal.pay("vpn@example.com", 30);
        store.setRegion("fi-hel");
        Screen.power(activity);
        Screen.waitFor(Screen.showing(root, "Регион сейчас не в сети"));
    }

    @Test
    public void anotherRegionWhileConnectedReconnectsThere() throws Exception {
        portal.pay("vpn@example.com", 30);
        Activity activity = Screen.home();
        View root = Screen.root(activity);
        Screen.power(activity);
        Screen.permit(activity, true);
        deliver();
        Screen.waitFor(Screen.showing(root, "На связи."));
        // Reads the private tun field to keep the first descriptor. Choosing another region while
        // connected asks permission again and restarts with the de-fra key, and the first
        // descriptor must then be invalid.
        java.lang.reflect.Field tun = GalreraVpnService.class.getDeclaredField("tun");
        tun.setAccessible(true);
        ParcelFileDescriptor first = (ParcelFileDescriptor) tun.get(service.get());

        Screen.click(root, "Регионы");
        Screen.click(root, "Германия");
        Screen.permit(activity, true);
        assertTrue(deliver().getStringExtra("link").endsWith("#de-fra"));
        Screen.waitFor(Screen.showing(root, "Подключено · Германия"));
        assertEquals("de-fra", store.region());
        assertFalse("the replaced tunnel stays open", first.getFileDescriptor().valid());
    }

    @Test
    public void noRegionYetAsksToChooseOne() throws Exception {
        // The portal closes before the activity starts, so no region list loads. Power then asks
        // for a region instead of connecting.
        portal.close(); // the region list never came
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.power(activity);
        View root = Screen.root(activity);
        assertTrue(Screen.shows(root, "Сначала выбери регион"));
        assertTrue(Screen.shows(root, "Выбери регион."));
    }

    @Test
    public void alwaysOnStartBringsBackTheLastTunnelOrStops() throws Exception {
        // A start with the VpnService interface action and no remembered tunnel makes the service
        // stop itself. With a last link pointing at a local listening socket, it connects, and the
        // phase becomes ON with the stored label.
        Intent system = new Intent(VpnService.SERVICE_INTERFACE);
        ServiceController<GalreraVpnService> none =
                Robolectric.buildService(GalreraVpnService.class, system).create().startCommand(0, 1);
        assertTrue(shadowOf(none.get()).isStoppedBySelf());

        try (ServerSocket node = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            store.setLast("vless://" + ID + "@localhost:" + node.getLocalPort() + "#nl-ams", "Нидерланды");
            Robolectric.buildService(GalreraVpnService.class, system).create().startCommand(0, 1);
            Screen.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return VpnState.phase == VpnState.Phase.ON;
                }
            });
            assertEquals("Нидерланды", VpnState.label);
        }
    }
}
