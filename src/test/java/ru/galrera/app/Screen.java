package ru.galrera.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: views by their text or label, dialogs, the permission answer, and waiting for background work. */
final class Screen {
    private Screen() {}

    /** The process-wide state of an earlier test goes: the Store singleton and the tunnel state. */
    static void reset() throws Exception {
        // Robolectric gives each test a new Application, but static fields outlive it, so they are
        // cleared here by reflection.
        java.lang.reflect.Field store = Store.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        VpnState.phase = VpnState.Phase.OFF;
        VpnState.label = "";
        VpnState.error = "";
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The latest dialog's view (its field, title and buttons). */
    static AlertDialog dialog() {
        // Always the most recently shown dialog, so press acts on whichever dialog opened last.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        // Runs the work the click posted to the main looper, so its result is on screen before the
        // next check.
        idle();
    }

    /**
     * Depth-first with the parent before its children. find and type take the first match in this
     * order.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(all(group.getChildAt(i)));
        }
        return out;
    }

    /** The shown view whose text starts with the given words; null when none. */
    static TextView find(View root, String text) {
        // Matches by prefix, so the text must match from its start, including any "\n". Hidden
        // views are skipped, so another tab's views are ignored.
        for (View v : all(root)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) {
                return (TextView) v;
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** Clicks the view with that text, or the nearest clickable parent of it. */
    static void click(View root, String text) {
        // Clicks often land on a label inside a clickable row, so the loop walks up to the first
        // clickable ancestor.
        View v = find(root, text);
        assertNotNull("no view with text " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types into the field under that label, or into the first field when the label is null. */
    static void type(View root, String label, String value) {
        // The search starts at the label inside its parent's subtree, and the first EditText after
        // it in tree order gets the text.
        View field = label == null ? null : find(root, label);
        List<View> views = all(label == null ? root : (View) field.getParent());
        int from = label == null ? 0 : views.indexOf(field);
        for (View v : views.subList(from, views.size())) {
            if (v instanceof EditText) {
                ((EditText) v).setText(value);
                return;
            }
        }
        fail("no field " + label);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Callable<Boolean> showing(final View root, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return shows(root, text);
            }
        };
    }

    /** Waits for the app's background threads until the condition holds, running the main looper. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 10 ms give the condition about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The person answers Android's VPN permission dialog (request 7) once the app opens it. */
    static void permit(final Activity activity, boolean ok) throws Exception {
        // A one-element array, so the anonymous Callable can hand the found request back.
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes the next started activity off the queue. Activities started with
                // another request code are passed over and lost.
                asked[0] = shadowOf(activity).getNextStartedActivityForResult();
                return asked[0] != null && asked[0].requestCode == 7;
            }
        });
        // RESULT_OK or RESULT_CANCELED stands for the person's answer to the system dialog.
        shadowOf(activity).receiveResult(asked[0].intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
    }

    static Activity home() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The region's name shows once the regions have loaded, so the home screen is ready for
        // power.
        waitFor(showing(root(activity), "Нидерланды"));
        return activity;
    }

    static void power(Activity activity) {
        // Clicks every PowerView in the tree.
        for (View v : all(root(activity))) if (v instanceof PowerView) v.performClick();
        idle();
    }
}
