/*
 * Drives MainActivity's sign-in, registration, e-mail confirmation, session refresh and sign-out
 * screens under Robolectric, against the local Portal server that PortalCase starts before each
 * test. Screen finds the fields and buttons by their text. Account state is set up and checked
 * directly through Api and Store, while Portal's pay and mailedCode supply paid days and the
 * mailed code. Clicks that reach the network are followed by Screen.waitFor, because the app
 * answers on background threads. Form checks that stay on the device are asserted right after the
 * click.
 */
package ru.galrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account jobs, through MainActivity against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PortalCase {
    /** An account made through the app's own client; it stays signed in. */
    private void account(String email) throws Exception {
        // The empty third argument is the friend's code. Portal's register looks for an inviter
        // only when that code is non-empty.
        new Api(app).register(email, "password1", "");
    }

    @Test
    public void signInChecksTheFormThenOpensTheShell() throws Exception {
        // With no site address stored, the form shows the address field. Clicking ВОЙТИ with every
        // field blank stops at the address check.
        store.setApiBase("");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        assertTrue(Screen.shows(root, "Войди\nв СКВОЗЬ."));
        Screen.click(root, "ВОЙТИ");
        assertTrue(Screen.shows(root, "Укажи адрес сайта СКВОЗЬ"));

        Screen.type(root, "АДРЕС САЙТА", portal.base());
        // "ann" has no '@', so the e-mail check rejects it before any request is sent.
        Screen.type(root, "ПОЧТА", "ann");
        Screen.type(root, "ПАРОЛЬ", "password1");
        Screen.click(root, "ВОЙТИ");
        assertTrue(Screen.shows(root, "Проверь почту"));
        Screen.type(root, "ПОЧТА", "ann@example.com");
        // Seven characters miss the 8-character minimum. The empty apiBase on the next assert
        // shows that these local checks never store the typed address.
        Screen.type(root, "ПАРОЛЬ", "1234567");
        Screen.click(root, "ВОЙТИ");
        assertTrue(Screen.shows(root, "Пароль — не короче 8 символов"));
        assertEquals("", store.apiBase());

        // The account must exist on the portal first. It is made through Api with the base set,
        // then the session is dropped and the base cleared, so the form asks for the address
        // again.
        store.setApiBase(portal.base());
        account("ann@example.com");
        store.signOut();
        store.setApiBase("");
        // A path under the base no longer starts with /api/, so Portal's server has no context for
        // it. The app then gets a 404 without the JSON error body.
        Screen.type(root, "АДРЕС САЙТА", portal.base() + "/wrong");
        Screen.type(root, "ПОЧТА", "ann@example.com");
        Screen.type(root, "ПАРОЛЬ", "password2");
        Screen.click(root, "ВОЙТИ");
        Screen.waitFor(Screen.showing(root, "Сервер ответил непонятно (404)"));
        // The address is now right but the password is not, so Portal's login answers 401 with its
        // wrong-credentials message.
        Screen.type(root, "АДРЕС САЙТА", portal.base());
        Screen.click(root, "ВОЙТИ");
        Screen.waitFor(Screen.showing(root, "Неверная почта или пароль"));

        Screen.type(root, "ПАРОЛЬ", "password1");
        Screen.click(root, "ВОЙТИ");
        // A successful sign-in replaces the form with the shell, whose tabs include Друзья and
        // Маршрут.
        Screen.waitFor(Screen.showing(root, "Друзья"));
        assertTrue(Screen.shows(root, "Маршрут"));
        assertTrue(store.signedIn());
    }

    @Test
    public void registerNeedsBothBoxesAndAsksForTheCode() throws Exception {
        account("friend@example.com");
        String invite = new Api(app).me().getJSONObject("referral").getString("link").replaceFirst(".*/", "");
        store.signOut();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        Screen.click(root, "Регистрация");
        Screen.type(root, "ПОЧТА", "bob@example.com");
        Screen.type(root, "ПАРОЛЬ", "password1");
        Screen.type(root, "КОД ДРУГА", invite);
        Screen.click(root, "СОЗДАТЬ АККАУНТ");
        // Neither checkbox is ticked, so the form refuses locally.
        assertTrue(Screen.shows(root, "Отметь обе галочки"));

        // Ticks every CheckBox in the view tree, whatever its label.
        for (View v : Screen.all(root)) if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
        Screen.click(root, "СОЗДАТЬ АККАУНТ");
        Screen.waitFor(Screen.showing(root, "Маршрут"));
        // Portal's register answers verify:true for a new account, and the app follows with a
        // dialog titled for the mailed code.
        assertEquals("Код из письма", org.robolectric.Shadows.shadowOf(Screen.dialog()).getTitle());

        // Signing in as the inviter lets me() read its invited counter, which Portal raised when
        // bob's ref matched friend's invite.
        new Api(app).login("friend@example.com", "password1");
        assertEquals(1, new Api(app).me().getJSONObject("referral").getInt("invited"));
    }

    @Test
    public void confirmEmailWithTheCodeAfterAWrongOneAndAResend() throws Exception {
        account("cat@example.com");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        // A new account's email_verified is false, so the shell shows the confirmation prompt.
        Screen.waitFor(Screen.showing(root, "Подтверди почту"));

        Screen.click(root, "Подтверди почту");
        // The null label makes Screen.type fill the first EditText in the dialog's window. Portal
        // compares the typed text with the stored code and answers 400 when they differ.
        Screen.type(Screen.dialog().getWindow().getDecorView(), null, "00000000");
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        Screen.waitFor(Screen.showing(root, "Код не подходит"));

        // Remembers the code mailed at registration. The neutral button asks for a resend, and
        // Portal's mail draws a fresh random code.
        String first = portal.mailedCode("cat@example.com");
        Screen.click(root, "Подтверди почту");
        Screen.press(AlertDialog.BUTTON_NEUTRAL);
        Screen.waitFor(Screen.showing(root, "Отправили новый код"));
        assertNotEquals(first, portal.mailedCode("cat@example.com"));

        Screen.click(root, "Подтверди почту");
        Screen.type(Screen.dialog().getWindow().getDecorView(), null, portal.mailedCode("cat@example.com"));
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        Screen.waitFor(Screen.showing(root, "Почта подтверждена"));
        // The prompt's disappearance gets its own wait, re-reading the activity's root on every
        // poll.
        Screen.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Screen.shows(Screen.root(activity), "Подтверди почту");
            }
        });
    }

    @Test
    public void resumeRefreshesTheDaysAndAnExpiredSessionSignsOut() throws Exception {
        account("dan@example.com");
        // paidUntil becomes now + 30 × 86400 s, which the shell shows as 30 days once me arrives.
        portal.pay("dan@example.com", 30);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = Screen.root(controller.get());
        Screen.waitFor(Screen.showing(root, "Осталось 30 дней"));
        // Tapping the banner opens the profile, where the same count appears with its own caption.
        Screen.click(root, "Осталось 30 дней");
        assertTrue(Screen.shows(root, "дней осталось"));
        assertTrue(Screen.shows(root, "30"));

        // Sets a remembered last tunnel and a token Portal never issued. On resume the refresh
        // gets 401 with the session-ended message, and the asserts show that sign-out clears both
        // the token and the last link.
        store.setLast("vless://last", "Нидерланды");
        store.setToken("forgotten-by-the-portal");
        controller.pause().resume();
        Screen.waitFor(Screen.showing(root, "Сессия закончилась. Войди ещё раз"));
        assertTrue(Screen.shows(root, "ВОЙТИ"));
        assertFalse(store.signedIn());
        assertEquals("", store.lastLink());
    }

    @Test
    public void signOutFromTheProfileAfterConfirmation() throws Exception {
        account("eve@example.com");
        // Keeps the token so that after sign-out the test can prove the portal dropped the session
        // too.
        String token = store.token();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        Screen.click(root, "Мой СКВОЗЬ");
        Screen.click(root, "Выйти из аккаунта");
        // The positive button of the sign-out confirmation dialog.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        Screen.waitFor(Screen.showing(root, "ВОЙТИ"));
        assertFalse(store.signedIn());

        // The token is put back only locally. Portal's logout removed it from its session map, so
        // me() fails with status 401 in Api.Error.
        store.setToken(token);
        try {
            new Api(app).me();
            throw new AssertionError("the portal still knows the session");
        } catch (Api.Error e) {
            assertEquals(401, e.status);
        }
    }

    @Test
    public void serverAddressChangesOnTheSignInScreen() {
        // With a base already stored, the address field is hidden. A server line showing host:port
        // takes its place.
        store.setApiBase("http://localhost:8080");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = Screen.root(activity);
        assertFalse(Screen.shows(root, "АДРЕС САЙТА"));
        Screen.click(root, "Сервер: localhost:8080 · изменить");
        Screen.type(Screen.dialog().getWindow().getDecorView(), null, "portal.example/");
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screen.shows(Screen.root(activity), "Сервер: portal.example · изменить"));
        assertEquals("https://portal.example", store.apiBase());
    }
}
