package ru.galrera.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide tunnel state + its listeners. */
final class VpnState {
    enum Phase { OFF, CONNECTING, ON, ERROR }

    interface Listener { void onVpnState(); }

    static volatile Phase phase = Phase.OFF;
    /** Progress text passed with non-error updates. */
    static volatile String label = "";
    /** The failure text, kept apart from label. */
    static volatile String error = "";
    /** Round-trip ms while ON; -1 = unknown. */
    static volatile int ping = -1;
    /** currentTimeMillis at the moment the tunnel last reached ON. */
    static volatile long since = 0;
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private VpnState() {}

    static void set(Phase p, String text) {
        // since is stamped only on entering ON, so repeated ON updates keep the original start
        // time.
        if (p == Phase.ON && phase != Phase.ON) since = System.currentTimeMillis();
        if (p != Phase.ON) ping = -1;
        phase = p;
        // A null text on a non-error update keeps the previous label.
        if (p == Phase.ERROR) error = text;
        else if (text != null) label = text;
        notifyListeners();
    }

    static void setPing(int ms) {
        ping = ms;
        notifyListeners();
    }

    /**
     * addIfAbsent stops a double registration from firing twice.
     */
    static void listen(Listener l) { listeners.addIfAbsent(l); }

    static void unlisten(Listener l) { listeners.remove(l); }

    private static void notifyListeners() {
        // Listeners always run on the main thread. They read the fields at run time, so they may
        // see values newer than this update.
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) l.onVpnState();
            }
        });
    }
}
