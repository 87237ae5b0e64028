/*
 * Builds the app's entire interface in code. It shows one of three things: a login form, or a
 * tabbed shell for a signed-in account, or the same shell for a pasted connection key. render()
 * chooses between them from what the store reports. Slow work goes through bg(), which runs each
 * Job on one worker thread and hands the result back on the main thread through Done. Connecting
 * follows this path: toggle, then connect, which fetches a link in the background, then launch,
 * which asks Android for VPN permission, then GalreraVpnService.connect. The service's progress
 * comes back through the VpnState listener and a one-second ticker. Every rebuild of a screen
 * nulls the saved view references, and each callback checks them before touching views.
 */
package ru.galrera.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a VpnState listener only between onResume and onPause, so onVpnState is only
 * called while the activity is in the foreground.
 */
public class MainActivity extends Activity implements VpnState.Listener {

    /**
     * Request code for the VPN consent screen; onActivityResult ignores every other code.
     */
    private static final int REQUEST_VPN = 7;
    /**
     * Tab ids are used three ways: as the value of the tab field, as the tag on each tab bar item,
     * and as the key showTab uses to pick the screen and the highlighted item.
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_REGIONS = "regions";
    private static final String TAB_FRIENDS = "friends";
    private static final String TAB_PROFILE = "profile";

    /**
     * Maps a two-letter prefix to a display name. regionName falls back to it when the cached
     * region list has no name for an id.
     */
    private static final Map<String, String> COUNTRIES = new HashMap<>();

    static {
        // Flat list of alternating key and display name, read two at a time. An odd length would
        // make the loop read past the end during class initialisation. Both gb and uk map to the
        // same name.
        String[] names = {
                "pl", "Польша", "de", "Германия", "nl", "Нидерланды",
                "fi", "Финляндия", "se", "Швеция", "ee", "Эстония",
                "lv", "Латвия", "lt", "Литва", "fr", "Франция",
                "gb", "Великобритания", "uk", "Великобритания", "us", "США",
                "tr", "Турция", "kz", "Казахстан", "am", "Армения",
                "ge", "Грузия", "ch", "Швейцария", "at", "Австрия",
                "cz", "Чехия", "es", "Испания", "it", "Италия",
                "jp", "Япония", "sg", "Сингапур", "ae", "ОАЭ",
                "ca", "Канада", "no", "Норвегия", "rs", "Сербия",
                "md", "Молдова", "ro", "Румыния", "bg", "Болгария",
                "hu", "Венгрия",
        };
        for (int i = 0; i < names.length; i += 2) {
            COUNTRIES.put(names[i], names[i + 1]);
        }
    }

    /**
     * Both are created in onCreate, and every later method assumes they are set.
     */
    private Store store;
    private Api api;
    /**
     * Root view of the activity. render replaces all of its children, then re-adds the toast last
     * so it draws on top of either screen.
     */
    private FrameLayout overlay;

    /**
     * Kept across render calls, so rebuilding the shell (for example after refreshAccount) returns
     * to the tab the user was on.
     */
    private String tab = TAB_HOME;
    private LinearLayout shell;
    private FrameLayout content;
    private LinearLayout tabBar;
    private View statusDot;
    private TextView toast;
    /**
     * A single thread runs jobs one at a time in submission order. A logout job and a profile
     * refresh therefore never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only segment() changes this. It decides whether loginScreen draws the sign-in form or the
     * registration form.
     */
    private boolean registerMode;

    /**
     * True while connect waits for a link from the server. During that time the home screen shows
     * the connecting state, and toggle ignores taps.
     */
    private boolean preparing;

    /**
     * A signed-in account takes priority: a saved manual link counts only when there is no
     * account, so keyMode and accountMode are never both true.
     */
    private boolean keyMode() {
        return !store.signedIn() && !store.manualLink().isEmpty();
    }

    private boolean accountMode() {
        return store.signedIn();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Called before any other Ui helper is used below.
        Ui.init(this);
        store = Store.get(this);
        api = new Api(this);

        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Ui.PAPER);
        setContentView(overlay);

        // The toast is created once and survives every render, because render re-attaches it. It
        // stays GONE until say() shows it.
        toast = Ui.text(this, "", Ui.bodySemi, 14f, Ui.DARK_TEXT);
        toast.setBackground(Ui.rounded(0xFFDDE5CF, 0, 8));
        toast.setPadding(Ui.dp(18), Ui.dp(14), Ui.dp(18), Ui.dp(14));
        toast.setLineSpacing(0, 1.3f);

