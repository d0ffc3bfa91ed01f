package com.belrito.electricsheep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final ElectricSheepApplication app = (ElectricSheepApplication) RuntimeEnvironment.getApplication();

	@Test
	public void bootsOnCleanInstallAndKeepsItsUidAfterRestart() {
		String uid = ElectricSheepApplication.uid;
		assertTrue(uid.matches("[0-9A-F]+"));
		SheepCreditsManager credits = ElectricSheepApplication.sheepCredits;
		assertEquals(200, credits.getUsedCredits() + credits.getAvailableCredits());
		assertTrue(ElectricSheepApplication.decoder.isAlive());
		assertTrue(ElectricSheepApplication.client.isAlive());

		app.onCreate();
		assertEquals(uid, ElectricSheepApplication.uid);
	}

	@Test
	public void migratesOldPrefs() {
		SharedPreferences old = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		old.edit().putBoolean(app.getString(R.string.prefs_key_download_mode_old), true)
				.putBoolean(app.getString(R.string.prefs_key_loop_lock), true)
				.putFloat(app.getString(R.string.prefs_key_data_limit), 5f)
				.putString("kept", "old").commit();
		ElectricSheepApplication.defaultEditor.putString("kept", "new").commit();

		app.onCreate();

		SharedPreferences prefs = ElectricSheepApplication.defaultPrefs;
		assertEquals("wifi_only", prefs.getString(app.getString(R.string.prefs_key_download_mode), null));
		assertTrue(prefs.getBoolean(app.getString(R.string.prefs_key_loop_lock), false));
		assertEquals(5f, prefs.getFloat(app.getString(R.string.prefs_key_data_limit), 0f), 0f);
		assertEquals("new", prefs.getString("kept", null));
		assertTrue(old.getAll().isEmpty());

		old.edit().putBoolean(app.getString(R.string.prefs_key_download_mode_old), false).commit();
		ElectricSheepApplication.defaultEditor.clear().commit();
		app.onCreate();
		assertEquals("anytime", prefs.getString(app.getString(R.string.prefs_key_download_mode), null));
	}

	@Test
	public void copiesBundledSheepOnceWithoutOverwriting() throws Exception {
		File bundled = new File(TestFlock.dataDir(), "00247=00001=00000=00000.shp");
		assertTrue(bundled.length() > 0);
		Files.write(bundled.toPath(), new byte[] {1, 2, 3});

		app.onCreate();

		assertEquals(3, bundled.length());
	}

	@Test
	public void shutdownClosesClientAndDecoderFiles() {
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		TestFlock.idle();

		String logs = ShadowLog.getLogsForTag("electricsheep").toString();
		assertTrue(logs.contains("closing all client files requested"));
		assertTrue(logs.contains("closing all player files requested"));
	}
}
