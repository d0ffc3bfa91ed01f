package com.belrito.electricsheep;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: every preference the app reads. A new data limit or download mode acts at
 * once, and the data limit shows the flock's storage use.
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private CustomPrefsBar dataLimit;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		dataLimit = (CustomPrefsBar) findPreference(getString(R.string.prefs_key_data_limit));
		ElectricSheepApplication.defaultPrefs.registerOnSharedPreferenceChangeListener(this);
		MainActivity.setSettingsActivity(this);
		onSheepListChanged();
	}

	@Override
	protected void onDestroy() {
		MainActivity.setSettingsActivity(null);
		ElectricSheepApplication.defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSheepListChanged() {
		dataLimit.setSummary(getString(R.string.prefs_storage_used, ElectricSheepApplication.getSheepStorageSpaceFormatted()));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(getString(R.string.prefs_key_data_limit)))
			ElectricSheepApplication.client.deleteSheepOverLimit();
		else if (key.equals(getString(R.string.prefs_key_download_mode)))
			ElectricSheepApplication.client.resetTimeToNextDownload();
	}
}
