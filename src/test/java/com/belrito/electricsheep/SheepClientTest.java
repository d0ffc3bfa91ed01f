package com.belrito.electricsheep;

import static com.belrito.electricsheep.TestFlock.A;
import static com.belrito.electricsheep.TestFlock.B;
import static com.belrito.electricsheep.TestFlock.C;
import static com.belrito.electricsheep.TestFlock.dataDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SheepClientTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SheepClient client = ElectricSheepApplication.client;
	private final SheepCreditsManager credits = ElectricSheepApplication.sheepCredits;

	@Test
	public void downloadsTheFlockCountsCreditsAndHandsTheListOn() throws Exception {
		TestFlock.download(TestFlock.onDisk(A, B, C));
		TestFlock.waitFor("the list", new Callable<Boolean>() {
			public Boolean call() {
				return ElectricSheepApplication.getSheepList().size() == 4;
			}
		});

		assertEquals(4, credits.getUsedCredits());
		assertEquals(4, ElectricSheepApplication.decoder.getSheepListSize());
		assertFalse(new File(dataDir(), A + ".tmp").exists());
	}

	@Test
	public void sizeMismatchAndDownloadModesDownloadNothing() throws Exception {
		TestFlock.server();
		TestFlock.mount();
		TestFlock.waitFor("the bundled sheep counted", new Callable<Boolean>() {
			public Boolean call() {
				return credits.getUsedCredits() == 1;
			}
		});
		assertEquals(1, downloadSheep(sheep(A, 1)).size());
		assertFalse(new File(dataDir(), A).exists());
		assertFalse(new File(dataDir(), A + ".tmp").exists());
		assertEquals(1, credits.getUsedCredits());

		setDownloadMode(R.string.prefs_download_mode_value_never);
		assertEquals(1, downloadSheep(sheep(A, 0)).size());

		setDownloadMode(R.string.prefs_download_mode_value_on_wifi_only);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, downloadSheep(sheep(A, 0)).size());
		assertFalse(new File(dataDir(), A).exists());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, downloadSheep(sheep(A, 0)).size());
		assertTrue(new File(dataDir(), A).exists());
	}

	@Test
	public void dataLimitDeletesTheOldestAndMarksItDeleted() throws Exception {
		ElectricSheepApplication.defaultEditor.putFloat(ctx.getString(R.string.prefs_key_data_limit), 0.04f).commit();

		TestFlock.download(TestFlock.onDisk(B, C, "00247=00010=00100=00200.xxx"));

		assertFalse(new File(dataDir(), A).exists());
		assertFalse(new File(dataDir(), "00247=00001=00000=00000.shp").exists());
		client.refreshSheep(true);
		assertTrue(new File(dataDir(), "00247=00010=00100=00200.xxx").exists());
		assertTrue(client.getTotalSheepSize() <= 0.04f * 1048576);
	}

	@Test
	public void outOfCreditsDownloadsNothingAndWaits() throws Exception {
		credits.adjustCredits(200);
		assertEquals(0, new SheepCreditsManager(ElectricSheepApplication.statePrefs, ElectricSheepApplication.stateEditor).getAvailableCredits());

		TestFlock.download(new Callable<Boolean>() {
			public Boolean call() {
				return client.timeToNextDownload == -1;
			}
		});

		assertFalse(new File(dataDir(), A).exists());
		credits.addSheepCredits(5);
		SheepCreditsManager restarted = new SheepCreditsManager(ElectricSheepApplication.statePrefs, ElectricSheepApplication.stateEditor);
		assertEquals(200, restarted.getUsedCredits());
		assertEquals(5, restarted.getAvailableCredits());
	}

	@Test
	public void voteReachesTheServer() throws Exception {
		TestFlock.download(TestFlock.onDisk(A));
		client.vote(10, true);
		client.vote(11, false);
		TestFlock.waitFor("the votes", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestFlock.server().votes.containsAll(Arrays.asList("10:+1", "11:-1"));
			}
		});
	}

	private Sheep sheep(String name, int extraBytes) throws Exception {
		String[] n = name.substring(0, name.length() - 4).split("=");
		Sheep s = new Sheep(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3]));
		s.setDownloadParams(TestFlock.server().getBase() + "flock/" + name, new File(TestFlock.FLOCK, name).length() + extraBytes);
		return s;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Sheep> downloadSheep(Sheep s) throws Exception {
		Method m = SheepClient.class.getDeclaredMethod("downloadSheep", ArrayList.class);
		m.setAccessible(true);
		return (ArrayList<Sheep>) m.invoke(client, new ArrayList<Sheep>(Arrays.asList(s)));
	}

	private void setDownloadMode(int value) {
		ElectricSheepApplication.defaultEditor.putString(ctx.getString(R.string.prefs_key_download_mode), ctx.getString(value)).commit();
	}
}
