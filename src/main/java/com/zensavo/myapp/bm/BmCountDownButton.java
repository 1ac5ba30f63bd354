/*
 * Turns a button into a countdown. setButton records the button, its current text, the running
 * text and two colour strings. begin disables the button, applies the running colour and starts
 * the timer. Each tick shows the running text plus the seconds left, and finish restores the first
 * text, enablement and first colour. setButton must be called before begin, because every callback
 * uses the stored button.
 */
package com.zensavo.myapp.bm;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.Button;

public class BmCountDownButton extends CountDownTimer {
	private Button _but = null;
	private String _beginString = "";
	private String _beginColor = "";
	private String _goingString = "";
	private String _goingColor = "";

	public BmCountDownButton(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public void setButton(Button b, String string, String color1, String color2) {
		_but = b;
		_beginString = b.getText().toString();
		_beginColor = color1;
		_goingString = string;
		_goingColor = color2;
	}

	@Override
	public void onFinish() {
		_but.setText(_beginString);
		_but.setEnabled(true);
		// Color.parseColor throws IllegalArgumentException on a colour string it cannot read.
		_but.setBackgroundColor(Color.parseColor(_beginColor));
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division drops the fraction, so 59500 ms left shows 59.
		_but.setText(_goingString + millisUntilFinished / 1000 + "秒");
	}

	public void begin() {
		_but.setEnabled(false);
		_but.setBackgroundColor(Color.parseColor(_goingColor));
		this.start();
	}
}
