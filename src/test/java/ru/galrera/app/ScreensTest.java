/*
 * Checks key mode, the regions list, the friends tab and the profile links through MainActivity
 * against PortalCase's local Portal. In key mode a vless key pasted from the clipboard is used
 * without an account. Clipboard text is set and read through the system ClipboardManager. Screens
 * that need account data either register through Api and wait on Screen.home, or pay through
 * Portal and wait for the days banner. Started activities and services are read back from
 * Robolectric's shadows.
 */
package ru.galrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Key mode, regions, friends and profile, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends PortalCase {
    /**
     * The fragment names region nl-ams, which the app shows as Нидерланды in key mode.
     */
    private static final String KEY = "vless://0b7f6c2e-1d3a-4c5b-9e8f-7a6b5c4d3e2f@node.example:443#nl-ams";
    private Activity signedIn() throws Exception {
        // Registers kim, then waits in Screen.home until the regions list has loaded and shows
        // Нидерланды.
        new Api(app).register("kim@example.com", "password1", "");
        return Screen.home();
    }

    private static void clip(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("key", text));
    }

    private static String clipped() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads item 0 of the primary clip, so it needs something to have been copied first.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The first EditText in the latest dialog's window.
     */
    private static EditText dialogField() {
        for (View v : Screen.all(Screen.dialog().getWindow().getDecorView())) {
            if (v instanceof EditText) return (EditText) v;
        }
        throw new AssertionError("no field");
    }

    @Test
    public void keyFromTheClipboardOpensKeyModeAndPowerUsesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        clip("vless://broken");
        Screen.click(root, "Подключиться по ключу из кабинета");
        assertEquals("vless://broken", dialogField().getText().toString());
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.shows(root, "Это не похоже на ключ СКВОЗЬ"));

        clip(KEY);
        Screen.click(root, "Подключиться по ключу из кабинета");
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        // Fetches the root again, then checks the key-mode shell: it has the profile tab but no
        // friends tab.
        root = Screen.root(activity);
        assertTrue(Screen.shows(root, "Мой СКВОЗЬ"));
        assertFalse(Screen.shows(root, "Друзья"));
        assertTrue(Screen.shows(root, "Нидерланды"));
        Screen.click(root, "Регионы");
        // The region label is the key's fragment in upper case, marked as a key from the account
        // cabinet.
        assertTrue(Screen.shows(root, "NL-AMS · ключ из кабинета"));

        Screen.click(root, "Маршрут");
        // In key mode the power button, after permission, starts the service with the manual key
        // itself as the link extra.
        Screen.power(activity);
        Screen.permit(activity, true);
        assertEquals(KEY, shadowOf(app).getNextStartedService().getStringExtra("link"));
    }

    @Test
    public void keyModeLeavesBySignInOrByDeletingTheKey() {
        store.setManualLink(KEY);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(Screen.root(activity), "Мой СКВОЗЬ");
        Screen.click(Screen.root(activity), "Войти в аккаунт");
        assertTrue(Screen.shows(Screen.root(activity), "ВОЙТИ"));
        assertEquals("", store.manualLink());

        store.setManualLink(KEY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(Screen.root(activity), "Мой СКВОЗЬ");
        Screen.click(Screen.root(activity), "Удалить ключ с телефона");
        assertEquals(KEY, store.manualLink());
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.shows(Screen.root(activity), "ВОЙТИ"));
        assertEquals("", store.manualLink());
    }

    @Test
    public void regionsListAndChoosingOne() throws Exception {
        View root = Screen.root(signedIn());
        Screen.click(root, "Регионы");
        // The statuses come from Portal's REGIONS ready flags: nl-ams is ready and fi-hel is not.
        assertTrue(Screen.shows(root, "NL-AMS · онлайн"));
        assertTrue(Screen.shows(root, "FI-HEL · не в сети"));
        // Choosing Германия stores its id, de-fra, as the region.
        Screen.click(root, "Германия");
        assertTrue(Screen.shows(root, "Регион: Германия"));
        assertTrue(Screen.shows(root, "DE-FRA"));
        assertEquals("de-fra", store.region());
    }

    @Test
    public void friendsShowTheCountsAndShareAndCopyTheLink() throws Exception {
        Api api = new Api(app);
        // pal registers, and kin registers with pal's invite code. kin's first payment raises
        // pal's paid count and adds Portal's 7 bonus days, so pal sees 7 days left and the counts
        // 1, 1 and 7.
        api.register("pal@example.com", "password1", "");
        String link = api.me().getJSONObject("referral").getString("link");
        api.register("kin@example.com", "password1", link.replaceFirst(".*/", ""));
        portal.pay("kin@example.com", 30);
        // Registering kin left kin signed in, so the store is cleared before pal logs in.
        store.signOut();
        api.login("pal@example.com", "password1");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        Screen.waitFor(Screen.showing(root, "Осталось 7 дней"));
        Screen.click(root, "Друзья");
        // The shown link has its http or https scheme stripped.
        assertTrue(Screen.shows(root, link.replaceFirst("^https?://", "")));
        String[] labels = {"ПРИШЛИ", "ОПЛАТИЛИ", "ДНЕЙ"};
        String[] counts = {"1", "1", "7"};
        for (int i = 0; i < labels.length; i++) {
            // Each count is the first child of the cell that holds its label.
            View cell = (View) Screen.find(root, labels[i]).getParent();
            assertEquals(counts[i], ((android.widget.TextView) ((android.view.ViewGroup) cell).getChildAt(0)).getText());
        }

        // Sharing opens a chooser wrapping a send intent whose text ends with the full link.
        Screen.click(root, "ПОДЕЛИТЬСЯ");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        Screen.click(root, "Скопировать");
        assertEquals(link, clipped());
        assertTrue(Screen.shows(root, "Ссылка скопирована"));
    }

    @Test
    public void friendsButtonsWaitForTheLink() {
        // A token is present but the portal is closed, so me never arrives and there is no
        // referral link. The share and copy buttons then start no activity and show no copy
        // message.
        store.setToken("signed-in-before");
        portal.close(); // offline: me never came
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.click(Screen.root(activity), "Друзья");
        assertTrue(Screen.shows(Screen.root(activity), "Загружаю…"));
        Screen.click(Screen.root(activity), "ПОДЕЛИТЬСЯ");
        Screen.click(Screen.root(activity), "Скопировать");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Screen.shows(Screen.root(activity), "Ссылка скопирована"));
    }

    @Test
    public void profileOpensPaySettingsSupportAndCabinetAndBackGoesHome() throws Exception {
        new Api(app).register("kim@example.com", "password1", "");
        portal.pay("kim@example.com", 5);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        Screen.waitFor(Screen.showing(root, "Осталось 5 дней"));
        Screen.click(root, "Мой СКВОЗЬ");
        assertTrue(Screen.shows(root, "kim@example.com"));
        assertTrue(Screen.shows(root, "дней осталось"));

        // The items and their destinations are paired by index. Item 1 is checked by intent action
        // (VPN settings), the others by data URI. The account pages derive from Portal's base
        // address.
        String[] items = {"Продлить подписку", "Постоянная защита", "Поддержка в Telegram", "Кабинет на сайте"};
        String[] opens = {portal.base() + "/account/#plans", Settings.ACTION_VPN_SETTINGS,
                "https://t.me/helpdesk_example", portal.base() + "/account/"};
        for (int i = 0; i < items.length; i++) {
            Screen.click(root, items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(opens[i], i == 1 ? started.getAction() : started.getDataString());
        }

        // Back from the profile returns to the home route screen, whose prompt starts with "Нажми
        // —".
        activity.onBackPressed();
        assertTrue(Screen.shows(root, "Нажми —"));
    }
}
