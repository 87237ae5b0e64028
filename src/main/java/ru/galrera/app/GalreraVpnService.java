/*
 * Runs the VPN as a started, foreground service: connect() and stop() send it intents, and
 * onStartCommand either shuts down at once or queues a connect attempt on a single worker thread.
 * bringUp parses the key, times a TCP connect to its node, establishes the TUN device and starts a
 * TunnelCore on it; it swaps these in, saves them as the last tunnel and reports ON through
 * VpnState only if no later connect or stop has bumped the attempt counter. A start without a
 * known action reuses the stored last link. tun and core are replaced or closed only while the
 * service's lock is held.
 */
package ru.galrera.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.galrera.stubs.TunnelCore;

/** The tunnel: checks the node, takes Android's TUN device and hands it to the core. */
public class GalreraVpnService extends VpnService {
    private static final String ACTION_CONNECT = "ru.galrera.app.CONNECT";
    private static final String ACTION_STOP = "ru.galrera.app.STOP";
    private static final String CHANNEL = "tunnel";
    private static final int NOTIFICATION = 1;

    /**
     * One thread, so queued attempts run strictly one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Bumped by every connect and stop: a slower attempt that finds it changed gives up. */
    private volatile int attempt;
    /**
     * The device and core of the attempt that last reached ON; null when no tunnel is up.
     */
    private ParcelFileDescriptor tun;
    private TunnelCore core;

    static void connect(Context ctx, String link, String label) {
        ctx.startService(new Intent(ctx, GalreraVpnService.class).setAction(ACTION_CONNECT)
                .putExtra("link", link).putExtra("label", label));
    }

    static void stop(Context ctx) {
        ctx.startService(new Intent(ctx, GalreraVpnService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            shutDown();
            return START_NOT_STICKY;
        }
        String link;
        String label;
        if (intent != null && ACTION_CONNECT.equals(intent.getAction())) {
            link = intent.getStringExtra("link");
            label = intent.getStringExtra("label");
        } else {
            // запуск системой (постоянная защита): последний туннель
            Store store = Store.get(this);
            link = store.lastLink();
            label = store.lastLabel();
            // Nothing is stored after Store.signOut cleared the last tunnel, so the service stops
            // instead of connecting.
            if (link.isEmpty()) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // The number taken here identifies this attempt; any later connect or stop raises attempt,
        // which makes this one stale.
        final int mine = ++attempt;
        // The notification goes up on the calling thread before any network work starts on the
        // worker.
        foreground("Подключаюсь · " + label);
        VpnState.set(VpnState.Phase.CONNECTING, label);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                bringUp(mine, link, label);
            }
        });
        // START_STICKY lets the system restart the service after it is killed; that restart brings
        // a null intent, which takes the stored-link branch above.
        return START_STICKY;
    }

    private void bringUp(int mine, String link, String label) {
        Vless key = Vless.parse(link);
        if (key == null) {
            fail(mine, "Ключ не подходит. Скопируй его в кабинете заново");
            return;
        }
        int ping;
        try (SocketChannel probe = SocketChannel.open()) {
            // protect() keeps the probe socket out of the VPN, so the test reaches the node
            // directly even while an older tunnel routes all traffic.
            protect(probe.socket());
            long start = System.nanoTime();
            probe.socket().connect(new InetSocketAddress(key.host, key.port), 5000);
            // Nanoseconds to milliseconds, at least 1: a 0.4 ms connect gives 0, which is raised
            // to 1.
            ping = (int) Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (IOException e) {
            fail(mine, "Сервер " + key.host + " не отвечает. Попробуй другой регион");
            return;
        }
        // The device routes all IPv4 traffic (prefix 0) through one /32 address and sends DNS to a
        // single fixed server.
        ParcelFileDescriptor device = new Builder()
                .setSession("СКВОЗЬ · " + label)
                .setMtu(1500)
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .establish();
        // establish() returns null when the app is not prepared for VPN, for example after the
        // user withdrew the permission.
        if (device == null) {
            fail(mine, "Android не дал создать туннель. Разреши СКВОЗЬ подключение VPN");
            return;
        }
        // The core starts outside the lock, so a slow start does not block stop or fail.
        TunnelCore next = new TunnelCore();
        next.start(device.getFd(), link);
        synchronized (this) {
            // A newer connect or stop happened meanwhile: this attempt discards its own core and
            // device and leaves the current tunnel untouched.
            if (mine != attempt) {
                next.stop();
                close(device);
                return;
            }
            // The previous tunnel is closed only now, after the new device exists.
            closeTunnel();
            tun = device;
            core = next;
            Store.get(this).setLast(link, label);
            foreground("На связи · " + label);
            VpnState.set(VpnState.Phase.ON, label);
            VpnState.setPing(ping);
        }
    }

    private synchronized void fail(int mine, String text) {
        // A stale attempt fails silently, so it cannot tear down a newer tunnel or overwrite its
        // state.
        if (mine != attempt) return;
        closeTunnel();
        VpnState.set(VpnState.Phase.ERROR, text);
        stopForeground(true);
        stopSelf();
    }

    private synchronized void shutDown() {
        // Raising the counter makes any attempt still running on the worker discard its result.
        attempt++;
        closeTunnel();
        VpnState.set(VpnState.Phase.OFF, "");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Every caller holds the service's lock.
     */
    private void closeTunnel() {
        if (core != null) core.stop();
        core = null;
        close(tun);
        tun = null;
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            if (fd != null) fd.close();
        } catch (IOException ignored) {
            // уже закрыт
        }
    }

    @Override
    public void onRevoke() {
        shutDown();
    }

    @Override
    public void onDestroy() {
        // Only ON or CONNECTING is shut down, so an ERROR text left by fail() is not replaced by
        // OFF.
        if (VpnState.phase == VpnState.Phase.ON || VpnState.phase == VpnState.Phase.CONNECTING) shutDown();
        // Interrupts an attempt still on the worker thread.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void foreground(String text) {
        Notification.Builder note;
        // Notification channels exist from API 26; creating one with an existing id leaves it as
        // it is.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Защита",
                    NotificationManager.IMPORTANCE_LOW));
            note = new Notification.Builder(this, CHANNEL);
        } else {
            note = new Notification.Builder(this);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Each call reuses the same id, so the one ongoing notification just changes its text
        // between connecting and connected.
        startForeground(NOTIFICATION, note.setSmallIcon(R.drawable.ic_power)
                .setContentTitle("СКВОЗЬ")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build());
    }
}