        toast.setVisibility(View.GONE);

        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts again and the ticker restarts. onVpnState is then called straight away,
        // because the VPN state may have changed while the activity was paused and no callback
        // arrived.
        VpnState.listen(this);
        main.post(ticker);
        if (power != null) power.invalidate();
        onVpnState();
        // Reloads the profile on every return to the foreground, but only when signed in.
        refreshAccount();
    }

    @Override
    protected void onPause() {
        // The ticker reposts itself every second. Without this removal it would keep running while
        // the activity is in the background.
        VpnState.unlisten(this);
        main.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than home returns to home. On the login screen the shell is
        // null, so back falls through and closes the activity.
        if (shell != null && !TAB_HOME.equals(tab)) {
            showTab(TAB_HOME);
            return;
        }
        super.onBackPressed();
    }

    private void render() {
        // shell and power are cleared first, so nothing keeps pointing at views from the old tree.
        // buildShell sets them again; the login screen leaves them null.
        overlay.removeAllViews();
        shell = null;
        power = null;
        if (accountMode() || keyMode()) {
            buildShell();
        } else {
            overlay.addView(loginScreen());
        }

        // The toast sits at the bottom, 96dp up, which clears the tab bar.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(Ui.dp(18), 0, Ui.dp(18), Ui.dp(96));
        overlay.addView(toast, lp);
    }

    /**
     * Work for the worker thread. Whatever it returns becomes the value passed to Done.
     */
    interface Job {
        Object run() throws Exception;
    }

    /**
     * Runs on the main thread. On success error is null and value is the job's result, which can
     * itself be null. On failure value is null.
     */
    interface Done {
        void done(Object value, Exception error);
    }

    /**
     * Every Exception the job throws is caught and passed to done instead of being lost on the
     * worker thread. The result is posted back to the main looper and dropped if the activity is
     * finishing or destroyed. In that case the job has still run: a login can complete even though
     * its screen never updates.
     */
    private void bg(final Job job, final Done done) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Object value = null;
                Exception error = null;
                try {
                    value = job.run();
                } catch (Exception e) {
                    error = e;
                }
                final Object finalValue = value;
                final Exception finalError = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        done.done(finalValue, finalError);
                    }
                });
            }
        });
    }

    /**
     * Shows the toast with a short fade and slide. Any pending hide is cancelled, so the newest
     * message gets the full time. Time on screen is the larger of 3.5 s and 70 ms per character. A
     * 40-character message gives 2800 ms and so stays 3500 ms; a 100-character message stays 7000
     * ms.
     */
    private void say(String text) {
        toast.setText(text);
        toast.setVisibility(View.VISIBLE);
        toast.setAlpha(0f);
        toast.setTranslationY(Ui.dp(10));
        toast.animate().alpha(1f).translationY(0).setDuration(180).start();
        main.removeCallbacks(hideToast);
        main.postDelayed(hideToast, Math.max(3500L, text.length() * 70L));
    }

    /**
     * Fades the toast out, and sets it GONE only when the fade ends, so it does not vanish
     * mid-animation.
     */
    private final Runnable hideToast = new Runnable() {
        @Override
        public void run() {
            toast.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    toast.setVisibility(View.GONE);
                }
            }).start();
        }
    };

    /**
     * Starting an activity with no handler for the link throws ActivityNotFoundException, which is
     * a RuntimeException. The user gets a toast instead of a crash.
     */
    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            say("Не нашёл, чем открыть ссылку");
        }
    }

    /**
     * With no site address stored, every path goes to the support chat link. Otherwise the path is
     * appended directly, so callers pass it with a leading slash.
     */
    private String site(String path) {
        String base = store.apiBase();
        if (base.isEmpty()) return "https://t.me/helpdesk_example";
        return base + path;
    }

    private void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    }

    /**
     * Layout is header, then a content area weighted to take the remaining height, then a
     * one-pixel rule, then the tab bar. The friends tab exists only for an account. The order of
     * addTab calls sets the order of tab bar children.
     */
    private void buildShell() {
        shell = Ui.column(this);
        shell.addView(header(true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new FrameLayout(this);
        shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        tabBar = Ui.row(this);
        tabBar.setBackgroundColor(Ui.BAR);
        tabBar.setPadding(Ui.dp(8), Ui.dp(10), Ui.dp(8), Ui.dp(10));
        addTab(TAB_HOME, R.drawable.ic_power, "Маршрут");
        addTab(TAB_REGIONS, R.drawable.ic_globe, "Регионы");

        if (accountMode()) addTab(TAB_FRIENDS, R.drawable.ic_gift, "Друзья");
        addTab(TAB_PROFILE, R.drawable.ic_user, "Мой СКВОЗЬ");

        View rule = new View(this);
        rule.setBackgroundColor(0xFF282F1C);
        shell.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        shell.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay.addView(shell);
        // In key mode there is no friends tab. A saved tab of friends is reset to home so the
        // friends screen is never shown without an account.
        if (!accountMode() && TAB_FRIENDS.equals(tab)) tab = TAB_HOME;
        showTab(tab);
    }

    /**
     * The login screen passes false: it has no tabs for a profile chip to switch to.
     */
    private View header(boolean withProfile) {
        LinearLayout bar = Ui.row(this);
        bar.setPadding(Ui.dp(24), Ui.dp(18), Ui.dp(20), Ui.dp(14));
        TextView brand = Ui.text(this, "сквозь", Ui.display, 26f, Ui.INK);
        brand.setLetterSpacing(-0.05f);
        bar.addView(brand);
        TextView arrow = Ui.text(this, "↗", Ui.bodySemi, 14f, Ui.INK);
        LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        arrowLp.leftMargin = Ui.dp(4);
        arrowLp.gravity = Gravity.TOP;
        bar.addView(arrow, arrowLp);
        // A zero-width view with weight 1 pushes the profile chip to the right edge.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        if (withProfile) {
            LinearLayout person = Ui.row(this);
            person.addView(Ui.icon(this, R.drawable.ic_user, Ui.INK, 18));
            TextView word = Ui.text(this, "профиль", Ui.bodySemi, 13f, Ui.INK);
            word.setPadding(Ui.dp(6), 0, Ui.dp(4), 0);
            person.addView(word);
            person.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
            person.setBackground(Ui.pressable(
                    Ui.rounded(0, 0xFF292D20, 17),
                    0x22D7FA52));
            person.setContentDescription("Мой СКВОЗЬ");
            person.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(TAB_PROFILE);
                }
            });
            bar.addView(person);
        }
        return bar;
    }

    /**
     * Children are added as icon, label, dot, in that order. showTab reaches them by index 0, 1
     * and 2 and casts them, so the order must not change. The tag holds the tab id for matching.
     */
    private void addTab(final String id, int iconRes, String labelText) {
        LinearLayout item = Ui.column(this);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setTag(id);
        item.setPadding(0, Ui.dp(4), 0, Ui.dp(2));
        item.setBackground(Ui.pressable(null, 0x22D7FA52));
        item.addView(Ui.icon(this, iconRes, 0xFF778664, 22));
        TextView label = Ui.text(this, labelText, Ui.body, 11f, 0xFF778664);
        LinearLayout.LayoutParams labelLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = Ui.dp(6);
        item.addView(label, labelLp);
        View dot = new View(this);
        dot.setBackground(Ui.rounded(Ui.INK, 0, 2));
        LinearLayout.LayoutParams dotLp =
                new LinearLayout.LayoutParams(Ui.dp(4), Ui.dp(4));
        dotLp.topMargin = Ui.dp(5);
        item.addView(dot, dotLp);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(id);
            }
        });
        tabBar.addView(item, Ui.weight());
    }

    /**
     * Does nothing on the login screen, where shell is null. Otherwise it recolours every tab
     * item, throws away the old screen, builds the new one inside a ScrollView and fades it in.
     * Last, it calls onVpnState so the new home widgets show the current phase.
     */
    private void showTab(String target) {
        if (shell == null) return;
        tab = target;
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) tabBar.getChildAt(i);
            boolean active = target.equals(item.getTag());
            int colour = active ? 0xFFC3D6A6 : 0xFF6E7C5B;
            ((ImageView) item.getChildAt(0))
                    .setImageTintList(ColorStateList.valueOf(colour));
            ((TextView) item.getChildAt(1)).setTextColor(colour);
            item.getChildAt(2).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }

        content.removeAllViews();
        // With these null, onVpnStateHome and updateSession skip their work on other tabs.
        // homeScreen sets them again.
        homeTitle = null;
        power = null;

        View screen;
        if (TAB_REGIONS.equals(target)) screen = regionsScreen();
        else if (TAB_FRIENDS.equals(target)) screen = friendsScreen();
        else if (TAB_PROFILE.equals(target)) screen = profileScreen();
        else screen = homeScreen();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(screen);
        content.addView(scroll);

        screen.setAlpha(0.4f);
        screen.setTranslationY(Ui.dp(8));
        screen.animate().alpha(1f).translationY(0).setDuration(220).start();
        onVpnState();
    }

    private LinearLayout page() {
        LinearLayout pad = Ui.column(this);
        pad.setPadding(Ui.dp(24), Ui.dp(10), Ui.dp(24), Ui.dp(24));
        return pad;
    }

    /**
     * These references point into the home screen and are valid only while that tab is shown.
     */
    private TextView homeTitle;
    private TextView homeStatus;
    private PowerView power;
    private TextView sessionTime;
    private TextView sessionSpeed;
    /**
     * A value of -1 means no earlier traffic sample. The speed line stays blank until the second
     * tick of a session.
     */
    private long lastRx = -1;
    private long lastTx = -1;

    /**
     * The title and status start empty. The onVpnState call at the end of showTab fills them in.
     */
    private View homeScreen() {
        LinearLayout pad = page();
        pad.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView eyebrow = Ui.eyebrow(this, "твоя защита");
        eyebrow.setGravity(Gravity.CENTER);
        pad.addView(eyebrow, Ui.wide(12));

        homeTitle = Ui.heading(this, "", 32f);
        homeTitle.setGravity(Gravity.CENTER);
        pad.addView(homeTitle, Ui.wide(14));

        LinearLayout state = Ui.row(this);
        state.setGravity(Gravity.CENTER);
        statusDot = new View(this);
        state.addView(statusDot, new LinearLayout.LayoutParams(Ui.dp(6), Ui.dp(6)));
        homeStatus = Ui.text(this, "", Ui.body, 13f, Ui.MUTED);
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stateLp.leftMargin = Ui.dp(8);
        state.addView(homeStatus, stateLp);
        pad.addView(state, Ui.wide(14));

        power = new PowerView(this);
        power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        LinearLayout.LayoutParams powerLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(270));
        powerLp.topMargin = Ui.dp(4);
        pad.addView(power, powerLp);

        LinearLayout session = Ui.row(this);
        session.setPadding(0, Ui.dp(12), 0, Ui.dp(12));
        session.addView(Ui.eyebrow(this, "время подключения"), Ui.weight());
        sessionTime = Ui.text(this, "00:00:00", Ui.mono, 13f, 0xFF9DAE80);
        session.addView(sessionTime);
        pad.addView(Ui.divider(this));
        pad.addView(session, Ui.wide(0));

        sessionSpeed = Ui.text(this, "", Ui.mono, 11f, Ui.DIM);
        sessionSpeed.setGravity(Gravity.END);
        pad.addView(sessionSpeed, Ui.wide(0));

        View under = Ui.divider(this);
        ((LinearLayout.LayoutParams) under.getLayoutParams()).topMargin = Ui.dp(6);
        pad.addView(under);

        pad.addView(regionCard(), Ui.wide(18));

        // Both helpers return null when they do not apply, for example in key mode or before the
        // profile has been cached.
        View subscription = subscriptionStrip();
        if (subscription != null) pad.addView(subscription, Ui.wide(6));

        View verify = verifyBanner();
        if (verify != null) pad.addView(verify, Ui.wide(12));
        return pad;
    }

    /**
     * Shows the current region. With no region at all, regionName gives the generic label and the
     * second line asks the user to choose. Tapping the card opens the regions tab.
     */
    private View regionCard() {
        LinearLayout card = Ui.row(this);
        card.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        card.setBackground(Ui.pressable(
                Ui.rounded(Ui.DEEP, Ui.LINE, 12), 0x22D7FA52));
        String region = currentRegion();

        TextView flag = Ui.text(this, Ui.flag(region),
                Typeface.DEFAULT, 24f, Ui.INK);
        flag.setGravity(Gravity.CENTER);
        flag.setBackground(Ui.rounded(0xFF1A1D12, 0, 22));
        card.addView(flag, new LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)));

        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
        text.addView(Ui.eyebrow(this, "регион"));
        text.addView(Ui.text(this, regionName(region), Ui.bodySemi, 16f, Ui.INK),
                Ui.wide(6));
        text.addView(Ui.text(this,
                region.isEmpty() ? "нажми, чтобы выбрать" : region.toUpperCase(Locale.ROOT),
                Ui.mono, 11f, Ui.MUTED), Ui.wide(4));
        card.addView(text, Ui.weight());
        card.addView(Ui.icon(this, R.drawable.ic_chevron, 0xFF6E7C5B, 18));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_REGIONS);
            }
        });
        return card;
    }

    /**
     * Shown only for an account whose cached profile has paid_until. days comes from daysLeft, so
     * zero means access has ended, and the star colour and text switch on that. Tapping opens the
     * profile tab.
     */
    private View subscriptionStrip() {
        if (!accountMode()) return null;
        final JSONObject who = store.json("me");
        if (!who.has("paid_until")) return null;
        long days = daysLeft(who);

        LinearLayout strip = Ui.row(this);
        strip.setPadding(Ui.dp(4), Ui.dp(14), Ui.dp(4), Ui.dp(6));
        strip.setBackground(Ui.pressable(null, 0x22D7FA52));

        TextView star = Ui.text(this, "✳", Ui.body, 26f,
                days > 0 ? 0xFF8EA162 : Ui.RED);
        strip.addView(star);

        LinearLayout caption = Ui.column(this);
        caption.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
        caption.addView(Ui.text(this,
                days > 0 ? "Осталось " + days + " " + Ui.plural(days, "день", "дня", "дней")
                        : "Доступ закончился",
                Ui.bodySemi, 14f, Ui.INK));
        caption.addView(Ui.text(this,
                days > 0
                        ? "до " + date(who.optLong("paid_until")) + " · продлить"
                        : "Продли подписку, и можно подключаться",
                Ui.body, 12f, Ui.MUTED), Ui.wide(4));
        strip.addView(caption, Ui.weight());
        strip.addView(Ui.icon(this, R.drawable.ic_arrow, 0xFF6E7C5B, 16));
        strip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_PROFILE);
            }
        });
        return strip;
    }

    /**
     * Shown only when the cached profile has email_verified set to false and also has a non-null
     * email. Tapping opens the code dialog.
     */
    private View verifyBanner() {
        if (!accountMode()) return null;
        JSONObject who = store.json("me");
        if (!who.has("email_verified")) return null;
        if (who.optBoolean("email_verified") || who.isNull("email")) return null;

        LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        box.setBackground(Ui.pressable(
                Ui.rounded(0x14D7FA52, 0x59D7FA52, 12), 0x22D7FA52));
        box.addView(Ui.text(this, "Подтверди почту", Ui.bodySemi, 14f, Ui.INK));
        TextView hint = Ui.paragraph(this,
                "Введи код из письма, и включаются бесплатные дни.");
        hint.setTextSize(12);
        box.addView(hint, Ui.wide(4));
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askCode();
            }
        });
        return box;
    }

    @Override
    public void onVpnState() {
        onVpnStateHome();
    }

    /**
     * While preparing is set, CONNECTING is shown no matter what VpnState says. The label reported
     * by the service wins over the local region name. Ping is added only when it is positive.
     * Example: ON, empty label, region name Германия, ping 42 gives the status "Подключено ·
     * Германия · 42 мс".
     */
    private void onVpnStateHome() {
        if (homeTitle == null) return;
        VpnState.Phase phase = preparing ? VpnState.Phase.CONNECTING : VpnState.phase;
        String region = regionName(currentRegion());

        String title;
        String status;
        String button;
        int dot;
        switch (phase) {
            case ON:
                title = "На связи.\nМожно начинать.";
                status = "Подключено · " + (VpnState.label.isEmpty() ? region : VpnState.label)
                        + (VpnState.ping > 0 ? " · " + VpnState.ping + " мс" : "");
                button = "ОТКЛЮЧИТЬ";
                dot = Ui.LIME;
                break;
            case CONNECTING:
                title = "Прокладываю\nмаршрут.";
                status = preparing ? "Получаю ключ для региона…"
                        : "Подключаюсь · " + (VpnState.label.isEmpty() ? region : VpnState.label);
                button = "ПОДКЛЮЧАЮ";
                dot = 0xFFB9C77A;
                break;
            case ERROR:
                title = "Не вышло.\nПопробуем ещё?";
                status = VpnState.error;
                button = "ЕЩЁ РАЗ";
                dot = Ui.RED;
                break;
            default:
                title = "Нажми —\nи ты сквозь.";
                status = "Не подключено";
                button = "НАЖМИ";
                dot = 0xFF585E4C;
                break;
        }
        homeTitle.setText(title);
        homeStatus.setText(status);
        homeStatus.setTextColor(phase == VpnState.Phase.ERROR ? Ui.RED
                : phase == VpnState.Phase.ON ? 0xFFB9C98F : Ui.MUTED);
        statusDot.setBackground(Ui.rounded(dot, 0, 3));

        // power can be null if the home screen is not built. The button text chosen above goes to
        // the power view together with the phase.
        if (power != null) power.setPhase(phase, button);
        updateSession();
    }

    /**
     * Outside the ON phase the clock and speed are reset, and lastRx goes back to -1. The next
     * session then does not measure speed against a counter from the previous one.
     */
    private void updateSession() {
        if (sessionTime == null || homeTitle == null) return;
        if (VpnState.phase != VpnState.Phase.ON) {
            sessionTime.setText("00:00:00");
            sessionSpeed.setText("");
            lastRx = -1;
            return;
        }
        // since is in milliseconds. For example, 3725 elapsed seconds show as 01:02:05.
        long seconds = (System.currentTimeMillis() - VpnState.since) / 1000;
        sessionTime.setText(String.format(Locale.ROOT, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60));

        // These are cumulative byte counts for the app's UID. The difference between one tick and
        // the next, about a second apart, gives the rate shown. A receive count lower than the
        // last one is not shown.
        int uid = android.os.Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        if (lastRx >= 0 && rx >= lastRx) {
            sessionSpeed.setText("↓ " + speed(rx - lastRx) + "   ↑ " + speed(tx - lastTx));
        }
        lastRx = rx;
        lastTx = tx;
    }

    /**
     * At 1 MiB per second or more it shows one decimal place in megabytes. At 1 KiB or more it
     * shows whole kilobytes, since the shift drops the remainder. Otherwise it shows bytes.
     * Examples: 1536 gives 1 КБ/с, and 3145728 gives 3.0 МБ/с.
     */
    private static String speed(long bytesPerSecond) {
        if (bytesPerSecond >= 1 << 20)
            return String.format(Locale.ROOT, "%.1f МБ/с", bytesPerSecond / 1048576.0);
        if (bytesPerSecond >= 1 << 10)
            return (bytesPerSecond >> 10) + " КБ/с";
        return bytesPerSecond + " Б/с";
    }

    /**
     * Runs while the activity is resumed and reposts itself every 1000 ms.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateSession();
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Taps are ignored while a link is being fetched. A tunnel that is up or still connecting is
     * stopped; any other phase, including ERROR, starts a new connection.
     */
    private void toggle() {
        if (preparing) return;
        if (VpnState.phase == VpnState.Phase.ON
                || VpnState.phase == VpnState.Phase.CONNECTING) {
            GalreraVpnService.stop(this);
            return;
        }
        connect(currentRegion());
    }

    /**
     * The notification prompt runs first and does not wait for an answer. In key mode the saved
     * link is used as it is, labelled by the region parsed from it; a key that fails to parse
     * gives the generic label. In account mode an empty region sends the user to the regions tab.
     * Otherwise the link is fetched in the background.
     */
    private void connect(final String region) {
        askNotifications();

        if (keyMode()) {
            Vless key = Vless.parse(store.manualLink());
            launch(store.manualLink(), regionName(key == null ? "" : key.region()));
            return;
        }

        if (region.isEmpty()) {
            say("Сначала выбери регион");
            showTab(TAB_REGIONS);
            return;
        }

        preparing = true;
        onVpnState();
        bg(new Job() {
            @Override
            public Object run() throws Exception {
                // If the request fails for lack of network, a link saved earlier for this region
                // is used. Every other error, and offline with nothing saved, is passed on to
                // handleError.
                try {
                    return api.link(region);
                } catch (Api.Error e) {
                    // без сети подходит ранее сохранённый ключ региона
                    String cached = store.link(region);
                    if (e.offline() && !cached.isEmpty()) return cached;
                    throw e;
                }
            }
        }, new Done() {
            @Override
            public void done(Object value, Exception error) {
                // Cleared before either branch, so the button works again after a failure. The
                // region is stored only once a link was actually obtained.
                preparing = false;
                if (error != null) {
                    onVpnState();
                    handleError(error);
                    return;
                }
                store.setRegion(region);
                launch((String) value, regionName(region));
            }
        });
    }

    /**
     * Hold the link and label while the system consent screen is open; onActivityResult uses them.
     */
    private String pendingLink;
    private String pendingLabel;

    /**
     * VpnService.prepare returns an Intent only when the user still has to approve this app as a
     * VPN. When it returns null the service is started straight away.
     */
    private void launch(String uri, String country) {
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            pendingLink = uri;
            pendingLabel = country;
            try {
                startActivityForResult(prepare, REQUEST_VPN);
            } catch (RuntimeException e) {
                say("Android не открыл окно разрешения");
            }
        } else {
            GalreraVpnService.connect(this, uri, country);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The pending link is cleared after either outcome, so an old link is never reused by a
        // later result. pendingLabel is read only together with a non-null link.
        if (request != REQUEST_VPN) return;
        if (result == RESULT_OK && pendingLink != null) {
            GalreraVpnService.connect(this, pendingLink, pendingLabel);
        } else {
            say("Без разрешения Android не даст включить защиту");
        }
        pendingLink = null;
    }

    /**
     * Applies only from Android 13 up, and only while the permission is not granted. A stored flag
     * limits the system prompt to a single attempt ever. The request code is not handled anywhere
     * in this activity.
     */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) return;

        if (store.flag("asked_notifications", false)) return;
        store.setFlag("asked_notifications", true);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
    }

    /**
     * A 401 signs out and rebuilds, which lands on the login screen. A 403 for an account shows
     * the server's message and refreshes the profile, so the subscription strip reflects the new
     * state. Any other error shows its message.
     */
    private void handleError(Exception error) {
        if (error instanceof Api.Error) {
            Api.Error apiError = (Api.Error) error;
            if (apiError.status == 401) {
                store.signOut();
                render();
                say("Сессия закончилась. Войди ещё раз");
                return;
            }
            say(apiError.getMessage());
            if (apiError.status == 403 && accountMode()) refreshAccount();
            return;
        }
        say("Что-то пошло не так: " + error.getMessage());
    }

    /**
     * Order of choice: the key's own region in key mode; then the saved region; then the first
     * region marked ready; then the first region in the list; then an empty string. Example:
     * nothing saved, list [a not ready, b ready] gives b.
     */
    private String currentRegion() {
        if (keyMode()) {
            Vless key = Vless.parse(store.manualLink());
            return key == null ? "" : key.region();
        }
        String saved = store.region();
        if (!saved.isEmpty()) return saved;
        JSONArray list = regionList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            if (r.optBoolean("ready")) return r.optString("id");
        }
        return list.length() > 0 ? list.optJSONObject(0).optString("id") : "";
    }

    /**
     * Read from the cached regions JSON. An empty array stands in when nothing is cached, so
     * callers can loop without a null check.
     */
    private JSONArray regionList() {
        JSONArray list = store.json("regions").optJSONArray("regions");
        return list == null ? new JSONArray() : list;
    }

    /**
     * Prefers the name the server gave for this id. Next it looks up the first two letters,
     * lowercased, in COUNTRIES; shorter ids are looked up whole. Last it shows the id in upper
     * case. Examples: de-2 with no server name gives Германия, and xy gives XY.
     */
    private String regionName(String id) {
        if (id == null || id.isEmpty()) return "Регион";
        JSONArray list = regionList();
        for (int i = 0; i < list.length(); i++) {
            JSONObject region = list.optJSONObject(i);
            if (id.equals(region.optString("id")) && !region.optString("name").isEmpty()) {
                return region.optString("name");
            }
        }
        String country = COUNTRIES.get(id.length() >= 2 ? id.substring(0, 2).toLowerCase(Locale.ROOT) : id);
        return country != null ? country : id.toUpperCase(Locale.ROOT);
    }

    /**
     * In key mode there is a single row for the key's region and it cannot be tapped. In account
     * mode an empty list shows a loading line; the showTab call in refreshAccount later redraws
     * the tab with the list.
     */
    private View regionsScreen() {
        LinearLayout pad = page();
        pad.addView(Ui.eyebrow(this, "регионы"), Ui.wide(14));
        pad.addView(Ui.heading(this, "Выбери регион.", 28f), Ui.wide(12));
        pad.addView(Ui.paragraph(this,
                "Через какую страну пойдёт трафик. Поменять можно в любой момент."),
                Ui.wide(12));

        if (keyMode()) {
            pad.addView(regionRow(currentRegion(), regionName(currentRegion()),
                    true, "ключ из кабинета"), Ui.wide(18));
            TextView hint = Ui.paragraph(this,
                    "Чтобы выбирать страны в приложении, войди в аккаунт в разделе «Мой СКВОЗЬ».");
            hint.setTextSize(12);
            pad.addView(hint, Ui.wide(16));
            return pad;
        }

        final JSONArray regions = regionList();
        if (regions.length() == 0) {
            TextView loading = Ui.paragraph(this, "Загружаю список стран…");
            loading.setGravity(Gravity.CENTER);
            pad.addView(loading, Ui.wide(40));
        }
        final String current = currentRegion();

        // Only the first row gets the 18dp gap below the intro text. The name falls back to
        // regionName when the server omitted it.
        for (int i = 0; i < regions.length(); i++) {
            JSONObject item = regions.optJSONObject(i);
            final String id = item.optString("id");
            boolean ready = item.optBoolean("ready");
            pad.addView(regionRow(id, item.optString("name", regionName(id)),
                    id.equals(current), ready ? "онлайн" : "не в сети"),
                    Ui.wide(i == 0 ? 18 : 0));
        }

        LinearLayout banner = Ui.row(this);
        banner.addView(Ui.icon(this, R.drawable.ic_lock, Ui.DIM, 14));
        TextView text = Ui.text(this,
                "ОДНА ПОДПИСКА НА ВСЕ СТРАНЫ.\nНОВЫЕ ПОЯВЛЯЮТСЯ ЗДЕСЬ САМИ.",
                Ui.mono, 9f, Ui.DIM);
        text.setLineSpacing(0, 1.5f);
        text.setPadding(Ui.dp(10), 0, 0, 0);
        banner.addView(text);
        pad.addView(banner, Ui.wide(22));
        return pad;
    }

    /**
     * The availability text also sets the colour: only the online wording gets the ready colour.
     * The selected row gets a card background and a check mark. In key mode rows have no click
     * handler.
     */
    private View regionRow(final String id, String name, boolean on, String availability) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(10), Ui.dp(14), Ui.dp(10), Ui.dp(14));
        row.setBackground(Ui.pressable(on ? Ui.rounded(Ui.CARD, 0, 10) : null, 0x22D7FA52));

        TextView flag = Ui.text(this, Ui.flag(id), Typeface.DEFAULT, 22f, Ui.INK);
        flag.setGravity(Gravity.CENTER);
        flag.setBackground(Ui.rounded(0xFF1A1D12, 0, 20));
        row.addView(flag, new LinearLayout.LayoutParams(Ui.dp(40), Ui.dp(40)));

        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
        text.addView(Ui.text(this, name, Ui.bodySemi, 16f, Ui.INK));
        boolean ready = "онлайн".equals(availability);
        text.addView(Ui.text(this, id.toUpperCase(Locale.ROOT) + " · " + availability,
                Ui.mono, 11f, ready ? 0xFF9DB06E : Ui.DIM), Ui.wide(5));
        row.addView(text, Ui.weight());

        if (on) row.addView(Ui.icon(this, R.drawable.ic_check, Ui.LIME, 20));
        if (!keyMode()) row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(id);
            }
        });
        return row;
    }

    /**
     * The comparison with the current region happens before saving. A new region while the tunnel
     * is up or connecting reconnects straight away. A new region while disconnected only shows a
     * toast. Picking the same region just returns home.
     */
    private void choose(final String id) {
        boolean changed = !id.equals(currentRegion());
        store.setRegion(id);
        boolean running = VpnState.phase == VpnState.Phase.ON
                || VpnState.phase == VpnState.Phase.CONNECTING;
        showTab(TAB_HOME);
        if (changed && running) {
            connect(id);
        } else if (changed) {
            say("Регион: " + regionName(id));
        }
    }

    /**
     * Missing referral data falls back to 7 days each and to zero counts. Until a link arrives the
     * card shows a loading text and both buttons do nothing. The scheme is stripped only from the
     * displayed text, not from the text that is shared or copied.
     */
    private View friendsScreen() {
        LinearLayout pad = page();
        JSONObject me = store.json("me");
        JSONObject ref = me.optJSONObject("referral");
        int bonus = ref == null ? 7 : ref.optInt("bonus_days", 7);
        int friend = ref == null ? 7 : ref.optInt("friend_days", 7);

        pad.addView(Ui.eyebrow(this, "друзья"), Ui.wide(14));
        pad.addView(Ui.heading(this, "Неделя тебе.", 28f), Ui.wide(12));
        TextView headline = Ui.heading(this, "Неделя другу.", 28f);
        headline.setTextColor(Ui.LIME);
        pad.addView(headline, Ui.wide(2));
        pad.addView(Ui.paragraph(this,
                "Друг получает " + friend + " " + Ui.plural(friend, "день", "дня", "дней")
                        + " по твоей ссылке. Оплатит — тебе ещё +" + bonus
                        + " " + Ui.plural(bonus, "день", "дня", "дней") + "."),
                Ui.wide(12));

        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(18), Ui.dp(18), Ui.dp(18), Ui.dp(18));
        card.setBackground(Ui.rounded(0x14D7FA52, 0x59D7FA52, 16));
        card.addView(Ui.eyebrow(this, "твоя ссылка"));
        final String link = ref == null ? "" : ref.optString("link");
        card.addView(Ui.text(this,
                link.isEmpty() ? "Загружаю…" : link.replaceFirst("^https?://", ""),
                Ui.mono, 14f, Ui.INK), Ui.wide(10));
        TextView share = Ui.primary(this, "поделиться");
        card.addView(share, Ui.wide(16));
        TextView copy = Ui.secondary(this, "Скопировать");
        card.addView(copy, Ui.wide(10));
        share.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (link.isEmpty()) return;
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT,
                                "Держи неделю СКВОЗЬ бесплатно по моей ссылке: " + link);
                startActivity(Intent.createChooser(send, "Поделиться ссылкой"));
            }
        });
        copy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (link.isEmpty()) return;
                ClipboardManager cm = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("СКВОЗЬ", link));
                say("Ссылка скопирована");
            }
        });
        pad.addView(card, Ui.wide(22));

        LinearLayout stats = Ui.row(this);
        stats.addView(stat(ref == null ? 0 : ref.optInt("invited"), "пришли"), Ui.weight());
        stats.addView(stat(ref == null ? 0 : ref.optInt("paid"), "оплатили"), Ui.weight());
        stats.addView(stat(ref == null ? 0 : ref.optInt("days_earned"), "дней"), Ui.weight());
        pad.addView(stats, Ui.wide(16));

        return pad;
    }

    /**
     * One column of the stats row: a large number with a small caption 8dp below it.
     */
    private View stat(int value, String label) {
        LinearLayout cell = Ui.column(this);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(0, Ui.dp(16), 0, Ui.dp(16));
        TextView number = Ui.heading(this, String.valueOf(value), 26f);
        number.setGravity(Gravity.CENTER);
        cell.addView(number);
        TextView tag = Ui.eyebrow(this, label);
        cell.addView(tag, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) tag.getLayoutParams()).topMargin = Ui.dp(8);
        return cell;
    }

    /**
     * The badge shows the first letter of the display name, upper-cased, or a fixed letter when
     * the name is empty. Which menu items appear depends on the mode: sign-in only in key mode,
     * the site account page only for an account.
     */
    private View profileScreen() {
        LinearLayout pad = page();
        pad.setGravity(Gravity.CENTER_HORIZONTAL);
        JSONObject me = store.json("me");
        String name = keyMode() ? "Ключ из кабинета" : me.optString("display", "");
        String mail = me.isNull("email") ? "" : me.optString("email", "");

        TextView badge = Ui.text(this, name.isEmpty() ? "С" : name.substring(0, 1).toUpperCase(Locale.ROOT),
                Ui.display, 28f, Ui.INK);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.rounded(0xFF232818, 0xFF384026, 36));
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(Ui.dp(72), Ui.dp(72));
        badgeLp.topMargin = Ui.dp(18);
        pad.addView(badge, badgeLp);

        TextView eyebrow = Ui.eyebrow(this, "аккаунт сквозь");
        eyebrow.setGravity(Gravity.CENTER);
        pad.addView(eyebrow, Ui.wide(16));
        TextView title = Ui.heading(this, keyMode() ? "Без аккаунта." : "Твой аккаунт.", 26f);
        title.setGravity(Gravity.CENTER);
        pad.addView(title, Ui.wide(10));
        if (!keyMode()) {
            TextView contact = Ui.paragraph(this, mail.isEmpty() ? name : mail);
            contact.setGravity(Gravity.CENTER);
            pad.addView(contact, Ui.wide(8));
        }

        if (accountMode() && me.has("paid_until")) pad.addView(subscriptionCard(me), Ui.wide(22));

        LinearLayout links = Ui.column(this);
        if (keyMode()) {
            // Clearing the manual link leaves neither mode active, so render shows the login
            // screen. The tunnel is stopped first because it was started with that key.
            links.addView(menuItem(R.drawable.ic_user, "Войти в аккаунт", new Runnable() {
                public void run() {
                    store.setManualLink("");
                    GalreraVpnService.stop(MainActivity.this);
                    render();
                }
            }));
        }
        // Opens the system VPN settings. If they cannot be opened, the toast above is the only
        // feedback.
        links.addView(menuItem(R.drawable.ic_lock, "Постоянная защита", new Runnable() {
            public void run() {
                say("Включи для СКВОЗЬ оба переключателя — тогда защита будет работать всегда");
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_VPN_SETTINGS));
                } catch (RuntimeException ignored) {
                }
            }
        }));
        links.addView(menuItem(R.drawable.ic_chat, "Поддержка в Telegram", new Runnable() {
            public void run() {
                open("https://t.me/helpdesk_example");
            }
        }));
        if (accountMode()) links.addView(menuItem(R.drawable.ic_globe, "Кабинет на сайте", new Runnable() {
            public void run() {
                open(site("/account/"));
            }
        }));
        links.addView(menuItem(R.drawable.ic_logout, keyMode() ? "Удалить ключ с телефона" : "Выйти из аккаунта", new Runnable() {
            public void run() {
                confirmSignOut();
            }
        }));
        pad.addView(links, Ui.wide(18));

        TextView fine = Ui.text(this,
                "СКВОЗЬ / ANDROID 0.1.2\nШИФРОВАНИЕ ВКЛЮЧЕНО",
                Ui.mono, 9f, Ui.DIM);
        fine.setGravity(Gravity.CENTER);
        fine.setLineSpacing(0, 1.6f);
        pad.addView(fine, Ui.wide(22));
        return pad;
    }

    /**
     * days is never below zero, but Math.max keeps the shown number and plural at zero anyway.
     * Active and expired use swapped colour schemes. The pay button sends the user to the plans
     * section of the site, or to the support chat when no site address is stored.
     */
    private View subscriptionCard(JSONObject me) {
        long days = daysLeft(me);
        boolean active = days > 0;

        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(20), Ui.dp(20), Ui.dp(20), Ui.dp(20));
        card.setBackground(Ui.rounded(active ? Ui.LIME : 0xFF2A2E22, 0, 18));
        int ink = active ? Ui.DARK_TEXT : Ui.INK;

        LinearLayout caption = Ui.row(this);
        TextView eyebrow = Ui.eyebrow(this, "твоя подписка");
        eyebrow.setTextColor(active ? 0xFF434D33 : Ui.MUTED);
        caption.addView(eyebrow, Ui.weight());
        TextView state = Ui.text(this, active ? "АКТИВНА" : "ЗАКОНЧИЛАСЬ", Ui.mono, 9f, ink);
        state.setLetterSpacing(0.1f);
        state.setPadding(Ui.dp(10), Ui.dp(5), Ui.dp(10), Ui.dp(5));
        state.setBackground(Ui.rounded(0, active ? Ui.DARK_TEXT : Ui.RED, 20));
        caption.addView(state);
        card.addView(caption);

        LinearLayout number = Ui.row(this);
        number.setGravity(Gravity.BOTTOM);
        TextView value = Ui.text(this, String.valueOf(Math.max(0, days)), Ui.display, 46f, ink);
        number.addView(value);
        TextView unit = Ui.text(this,
                Ui.plural(Math.max(0, days), "день остался", "дня осталось", "дней осталось"),
                Ui.body, 13f, ink);
        unit.setPadding(Ui.dp(8), 0, 0, Ui.dp(6));
        number.addView(unit);
        card.addView(number, Ui.wide(18));

        View line = new View(this);
        line.setBackgroundColor(active ? Ui.DARK_TEXT : 0xFF444A3A);
        card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(3)));
        ((LinearLayout.LayoutParams) line.getLayoutParams()).topMargin = Ui.dp(14);

        TextView until = Ui.text(this,
                (active ? "ДО " : "ЗАКОНЧИЛАСЬ ") + date(me.optLong("paid_until")).toUpperCase(Locale.ROOT),
                Ui.mono, 10f, active ? 0xFF485339 : Ui.MUTED);
        card.addView(until, Ui.wide(12));

        TextView pay = Ui.text(this, active ? "Продлить подписку  ↗" : "Оплатить и подключиться  ↗",
                Ui.bodySemi, 14f, active ? Ui.LIME : Ui.DARK_TEXT);
        pay.setPadding(Ui.dp(16), Ui.dp(15), Ui.dp(16), Ui.dp(15));
        pay.setBackground(Ui.pressable(
                Ui.rounded(active ? Ui.DARK_TEXT : Ui.LIME, 0, 8), 0x33FFFFFF));
        pay.setClickable(true);
        pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open(store.apiBase().isEmpty() ? "https://t.me/helpdesk_example" : site("/account/#plans"));
            }
        });
        card.addView(pay, Ui.wide(16));
        return card;
    }

    /**
     * Wraps the row in a column with a divider under it, so consecutive items are separated by
     * lines.
     */
    private View menuItem(int iconRes, String title, final Runnable action) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(2), Ui.dp(18), Ui.dp(2), Ui.dp(18));
        row.setBackground(Ui.pressable(null, 0x22D7FA52));
        row.addView(Ui.icon(this, iconRes, 0xFF7E8F62, 20));
        TextView label = Ui.text(this, title, Ui.body, 15f, Ui.INK);
        label.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
        row.addView(label, Ui.weight());
        row.addView(Ui.icon(this, R.drawable.ic_chevron, 0xFF505B3F, 16));
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                action.run();
            }
        });

        LinearLayout box = Ui.column(this);
        box.addView(row);
        box.addView(Ui.divider(this));
        return box;
    }

    /**
     * keyMode is checked when the button is tapped. Both paths stop the tunnel and clear the saved
     * last values. With a key, the key is removed locally. With an account, logout runs in the
     * background and the screen is rebuilt whatever the outcome, since done ignores the error.
     */
    private void confirmSignOut() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(keyMode() ? "Удалить ключ?" : "Выйти из аккаунта?")
                .setMessage("Защита на этом телефоне отключится.")
                .setPositiveButton(keyMode() ? "Удалить" : "Выйти", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GalreraVpnService.stop(MainActivity.this);
                        store.setLast("", "");
                        if (keyMode()) {
                            store.setManualLink("");
                            render();
                        } else {
                            bg(new Job() {
                                public Object run() {
                                    api.logout();
                                    return null;
                                }
                            }, new Done() {
                                public void done(Object value, Exception error) {
                                    tab = TAB_HOME;
                                    render();
                                }
                            });
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Times are Unix seconds. server_time is preferred when present, otherwise the device clock.
     * The remainder is rounded up to whole days: 1 s left gives 1, 86400 gives 1, 86401 gives 2,
     * and none left gives 0.
     */
    private static long daysLeft(JSONObject me) {
        long now = me.optLong("server_time", System.currentTimeMillis() / 1000);
        long left = me.optLong("paid_until") - now;
        return left <= 0 ? 0 : (left + 86399) / 86400;
    }

    /**
     * Takes Unix seconds and formats them as day, Russian month name in full, and year.
     */
    private static String date(long seconds) {
        return new SimpleDateFormat("d MMMM yyyy", new Locale("ru"))
                .format(new Date(seconds * 1000));
    }

    /**
     * Runs only for an account. In one job it loads the profile, calls claim with the email or the
     * display name, caches the profile and loads the regions. On success the current tab is
     * rebuilt with the new data. A 401 goes to handleError. Any other error is ignored.
     */
    private void refreshAccount() {
        if (!accountMode()) return;
        bg(new Job() {
            public Object run() throws Exception {
                JSONObject me = api.me();
                store.claim(me.optString("email", me.optString("display")));
                store.putJson("me", me);
                api.regions();
                return me;
            }
        }, new Done() {
            public void done(Object value, Exception error) {
                if (error instanceof Api.Error && ((Api.Error) error).status == 401) {
                    handleError(error);
                    return;
                }

                if (shell != null && error == null) showTab(tab);
            }
        });
    }

    /**
     * Sends the trimmed code. On success refreshAccount reloads the profile, so the verify banner
     * goes away once the server reports the email as verified. The neutral button asks for a new
     * code.
     */
    private void askCode() {
        final EditText code = Ui.field(this, "8 цифр из письма", InputType.TYPE_CLASS_NUMBER);
        FrameLayout box = new FrameLayout(this);
        box.setPadding(Ui.dp(22), Ui.dp(8), Ui.dp(22), 0);
        box.addView(code);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Код из письма")
                .setView(box)
                .setPositiveButton("Подтвердить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String value = code.getText().toString().trim();
                        bg(new Job() {
                            public Object run() throws Exception {
                                api.confirmEmail(value);
                                return null;
                            }
                        }, new Done() {
                            public void done(Object v, Exception error) {
                                if (error != null) {
                                    handleError(error);
                                } else {
                                    say("Почта подтверждена");
                                    refreshAccount();
                                }
                            }
                        });
                    }
                })
                .setNeutralButton("Прислать ещё раз", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bg(new Job() {
                            public Object run() throws Exception {
                                api.resendEmail();
                                return null;
                            }
                        }, new Done() {
                            public void done(Object v, Exception error) {
                                if (error != null) handleError(error);
                                else say("Отправили новый код");
                            }
                        });
                    }
                })
                .setNegativeButton("Позже", null)
                .show();
    }

    /**
     * Rebuilt on every render, for example when registerMode changes. It reads registerMode and
     * whether a site address is already stored.
     */
    private View loginScreen() {
        LinearLayout root = Ui.column(this);
        root.addView(header(false));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout pad = page();
        scroll.addView(pad);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        pad.addView(Ui.eyebrow(this, "аккаунт"), Ui.wide(18));
        pad.addView(Ui.heading(this,
                registerMode ? "Создай\nаккаунт." : "Войди\nв СКВОЗЬ.",
                34f), Ui.wide(12));
        pad.addView(Ui.paragraph(this,
                registerMode
                        ? "Тот же аккаунт подойдёт и для сайта.\nПодтверди почту — и включатся бесплатные дни."
                        : "Тот же аккаунт, что на сайте.\nПодписка подтянется сама."),
                Ui.wide(12));

        LinearLayout segments = Ui.row(this);
        segments.setBackground(Ui.rounded(Ui.DEEP, Ui.LINE, 24));
        segments.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
        segments.addView(segment("Вход", !registerMode, false), Ui.weight());
        segments.addView(segment("Регистрация", registerMode, true), Ui.weight());
        pad.addView(segments, Ui.wide(22));

        // Always created because the submit handler refers to it. It is only added to the layout,
        // and only checked, when no site address is stored.
        final EditText site = Ui.field(this,
                "адрес сайта, например vpn-portal.example",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        boolean fixed = !store.apiBase().isEmpty();
        if (!fixed) {
            pad.addView(label("Адрес сайта"), Ui.wide(18));
            pad.addView(site, Ui.wide(8));
        }

        final EditText email = Ui.field(this, "you@example.com", Ui.emailType());
        pad.addView(label("Почта"), Ui.wide(18));
        pad.addView(email, Ui.wide(8));

        final EditText password = Ui.field(this,
                registerMode ? "не короче 8 символов" : "",
                Ui.passwordType());
        pad.addView(label("Пароль"), Ui.wide(14));
        pad.addView(password, Ui.wide(8));

        // Created in both modes so the click handler can refer to them. In sign-in mode they are
        // not shown, and their values are not used.
        final CheckBox offer = new CheckBox(this);
        final CheckBox consent = new CheckBox(this);
        final EditText inviter = Ui.field(this, "необязательно", InputType.TYPE_CLASS_TEXT);
        if (registerMode) {
            pad.addView(label("Код друга"), Ui.wide(14));
            pad.addView(inviter, Ui.wide(8));
            pad.addView(check(offer, "Принимаю оферту и условия", "/legal/offer.html"), Ui.wide(16));
            pad.addView(check(consent, "Согласен на обработку персональных данных",
                    "/legal/consent.html"), Ui.wide(6));
        }

        final TextView error = Ui.text(this, "", Ui.bodySemi, 13f, Ui.RED);
        error.setVisibility(View.GONE);
        pad.addView(error, Ui.wide(14));

        final TextView submit = Ui.primary(this,
                registerMode ? "создать аккаунт" : "войти");
        pad.addView(submit, Ui.wide(14));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                String address = email.getText().toString().trim();
                String secret = password.getText().toString();
                String refCode = inviter.getText().toString().trim();
                String problem = null;

                // Checks run in order and only the first problem is shown. Example: with a valid
                // email and a 7-character password, the password message appears even if the
                // checkboxes are also unticked.
                if (!fixed && Store.normalizeBase(site.getText().toString()).isEmpty()) {
                    problem = "Укажи адрес сайта СКВОЗЬ";
                } else if (!address.contains("@")) {
                    problem = "Проверь почту";
                } else if (secret.length() < 8) {
                    problem = "Пароль — не короче 8 символов";
                } else if (registerMode && (!offer.isChecked() || !consent.isChecked())) {
                    problem = "Отметь обе галочки, без них нельзя создать аккаунт";
                }

                if (problem != null) {
                    error.setText(problem);
                    error.setVisibility(View.VISIBLE);
                    return;
                }

                // The typed site address is stored before the request starts.
                if (!fixed) {
                    store.setApiBase(site.getText().toString());
                }
                error.setVisibility(View.GONE);
                // Disabled until the job reports back, which blocks a second submit.
                submit.setEnabled(false);
                submit.setAlpha(0.6f);
                submit.setText(registerMode ? "СОЗДАЮ…" : "ВХОЖУ…");

                // Captured now because registerMode could change before the job finishes.
                final boolean creating = registerMode;
                bg(new Job() {
                    @Override
                    public Object run() throws Exception {
                        // register returns whether the new account needs email confirmation. After
                        // signing in, the profile and regions are loaded in the same job, so the
                        // shell has data as soon as it appears.
                        boolean verify = false;
                        if (creating) {
                            verify = api.register(address, secret, refCode);
                        } else {
                            api.login(address, secret);
                        }
                        JSONObject me = api.me();
                        store.claim(me.optString("email", me.optString("display")));
                        store.putJson("me", me);
                        api.regions();
                        return verify;
                    }
                }, new Done() {
                    @Override
                    public void done(Object value, Exception ex) {
                        // The button is restored and the exception message is shown inline on the
                        // form.
                        if (ex != null) {
                            submit.setEnabled(true);
                            submit.setAlpha(1f);
                            submit.setText(creating ? "СОЗДАТЬ АККАУНТ" : "ВОЙТИ");
                            error.setText(ex.getMessage());
                            error.setVisibility(View.VISIBLE);
                            return;
                        }
                        // The manual link is cleared so the account's own links are used. render
                        // then shows the shell. A new account that needs confirmation gets the
                        // code dialog at once.
                        store.setManualLink("");
                        tab = TAB_HOME;
                        render();
                        if (Boolean.TRUE.equals(value)) askCode();
                        else say("Готово. Жми кнопку — и ты сквозь");
                    }
                });
            }
        });

        if (!registerMode) {
            TextView forgot = Ui.link(this,
                    "Забыл пароль? Восстановить на сайте ↗");
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    open(site("/account/"));
                }
            });
            pad.addView(forgot, Ui.wide(8));
        }

        TextView or = Ui.text(this, "ИЛИ", Ui.mono, 10f, Ui.DIM);
        or.setLetterSpacing(0.14f);
        or.setGravity(Gravity.CENTER);
        pad.addView(or, Ui.wide(14));

        TextView useKey = Ui.secondary(this, "Подключиться по ключу из кабинета");
        useKey.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                askKey();
            }
        });
        pad.addView(useKey, Ui.wide(14));

        // When a site address is stored, its host is shown here in small text, and tapping it
        // opens a dialog to change it.
        if (fixed) {
            TextView server = Ui.text(this,
                    "Сервер: " + store.apiBase().replaceFirst("^https?://", "") + " · изменить",
                    Ui.mono, 10f, Ui.DIM);
            server.setGravity(Gravity.CENTER);
            server.setPadding(0, Ui.dp(14), 0, Ui.dp(6));
            server.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    askServer();
                }
            });
            pad.addView(server, Ui.wide(10));
        }
        return root;
    }

    private TextView label(String text) {
        TextView caption = Ui.eyebrow(this, text);
        caption.setTextColor(Ui.MUTED);
        return caption;
    }

    /**
     * mode true means registration. Tapping the segment already selected does nothing. Switching
     * calls render, which rebuilds the form, so whatever the user typed is lost.
     */
    private View segment(String text, boolean on, final boolean mode) {
        TextView value = Ui.text(this, text, Ui.bodySemi, 14f, on ? Ui.DARK_TEXT : Ui.MUTED);
        value.setGravity(Gravity.CENTER);
        value.setMinHeight(Ui.dp(42));
        value.setBackground(on ? Ui.rounded(Ui.INK, 0, 20) : Ui.pressable(null, 0x22D7FA52));
        value.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (registerMode == mode) return;
                registerMode = mode;
                render();
            }
        });
        return value;
    }

    /**
     * Tapping the label opens the legal page and does not tick the box. Only the checkbox itself
     * toggles.
     */
    private View check(CheckBox box, String text, final String path) {
        LinearLayout row = Ui.row(this);
        box.setButtonTintList(ColorStateList.valueOf(Ui.LIME));
        row.addView(box);
        TextView label = Ui.text(this, text + " ↗", Ui.body, 13f, Ui.MUTED);
        label.setLineSpacing(0, 1.3f);
        label.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                open(site(path));
            }
        });
        row.addView(label, Ui.weight());
        return row;
    }

    /**
     * The dialog starts with the current address. Saving calls render so the login screen picks up
     * the new address.
     */
    private void askServer() {
        final EditText field = Ui.field(this, "vpn-portal.example", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        field.setText(store.apiBase());

        FrameLayout box = new FrameLayout(this);
        box.setPadding(Ui.dp(22), Ui.dp(8), Ui.dp(22), 0);
        box.addView(field);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Адрес сайта СКВОЗЬ")
                .setView(box)
                .setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        store.setApiBase(field.getText().toString());
                        render();
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private void askKey() {
        final EditText field = Ui.field(this, "вставь ключ подключения",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setSingleLine(false);
        field.setMaxLines(4);

        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence clip = cm.getPrimaryClip().getItemAt(0).coerceToText(this);
            if (clip != null && clip.toString().trim().startsWith("vless://")) {
                field.setText(clip.toString().trim());
            }
        }

        FrameLayout box = new FrameLayout(this);
        box.setPadding(Ui.dp(22), Ui.dp(8), Ui.dp(22), 0);
        box.addView(field);

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Ключ из кабинета")
                .setMessage("Скопируй ключ подключения в кабинете на сайте и вставь сюда.")
                .setView(box)
                .setPositiveButton("Готово", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = field.getText().toString().trim();
                        if (Vless.parse(value) == null) {
                            say("Это не похоже на ключ СКВОЗЬ. Скопируй его в кабинете целиком");
                            return;
                        }
                        store.setManualLink(value);
                        tab = TAB_HOME;
                        render();
                        say("Ключ сохранён. Жми кнопку — и ты сквозь");
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
