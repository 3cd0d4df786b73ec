/*
 * Turns a stock SeekBar upright. It swaps width and height when measuring and sizing, rotates the
 * canvas before the superclass draws, and maps a touch's y position to progress itself. The
 * listener is also kept in a field so the touch handler can report the start and end of tracking.
 */
package com.melbetro.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar drawn and dragged vertically: the maximum at the top. */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener = null;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The dimensions are swapped so the superclass lays its track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured with swapped specs, so its result is swapped back for the view's
		// real size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 rotation the track lies above the view; shifting by -height brings it back
		// into view.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	/** Sets the progress and redraws the thumb at it. */
	public void updateProgress(int progress) {
		setProgress(progress);
		// Rerunning the size logic makes the superclass place the thumb at the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zero height would make the division below fail.
		if(!isEnabled() || getHeight() == 0) return false;
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN && listener != null) listener.onStartTrackingTouch(this);
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// A y of 0 gives max and a y equal to the height gives 0; e.g. max 100, height 400, y
			// 100 gives 100 - 25 = 75.
			updateProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
		}
		if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) listener.onStopTrackingTouch(this);
		return true;
	}
}
