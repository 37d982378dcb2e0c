package com.pritavo.homeDidingS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off toggle drawn as a rounded track with a round knob. A tap does not flip the state: it asks the
 * listener (toggleToOn when off, toggleToOff when on), and the listener sets the state with toggleSwitch.
 */
public class SwitchViewS extends View {

	public interface OnStateChangedListener {
		void toggleToOn(View view);

		void toggleToOff(View view);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();
	private OnStateChangedListener listener;
	private boolean opened;
	private boolean able = true;
	private int pointColor = Color.WHITE;

	public SwitchViewS(Context context) {
		this(context, null);
	}

	public SwitchViewS(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void setOpened(boolean opened) {
		this.opened = opened;
		invalidate();
	}

	public void toggleSwitch(boolean opened) {
		setOpened(opened);
	}

	public void setAble(boolean able) {
		this.able = able;
		invalidate();
	}

	public void setPointColor(int color) {
		pointColor = color;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (able && event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return able;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (listener != null) {
			if (opened) {
				listener.toggleToOff(this);
			} else {
				listener.toggleToOn(this);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2f;
		track.set(0, 0, w, h);
		paint.setColor(!able ? 0xFFB0B8C0 : opened ? 0xFF2E7D32 : 0xFF9E9E9E);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(pointColor);
		canvas.drawCircle(opened ? w - r : r, r, r * 0.8f, paint);
	}
}
