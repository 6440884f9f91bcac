/*
 * Recomputes the text size after every layout and text change, always starting again from the size
 * set at construction.
 */
package com.sollatra.wp2android.support;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its width.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;
	/**
	 * The text size at construction, in pixels; because each resize starts from it, shorter text
	 * grows back.
	 */
	private final float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resizeText(right - left);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		resizeText(getWidth());
	}

	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// A call before the constructor assigns maxTextSize sees 0, and a view not yet laid out
		// has no width; in both cases the size is left unchanged.
		if (available <= 0 || maxTextSize == 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Steps down 1 px at a time and stops at 8 px even if the text is still too wide. For
		// example, starting at 40 px, it tries 39, 38 and so on until the measured width fits.
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size--;
			paint.setTextSize(size);
		}
		// The size is set only when it changes, so a setTextSize with its new layout and resize
		// does not repeat on every pass.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
