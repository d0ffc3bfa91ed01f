/*
 * Tests the settings screen and its seek-bar preferences under Robolectric. The first test opens
 * settings from the main screen's menu with the sample flock on storage. It then checks that
 * download mode and data limit changes reach the shared client at once. The other tests build bars
 * directly, type into their value field and check parsing, clamping, refusal, linking and the log
 * bar's mapping.
 */
package com.belrito.electricsheep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@SuppressWarnings("deprecation")
	@Test
	public void settingsOpenFromTheMenuAndActAtOnce() throws Exception {
		// Storage is mounted and the sample flock copied before the main screen opens, so the data
		// limit summary has files to count.
		TestFlock.mount();
		TestFlock.copyFlock();
		MainActivity main = TestFlock.mainActivity();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		// The menu click only records the intent; building Settings from getNextStartedActivity
		// opens the screen.
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		int[] keys = {R.string.prefs_key_download_mode, R.string.prefs_key_battery_limit, R.string.prefs_key_data_limit,
				R.string.prefs_key_playback_fps, R.string.prefs_key_decode_fps, R.string.prefs_key_interpolation_mode,
				R.string.prefs_key_loop_lock, R.string.prefs_key_wide_mode, R.string.prefs_key_alt_tex_loading,
				R.string.prefs_key_remove_reminder, R.string.prefs_battery_saving_or_pause_playback_mode};
		for (int key : keys)
			assertNotNull(settings.findPreference(ctx.getString(key)));

		((ListPreference) settings.findPreference(ctx.getString(R.string.prefs_key_download_mode))).setValue("never");
		assertTrue(ElectricSheepApplication.client.isDownloadModeNone());

		Preference dataLimit = settings.findPreference(ctx.getString(R.string.prefs_key_data_limit));
		assertEquals("0.06 MB used", dataLimit.getSummary());
		ElectricSheepApplication.defaultEditor.putFloat(ctx.getString(R.string.prefs_key_data_limit), 0.04f).commit();
		// Idling the main looper runs what the preference change queued; after it one sample sheep
		// is gone and the summary shows less used.
		TestFlock.idle();
		assertFalse(new File(TestFlock.dataDir(), "00247=00001=00000=00000.shp").exists());
		assertEquals("0.03 MB used", dataLimit.getSummary());
	}

	private <T extends CustomPrefsBar> T bar(Class<T> type, String min, String max) throws Exception {
		// Built through the (Context, AttributeSet) constructor, as an inflater would, with unit
		// MB and the given min and max.
		T bar = type.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(ctx, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.unit, "MB").addAttribute(R.attr.min, min).addAttribute(R.attr.max, max).build());
		// value() finds the field through the seek bar's parent, so the bar's view must be built
		// first.
		bar.getView(null, new LinearLayout(ctx));
		return bar;
	}

	private TextView value(CustomPrefsBar bar) {
		return (TextView) ((View) bar.getSeekBar().getParent()).findViewById(R.id.Value);
	}

	private void type(CustomPrefsBar bar, String text) {
		value(bar).setText(text);
		bar.onEditorAction(value(bar), EditorInfo.IME_ACTION_DONE, null);
	}

	@Test
	public void barsParseClampRestoreAndLink() throws Exception {
		LogBar log = bar(LogBar.class, "0.1", "10000");
		// A comma is taken as a decimal mark, so "2,5" gives 2.5.
		type(log, "2,5");
		assertEquals(2.5f, log.getValue(), 0f);
		// Unparsable text keeps the old value and puts it back into the field.
		type(log, "abc");
		assertEquals(2.5f, log.getValue(), 0f);
		assertEquals("2.5", value(log).getText().toString());
		// Out-of-range values are clamped: 50000 gives 10000, 0.01 gives 0.1.
		log.setValue(50000f, false);
		assertEquals(10000f, log.getValue(), 0f);
		log.setValue(0.01f, false);
		assertEquals(0.1f, log.getValue(), 0f);

		// With every change refused, the typed 7 leaves value and seek bar unchanged and the field
		// back at "0.10".
		log.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});
		int progress = log.getSeekBar().getProgress();
		type(log, "7");
		assertEquals(0.1f, log.getValue(), 0f);
		assertEquals(progress, log.getSeekBar().getProgress());
		assertEquals("0.10", value(log).getText().toString());

		LogBar linked = bar(LogBar.class, "0.1", "100");
		LinearBar linear = bar(LinearBar.class, "0", "100");
		linear.setLinkedLogBar(linked);
		// The value passes to the linked log bar; 42.9 lands as 42 on both.
		linear.setValue(42.9f, false);
		assertEquals(42f, linear.getValue(), 0f);
		assertEquals(42f, linked.getValue(), 0f);
	}

	@Test
	public void logBarRoundsAndMapsPositionsBothWays() throws Exception {
		LogBar log = bar(LogBar.class, "0.1", "10000");
		// Pairs of set and expected value: 0.456 gives 0.45, but 456 gives 460.
		float[][] rounding = {{0.456f, 0.45f}, {4.56f, 4.5f}, {45.6f, 45f}, {456f, 460f}, {4560f, 4600f}};
		for (float[] r : rounding) {
			log.setValue(r[0], false);
			assertEquals(r[1], log.getValue(), 1e-6f);
		}
		log.setValue(0.4f, false);
		// Both checks fit 1000 progress steps per doubling above the minimum: 0.1·2² = 0.4 at
		// 2000, 0.1·2³ = 0.8 at 3000.
		assertEquals(2000, log.getSeekBar().getProgress());
		log.new CustomPrefsBarOnSeekBarChangeListener().onProgressChanged(log.getSeekBar(), 3000, true);
		assertEquals(0.8f, log.getValue(), 1e-6f);
	}
}
