/*
 * Builder picks a circle or a rectangle. Each draw call refills the shape from the current bounds
 * and resizes and centres the text, so one drawable follows setBounds. Alpha and colour filters
 * reach both paints.
 */
package com.evnoto.paykwik.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A text drawn in white on a filled circle or rectangle of the given colour.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final boolean round;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reached only through Builder.
     */
    private TextDrawable(String text, int color, boolean round) {
        this.text = text;
        this.round = round;
        shapePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color, true);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(text, color, false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (round) {
            // The radius is half the shorter side: bounds 0,0,100,60 give a circle of radius 30
            // centred at (50, 30).
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, shapePaint);
        } else {
            canvas.drawRect(bounds, shapePaint);
        }
        // The text fills at most the shape's width, and a third of its height.
        textPaint.setTextSize(Math.min(bounds.height() / 3f, bounds.width() / Math.max(1f, text.length() * 0.6f)));
        // For 100x60 bounds and "AB", the size is min(20, 100/1.2 = 83.3) = 20, and an empty text
        // divides by 1, not 0. Ascent is negative, so subtracting half of descent plus ascent
        // lowers the baseline until the glyphs' middle sits on the centre.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since a circle leaves the corners unpainted and the alpha may be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
