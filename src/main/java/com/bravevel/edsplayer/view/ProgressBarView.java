package com.bravevel.edsplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.edsplayer_dsp1.R;

/**
 * A flat bar: the whole width is drawn as the track, and the part progress / max of it from the
 * left is drawn over it in the fill colour.
 */
public class ProgressBarView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private int max = 100;
    private int progress;

    public ProgressBarView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(getResources().getColor(R.color.color_tab_normal));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.color_tab_selected));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** A max of 0 or below draws the track only; progress is clamped to 0..max. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, trackPaint);
        if (max > 0 && progress > 0) {
            float fraction = Math.min(progress, max) / (float) max;
            canvas.drawRect(left, top, left + (right - left) * fraction, bottom, fillPaint);
        }
    }
}
