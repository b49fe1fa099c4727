/*
 * A TextView that briefly shows a highlight background whenever its text changes to a different
 * value, and can also show a frame. The blinking and framed flags combine into one of four
 * backgrounds. setText starts a blink and posts Unblinker to end it BLINK_DURATION milliseconds
 * later.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import br.com.tornebex.mirae.R;

public class BlinkingTextView extends TextView {

	/**
	 * Delay in milliseconds passed to postDelayed.
	 */
	private static final int BLINK_DURATION = 300;
	
	private boolean blinkEnabled;
	private boolean blinking;
	private boolean framed;
	/**
	 * A single instance, so removeCallbacks can cancel the blink end already pending.
	 */
	private Runnable unblinker = new Unblinker();
	private class Unblinker implements Runnable {
		@Override
		public void run() {
			setBlinking(false);
		}
	}
	
	public BlinkingTextView(Context context) {
		super(context);
		blinkEnabled = false;
		blinking = false;
		framed = false;
	}
	
	public BlinkingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		blinkEnabled = false;
		blinking = false;
		framed = false;
	}
	
	public BlinkingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		blinkEnabled = false;
		blinking = false;
		framed = false;
	}
	
	public boolean isBlinkEnabled() {
		return blinkEnabled;
	}
	
	public void setBlinkEnabled(boolean blinkEnabled) {
		this.blinkEnabled = blinkEnabled;
	}
	
	public boolean isBlinking() {
		return blinking;
	}
	
	public void setBlinking(boolean blinking) {
		this.blinking = blinking;
		updateBackground();
	}
	
	public boolean isFramed() {
		return framed;
	}
	
	public void setFramed(boolean framed) {
		this.framed = framed;
		updateBackground();
	}
	
	/**
	 * Picks one of four backgrounds from the two flags, so both setters call it.
	 */
	private void updateBackground() {
		if (isBlinking()) {
			if (isFramed()) {
				setBackgroundResource(R.drawable.bg_blink_text_view_blinking_framed);
			} else {
				setBackgroundResource(R.drawable.bg_blink_text_view_blinking);
			}
		} else {
			if (isFramed()) {
				setBackgroundResource(R.drawable.bg_blink_text_view_framed);
			} else {
				setBackgroundResource(R.drawable.bg_blink_text_view);
			}
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Blinks only when blinking is enabled, the old text is non-empty (the first fill never
		// flashes) and the new text differs ignoring case; null counts as different. Each change
		// cancels the pending end, so rapid updates keep the highlight until 300 ms after the last
		// one.
		if (getText().length() > 0 && (text == null || !text.toString().equalsIgnoreCase(getText().toString())) && blinkEnabled) {
			setBlinking(true);
			removeCallbacks(unblinker);
			postDelayed(unblinker, BLINK_DURATION);
		}
		
		super.setText(text, type);
	}

}
