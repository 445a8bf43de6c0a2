/*
 * Positions and sizes are fractions of the view's size, recomputed on every draw, so the picture
 * stretches with the view. Colours come from ThemePrefs.onAccent through Ui.withAlpha, so the
 * backdrop follows the theme. The single Paint and Path are reset and reused on each pass.
 */
package com.evmelor.userapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Static translucent circles, a curve and dots drawn as a decorative background.
 */
public final class CaliberBackdropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CaliberBackdropView(Context context) {
        super(context);
        // The view takes no clicks or focus and only sits behind other content.
        setClickable(false);
        setFocusable(false);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Before layout gives the view a size there is nothing to draw.
        if (w <= 0 || h <= 0) return;

        paint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with width but never drops below 1.5 px; at 1080 px wide it is
        // 1080/220 ≈ 4.9.
        paint.setStrokeWidth(Math.max(1.5f, w / 220f));
        paint.setColor(Ui.withAlpha(ThemePrefs.onAccent(getContext()), 38));
        canvas.drawCircle(w * 0.91f, h * 0.12f, w * 0.31f, paint);
        canvas.drawCircle(w * 0.91f, h * 0.12f, w * 0.21f, paint);
        canvas.drawCircle(w * 0.08f, h * 0.94f, w * 0.18f, paint);

        path.reset();
        // The curve starts at -8% and ends at 108% of the width, so its ends fall outside the view
        // and it appears to cross from edge to edge.
        path.moveTo(-w * 0.08f, h * 0.58f);
        path.cubicTo(w * 0.20f, h * 0.32f, w * 0.45f, h * 0.92f, w * 1.08f, h * 0.48f);
        paint.setStrokeWidth(Math.max(1f, w / 300f));
        paint.setColor(Ui.withAlpha(ThemePrefs.onAccent(getContext()), 30));
        canvas.drawPath(path, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.withAlpha(ThemePrefs.onAccent(getContext()), 70));
        // Dot radius scales the same way with a 2.2 px floor: at 1080 px wide it is 1080/145 ≈
        // 7.4, and the smaller dots use 0.55 to 0.8 of it.
        float r = Math.max(2.2f, w / 145f);
        canvas.drawCircle(w * 0.18f, h * 0.24f, r, paint);
        canvas.drawCircle(w * 0.34f, h * 0.38f, r * 0.7f, paint);
        canvas.drawCircle(w * 0.72f, h * 0.72f, r * 0.8f, paint);
        canvas.drawCircle(w * 0.88f, h * 0.51f, r * 0.55f, paint);
    }
}
