/*
 * Draws the connection button from the two fields that setPhase sets: the phase picks the colours,
 * and the label is drawn in the centre and also serves as the accessibility description. Each
 * onDraw recomputes the geometry from the current size.
 */
package ru.galrera.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The round power button, drawn in code: a ring, a disc and the label. */
final class PowerView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private VpnState.Phase phase = VpnState.Phase.OFF;
    private String label = "";

    PowerView(Context ctx) {
        super(ctx);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(3));
        text.setTypeface(Ui.mono);
        text.setTextSize(Ui.dp(13));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.12f);
        setClickable(true);
    }

    void setPhase(VpnState.Phase phase, String label) {
        this.phase = phase;
        this.label = label;
        setContentDescription(label);
        // Schedules a redraw with the new phase and label.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The ring keeps a 12 dp margin inside the smaller half-side of the view.
        float radius = Math.min(cx, cy) - Ui.dp(12);
        boolean on = phase == VpnState.Phase.ON;
        // Red for ERROR, lime for ON, the plain line colour for OFF and CONNECTING.
        ring.setColor(phase == VpnState.Phase.ERROR ? Ui.RED : on ? Ui.LIME : Ui.LINE);
        canvas.drawCircle(cx, cy, radius, ring);
        disc.setColor(on ? Ui.LIME : Ui.CARD);
        // The disc is 14 dp smaller than the ring, leaving a visible gap inside it.
        canvas.drawCircle(cx, cy, radius - Ui.dp(14), disc);
        text.setColor(on ? Ui.DARK_TEXT : Ui.INK);
        // Ascent is negative and descent positive, so shifting the baseline by minus half their
        // sum centres the text: ascent -12 and descent 3 put the baseline at cy + 4.5.
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text);
    }
}
