/*
 * Provides an abstract preference row that shows a seek bar and an editable number field for one
 * float value. Subclasses hold the current value and convert between bar progress, the value and
 * its text. onBindView wires the widgets and loads the persisted value; after that, a bar drag,
 * typed text or setValue each pass the value through the preference change listener, persist it
 * when immediatePersist is set, update the display and copy the value to any linked bar. seekBar
 * and value stay null until onBindView, so setValue, refreshProgressBar and setEnabled need a
 * bound view.
 */
package com.belrito.electricsheep;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class CustomPrefsBar extends Preference implements TextView.OnEditorActionListener {
	private float multiplier=1.0f;
	private float min;
	private float max;
	private float lowWatermark;
	private float defaultValue;
	private String unit;
	private float initialValue;
	private boolean immediatePersist = true;
	private boolean handleSeekBarChange = true;
	private SeekBar seekBar;
	private CustomPrefsBar linked;
	private TextView value;
	private View view;
	
	protected abstract float getCurValue();
	protected abstract void setCurValue(float newValue);
	protected abstract float getDefaultValue();
	protected abstract int getRealBarValue();
	protected abstract float seekBarProgressToValue(int value);
	protected abstract String getValueText();
	
	public abstract void setMax(float aMax);
	public abstract void setMin(float aMin);

	/**
	 * Styled attributes are read by index; if absent, min is 0, max is 10 and the default equals
	 * min.
	 */
	public CustomPrefsBar(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// styleable indices: unit, min, max, default value
		TypedArray a=getContext().obtainStyledAttributes(attrs, R.styleable.CustomPrefsBar);
		unit=a.getString(0);
		min=a.getFloat(1, 0.0f);
		max=a.getFloat(2, 10.0f);
		defaultValue=a.getFloat(3, min);
		a.recycle();
		
		setWidgetLayoutResource(R.layout.custom_prefs_bar);
	}
	
	@Override
	protected void onBindView(View view) {
		this.view = view;
		seekBar = (SeekBar) view.findViewById(R.id.Bar);
		value = (TextView) view.findViewById(R.id.Value);
		
		seekBar.setOnSeekBarChangeListener(new CustomPrefsBarOnSeekBarChangeListener());
		value.setOnEditorActionListener(this);
		
		((TextView) view.findViewById(R.id.Title)).setText(getTitle());
		((TextView) view.findViewById(R.id.Unit)).setText(unit);
		refreshSummary();
		// The range goes in before the persisted value so that setValue sets the bar against the
		// configured limits.
		setMin(min);
		setMax(max);
		setValue(getPersistedFloat(defaultValue), false);
			
		super.onBindView(view);
	}

	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return li.inflate(R.layout.custom_prefs_bar, parent, false);
	}
	
	public void setImmediatePersist(boolean val) {
		immediatePersist = val;
	}
	
	public void persistValue() {
		persistFloat(getCurValue());
	}
	
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		refreshSummary();
	}
	
	public void setSummary(int summaryResId) {
		super.setSummary(summaryResId);
		refreshSummary();
	}
	
	/**
	 * The summary view exists only after binding; before that, the text is just stored by the
	 * superclass.
	 */
	private void refreshSummary() {
		if (view != null)
			((TextView) view.findViewById(R.id.Summary)).setText(getSummary());
	}
	
	/**
	 * Copies this bar's value to the linked bar with changeBar false, so the linked bar's change
	 * listener is not consulted.
	 */
	private void setLinkedBarValue() {
		if (linked != null) {
			linked.setValue(getCurValue(), false);
		}
	}
	
	private void setValueText() {
		value.setText(getValueText());
		setLinkedBarValue();
	}
	
	/**
	 * Returns early, leaving the text unchanged, when userChanged is true and the listener refuses
	 * the value.
	 */
	public void refreshProgressBar(boolean userChanged) {
		if (onValueChanged(userChanged))
			setValueText();
	}
	
    /**
     * Out-of-range input is clamped to min or max; with changeBar, a value the change listener
     * refuses is not kept.
     */
    public void setValue(float newValue, boolean changeBar) {
    	// With min 0 and max 10, an input of 12 becomes 10 and an input of -3 becomes 0.
    	if (newValue < min)
    		newValue = min;
    	else if (newValue > max)
    		newValue = max;
    	
    	float oldValue = getCurValue();
    	setCurValue(newValue);
		if (changeBar && !callChangeListener(getCurValue()))
			setCurValue(oldValue); // refused: the old value stays, and is shown again
		if (immediatePersist)
			persistFloat(getCurValue());
		// Passes false so that the listener, already consulted above, is not asked again.
		refreshProgressBar(false);
    }
    
    public float getValue() {
    	return getCurValue();
    }
    
	/**
	 * Also returns true when changeBar is false; in that case the bar and the linked bar are
	 * updated without asking the listener.
	 */
	private boolean onValueChanged(boolean changeBar) {
		if (changeBar && !callChangeListener(getCurValue()))
			return false;
		// A programmatic setProgress reaches onProgressChanged with fromUser false, so it does not
		// feed back into the value.
		seekBar.setProgress(getRealBarValue());
		setLinkedBarValue();
		if (immediatePersist)
			persistFloat(getCurValue());
		return true;
	}

    public void setHandleSeekBarChange(boolean val) {
    	handleSeekBarChange = val;
    }

	public class CustomPrefsBarOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are handled, and handleSeekBarChange can turn even those off; a
			// refused value leaves the current value and text unchanged.
			if (handleSeekBarChange && fromUser) {
				float newVal = seekBarProgressToValue(progress);
				
				if (callChangeListener(newVal)) {
					setCurValue(newVal);
					if (immediatePersist)
						persistFloat(getCurValue());
					setValueText();
				}
        	}
		}
        
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		float oldVal=getCurValue();
		float newVal;
		try {
			// A comma decimal separator is accepted, so "2,5" parses as 2.5.
			String dotValue=value.getText().toString().replace(',', '.');
			newVal=Float.parseFloat(dotValue);
			ElectricSheepApplication.debug("parsed value: " + newVal);
			setValue(newVal, true);
		} catch (NumberFormatException e) {
			// Unparsable text restores the previous value, which also rewrites the field with its
			// text.
			setValue(oldVal, false);
		}
		
		// Returning false leaves the event unconsumed, so the editor's default action still runs.
		return false;		
	}
	
	@Override
	public void setEnabled(boolean enabled){
		seekBar.setEnabled(enabled);
		value.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	public void setLinkedLogBar(LogBar l) {
		linked = l;
	}
	
	public void unsetLinkedLogBar() {
		linked = null;
	}
	
	public float getMultiplier() {
		return multiplier;
	}
	
	public void setMultiplier(float multiplier) {
		this.multiplier = multiplier;
	}
	
	public SeekBar getSeekBar() {
		return seekBar;
	}
}
