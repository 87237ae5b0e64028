package ru.galrera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInFormTest {

    @Test
    public void startsOnSignInAndRefusesShortPasswordWithoutPortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(Screen.shows(root, "Войди\nв СКВОЗЬ."));

        // the site points nowhere reachable: the form must answer before any call
        Screen.type(root, "АДРЕС САЙТА", "http://localhost:1");
        Screen.type(root, "ПОЧТА", "me@example.com");
        Screen.type(root, "ПАРОЛЬ", "1234567");
        Screen.click(root, "ВОЙТИ");
        assertEquals("Пароль — не короче 8 символов", Screen.find(root, "Пароль —").getText().toString());
    }
}
