/*
 * A preferences bar whose seek-bar progress equals the value itself, with the bar range set by
 * setMax.
 */
package com.belrito.electricsheep;

import android.content.Context;
import android.util.AttributeSet;

public class LinearBar extends CustomPrefsBar {
	private int curValue;
	private String textFormat = "%.1f";

	public LinearBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMin(float min) { }
	
	public void setMax(float max) {
		getSeekBar().setMax((int)max);
	}
	
	protected float getCurValue()	             {  return curValue; }
	/**
	 * The value is stored as an int, so fractions are cut off: 2.7 becomes 2 and, with the default
	 * format, shows as "2.0".
	 */
	protected void setCurValue(float newVal) {  curValue = (int)newVal; }
	protected String getValueText() { return String.format(textFormat, (float)curValue); }
	protected int getRealBarValue()             {  return curValue; }
	protected float seekBarProgressToValue(int progress) {
		return progress;
	}

	protected float getDefaultValue()          {  return 0.0f;     }
	
	public void setTextFormat(String newFormat) {
		textFormat = newFormat;
	}

}
