/*
 * A preferences bar with a logarithmic scale. Values are divided by the minimum and mapped to
 * thousandths of their base-2 logarithm, and setCurValue rounds them to fewer significant digits
 * as they grow.
 */
package com.belrito.electricsheep;

import android.content.Context;
import android.util.AttributeSet;

public class LogBar extends CustomPrefsBar {
	private float curValue;
	private final int barScale = 1000;
	private int resolution;

	public LogBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Get scaled & exponentiated log2 of value
	private int log2lin(float val) {
		// For example, with min 0.1 (multiplier 10), max 100 gives ceil(1000*log2(1000)) =
		// ceil(9965.8) = 9966 as the bar maximum.
		return (int)Math.ceil(barScale*Math.log(val * getMultiplier())/Math.log(2));
	}

	public void setMin(float min) {
		// A zero minimum falls back to a multiplier of 1 rather than dividing by zero.
		setMultiplier(1.0f/(min != 0.0f ? min : 1.0f));
	}

	public void setMax(float max) {
		resolution = log2lin(max);
		getSeekBar().setMax(resolution);
	}
	
	// convert back
	@Override
	protected float seekBarProgressToValue(int progress) {
		// This is the inverse of log2lin: with multiplier 10, progress 0 gives 2^0/10 = 0.1.
		return (float)Math.pow(2, (float)progress/(float)barScale) / getMultiplier();
	}
	
	protected int getRealBarValue() {
		return log2lin(getCurValue());
	}

	protected String getValueText() {
		String format;
		if(curValue < 1.0f) {
			format = "%.2f";
		} else if(curValue < 10.0f) {
			format = "%.1f";
		} else {
			format = "%.0f";
		}
		return String.format(format, curValue);
	}
	
	protected float getCurValue() {
		return curValue;
	}
	
	
	protected void setCurValue(float val) {
		// Examples: 0.123 becomes 0.12, 3.14 becomes 3.1, 456 becomes round(45.6)*10 = 460 and
		// 1234 becomes round(12.34)*100 = 1200.
		if(val < 1.0f) {
			curValue = (float)Math.floor(val*100.0f)/100.0f;
		} else if(val < 10.0f) {
			curValue = (float)Math.floor(val*10.0f)/10.0f;
		} else if(val < 100.0f) {
			curValue = (float)Math.floor(val);
		} else if (val < 1000.0f) {
			curValue = Math.round(val/10)*10;
		} else {
			curValue = Math.round(val/100)*100;
		}
	}

	protected float getDefaultValue() {
		return 0.1f;
	}
	
}
