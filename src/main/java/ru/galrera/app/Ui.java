/*
 * Builds the app's Android views in code, using a shared colour palette and typefaces, and formats
 * a few display strings. init must run first: dp multiplies by the stored density, which is 0
 * until then, and every typeface field starts null. The text factories (heading, eyebrow,
 * paragraph, the buttons) all start from text(). The buttons layer a rounded shape under a ripple
 * through pressable. flag and plural are pure string helpers with no view state.
 */
package ru.galrera.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Shared look: Unbounded display type, Manrope body, JetBrains Mono labels. */
final class Ui {
    /**
     * Colours are packed ARGB ints with a full 0xFF alpha byte, so each one is opaque.
     */
    static final int DEEP = 0xFF0F100A, BAR = 0xFF13150C, CARD = 0xFF1B1F13;
    static final int LIME = 0xFFD7FA52, INK = 0xFFEEF1E6, MUTED = 0xFF809168, DIM = 0xFF5A6448;
    static final int LINE = 0xFF2B3220, RED = 0xFFFF8A6B, DARK_TEXT = 0xFF14160D;
    static final int PAPER = 0xFF15170E;

    /**
     * These stay null until init loads them once; views built before that get a null typeface.
     */
    static Typeface display, displaySemi, body, bodySemi, bodyBold, mono;
    private static float density;

    private Ui() {}

    static void init(Context ctx) {
        // Density is refreshed on every call, but the null check on display below keeps the font
        // assets from loading more than once.
        density = ctx.getResources().getDisplayMetrics().density;
        if (display != null) return;
        display = font(ctx, "unbounded-900");
        displaySemi = font(ctx, "unbounded-600");
        body = font(ctx, "manrope-400");
        bodySemi = font(ctx, "manrope-600");
        bodyBold = font(ctx, "manrope-800");
        mono = font(ctx, "jetbrainsmono-500");
    }

    private static Typeface font(Context ctx, String name) {
        try {
            return Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name + ".ttf");
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * The value is rounded to the nearest pixel, so with density 2.75, dp(54) = 148.5, which
     * rounds to 149.
     */
    static int dp(float v) { return Math.round(v * density); }

    static TextView text(Context ctx, String s, Typeface f, float sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTypeface(f);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        // Dropping font padding makes the view's height follow the text size and line spacing,
        // without extra space above and below.
        t.setIncludeFontPadding(false);
        return t;
    }

    static TextView heading(Context c, String s, float sp) {
        TextView t = text(c, s, display, sp, INK);
        t.setLetterSpacing(-0.04f);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    static TextView eyebrow(Context c, String s) {
        // Locale.ROOT keeps uppercasing the same on every device language.
        TextView t = text(c, s.toUpperCase(Locale.ROOT), mono, 10, DIM);
        t.setLetterSpacing(0.14f);
        return t;
    }

    static TextView paragraph(Context c, String s) {
        TextView t = text(c, s, body, 14, MUTED);
        t.setLineSpacing(0, 1.35f);
        return t;
    }

    static GradientDrawable rounded(int color, int stroke, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        // A stroke of 0 means no border. Passing 0 as the fill gives a transparent body, as
        // secondary does.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    static Drawable pressable(Drawable base, int pressedColor) {
        // With a null mask, the ripple is clipped to the base drawable. When base is null, as in
        // link, it is unbounded.
        return new RippleDrawable(ColorStateList.valueOf(pressedColor), base, null);
    }

    /** The big lime button (mono uppercase). */
    static TextView primary(Context c, String label) {
        TextView t = text(c, label.toUpperCase(Locale.ROOT), mono, 13, DARK_TEXT);
        t.setLetterSpacing(0.12f);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(54));
        t.setBackground(pressable(rounded(LIME, 0, 10), 0x33000000));
        t.setClickable(true);
        return t;
    }

    /** Secondary outlined button. */
    static TextView secondary(Context c, String label) {
        TextView t = text(c, label, bodySemi, 14, INK);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(50));
        t.setPadding(dp(18), 0, dp(18), 0);
        // Transparent fill with a LINE outline; a faint lime ripple shows on press.
        t.setBackground(pressable(rounded(0, LINE, 10), 0x22D7FA52));
        t.setClickable(true);
        return t;
    }

    /** Inline text link. */
    static TextView link(Context c, String label) {
        TextView t = text(c, label, bodySemi, 14, LIME);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(12), dp(8), dp(12));
        t.setBackground(pressable(null, 0x22D7FA52));
        t.setClickable(true);
        return t;
    }

    static EditText field(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setHintTextColor(0xFF4E5640);
        e.setTextColor(INK);
        e.setTypeface(body);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setPadding(dp(16), 0, dp(16), 0);
        e.setMinHeight(dp(54));
        e.setBackground(rounded(DEEP, LINE, 12));
        return e;
    }

    /** Input type for password fields. */
    static int passwordType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    static int emailType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /** Icon image, tinted, square of the given size. */
    static ImageView icon(Context c, int drawableRes, int tint, float sizeDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawableRes);
        v.setImageTintList(ColorStateList.valueOf(tint));
        // The size is a LinearLayout param, so the icon is laid out as expected inside a row or
        // column.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return v;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams wide(int topMarginDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topMarginDp);
        return lp;
    }

    static LinearLayout.LayoutParams weight() {
        // A zero width with weight 1 makes the view share the row's leftover width with its other
        // weighted siblings.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0xFF232919);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(1) / 2 + 1)));
        return v;
    }

    /** Country emoji flag from the zone's two-letter code ("NL" → 🇳🇱). */
    static String flag(String cc) {
        // Null or one-character codes get the globe.
        if (cc == null || cc.length() < 2) return "🌐";
        // Only the first two characters count, so "nl-ams" becomes "NL".
        String c = cc.substring(0, 2).toUpperCase(Locale.ROOT);
        // The flag pairs follow ISO codes, where the United Kingdom is GB.
        if (c.equals("UK")) c = "GB";
        // Digits or punctuation in either position fall back to the globe.
        if (!Character.isLetter(c.charAt(0)) || !Character.isLetter(c.charAt(1))) return "🌐";
        int base = 0x1F1E6 - 'A';
        // Each letter is shifted into the regional-indicator block, where 'A' maps to U+1F1E6.
        // "NL" gives U+1F1F3 and U+1F1F1, and toChars turns each into a surrogate pair.
        int a = c.charAt(0) + base, b = c.charAt(1) + base;
        return new String(Character.toChars(a)) + new String(Character.toChars(b));
    }

    static String plural(long n, String one, String few, String many) {
        // This is a three-way count rule: 11 through 14 take many, a last digit of 1 takes one, 2
        // to 4 take few, and the rest take many. For example, 21 gives one, 12 gives many, 23
        // gives few and 5 gives many. Negative n leaves negative remainders, so it reaches many
        // unless n100 is 11 to 14.
        long n10 = n % 10, n100 = n % 100;
        if (n100 >= 11 && n100 <= 14) return many;
        if (n10 == 1) return one;
        if (n10 >= 2 && n10 <= 4) return few;
        return many;
    }
}
