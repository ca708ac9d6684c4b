/*
 * Draws an arc and two dots scaled to the view's smaller side. While running, each frame moves the
 * arc 6 degrees and schedules the next frame, until detaching clears the flag.
 */
package com.evnoto.paykwik.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading smiley: its mouth, an arc, turns round once start() has been called.
 */
public class SmileyLoadingView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running = false;
    private float angle = 0;

    public SmileyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 152, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void start() {
        running = true;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200x100 view gives size 100, stroke 10 and an oval spanning 10..90 at the top-left.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, size - stroke, size - stroke);
        // At angle 0 the arc runs from 20 to 160 degrees, the lower part, since angles grow
        // clockwise on screen.
        canvas.drawArc(oval, angle + 20, 140, false, paint);
        canvas.drawPoint(size * 0.35f, size * 0.38f, paint);
        canvas.drawPoint(size * 0.65f, size * 0.38f, paint);
        if (running) {
            // The modulo keeps angle within 0..354, so a full turn takes 60 frames.
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
