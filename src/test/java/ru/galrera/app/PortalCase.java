package ru.galrera.app;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import ru.galrera.stubs.Portal;

/** A test against the portal stand-in, whose address the app has as its site. */
abstract class PortalCase {
    Portal portal;
    Application app;
    Store store;

    @Before
    public void up() throws Exception {
        Screen.reset();
        // Port 0 lets the system pick a free port, so each test gets its own server with no
        // accounts.
        portal = new Portal(0);
        app = RuntimeEnvironment.getApplication();
        store = Store.get(app);
        store.setApiBase(portal.base());
    }

    @After
    public void down() {
        // Stops the server so its port and threads don't outlive the test.
        portal.close();
    }
}
