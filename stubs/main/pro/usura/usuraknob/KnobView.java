/*
 * Stand-in for the knob library's rotary view: a plain dial that turns between its minimum and
 * maximum angle as it is dragged and reports each new angle.
 */
package pro.usura.usuraknob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class KnobView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float minAngle = 0;
	private float maxAngle = 270;
	private float currentAngle = 0;
	private OnAngleChangeListener listener;

	public KnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnAngleChangeListener listener) {
		this.listener = listener;
	}

	public float getMinAngle() {
		return minAngle;
	}

	public float getMaxAngle() {
		return maxAngle;
	}

	/** Sets the angle without reporting it. */
	public void setCurrentAngle(float angle) {
		currentAngle = Math.max(minAngle, Math.min(maxAngle, angle));
		invalidate();
	}

	/**
	 * The angle runs clockwise from the bottom-left of the dial: the touch point's angle around the
	 * centre, clamped to the range.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
			setCurrentAngle((float) ((degrees - 135 + 360) % 360));
			if (listener != null) {
				listener.onAngleChanged(currentAngle);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy) * 0.9f;
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		double rad = Math.toRadians(currentAngle + 135);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(r / 8);
		canvas.drawLine(cx, cy, cx + (float) (Math.cos(rad) * r), cy + (float) (Math.sin(rad) * r), paint);
	}
}
