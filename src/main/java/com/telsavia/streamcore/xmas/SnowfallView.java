package com.telsavia.streamcore.xmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * White flakes falling down the view while active, each with its own size, speed and drift.
 */
public class SnowfallView extends View {

    private static final int FLAKES = 80;
    private final float[] x = new float[FLAKES], y = new float[FLAKES], r = new float[FLAKES],
            speed = new float[FLAKES], drift = new float[FLAKES];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private boolean active;

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xe0ffffff);
        for (int i = 0; i < FLAKES; i++) {
            x[i] = random.nextFloat();
            y[i] = random.nextFloat();
            r[i] = 2 + random.nextFloat() * 4;
            speed[i] = 0.002f + random.nextFloat() * 0.004f;
            drift[i] = (random.nextFloat() - 0.5f) * 0.002f;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!active) return;
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < FLAKES; i++) {
            canvas.drawCircle(x[i] * w, y[i] * h, r[i], paint);
            y[i] += speed[i];
            x[i] += drift[i];
            // A flake leaving the bottom or a side comes back in at the top.
            if (y[i] > 1 || x[i] < 0 || x[i] > 1) {
                y[i] = 0;
                x[i] = random.nextFloat();
            }
        }
        postInvalidateOnAnimation();
    }
}
