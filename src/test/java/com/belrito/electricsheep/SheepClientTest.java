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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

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
				// The sample flock also holds sheep 00001, so the list reaches four once A, B and
				// C are down.
				return ElectricSheepApplication.getSheepList().size() == 4;
			}
		});

		// One credit is used per sheep, and no .tmp file is left after a finished download.
		assertEquals(4, credits.getUsedCredits());
		assertEquals(4, ElectricSheepApplication.decoder.getSheepListSize());
		assertFalse(new File(dataDir(), A + ".tmp").exists());
	}

	@Test
	public void sizeMismatchAndDownloadModesDownloadNothing() throws Exception {
		String x = "00247=00050=00001=00002.shp";
		TestFlock.download(new Callable<Boolean>() { // the client's own thread is done with the flock
			public Boolean call() {
				return credits.getUsedCredits() == 4;
			}
		});
		// A size one byte off fails the check: the sheep comes back in the returned list, nothing
		// is saved under x or x.tmp and no credit is used.
		assertEquals(1, downloadSheep(sheepX(1)).size());
		assertFalse(new File(dataDir(), x).exists());
		assertFalse(new File(dataDir(), x + ".tmp").exists());
		assertEquals(4, credits.getUsedCredits());

		setDownloadMode(R.string.prefs_download_mode_value_never);
		assertEquals(1, downloadSheep(sheepX(0)).size());

		setDownloadMode(R.string.prefs_download_mode_value_on_wifi_only);
		// On wifi only, a mobile connection blocks the download; with wifi active the list comes
		// back empty and x is on disk.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, downloadSheep(sheepX(0)).size());
		assertFalse(new File(dataDir(), x).exists());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, downloadSheep(sheepX(0)).size());
		assertTrue(new File(dataDir(), x).exists());
	}

	@Test
	public void dataLimitDeletesTheOldestAndMarksItDeleted() throws Exception {
		// 0.04 MB is 0.04 · 1048576 = 41943.04 bytes, the bound checked at the end.
		ElectricSheepApplication.defaultEditor.putFloat(ctx.getString(R.string.prefs_key_data_limit), 0.04f).commit();

		TestFlock.download(TestFlock.onDisk(B, C, "00247=00010=00100=00200.xxx"));
		// A positive countdown means the client has finished its round and waits for the next.
		TestFlock.waitFor("the client to count down to its next try", new Callable<Boolean>() {
			public Boolean call() {
				return client.timeToNextDownload > 0;
			}
		});

		assertFalse(new File(dataDir(), A).exists());
		assertFalse(new File(dataDir(), "00247=00001=00000=00000.shp").exists());
		client.refreshSheep(true);
		// The file without the .shp ending survives refreshSheep(true).
		assertTrue(new File(dataDir(), "00247=00010=00100=00200.xxx").exists());
		assertTrue(client.getTotalSheepSize() <= 0.04f * 1048576);
	}

	@Test
	public void repliesWithoutTheirElementOrWithABadGenerationAreFailedChecks() throws Exception {
		// An array of one, so the handler sees each reply the loop sets.
		final byte[][] reply = {"<query/>".getBytes()};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, reply[0].length);
				ex.getResponseBody().write(reply[0]);
				ex.close();
			}
		});
		server.start();
		String port = "" + TestFlock.server().getPort();
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			// A query reply without a redir element gives false.
			assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(client, "getRedir"));
			ReflectionHelpers.setField(client, "redir", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			for (String list : new String[] {"<sheep_list/>", "<list gen=\"x\"/>"}) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(bytes);
				gzip.write(list.getBytes());
				gzip.close();
				reply[0] = bytes.toByteArray();
				assertEquals(0, ((List<?>) ReflectionHelpers.callInstanceMethod(client, "getSheepList")).size());
			}
		} finally {
			System.setProperty("http.proxyPort", port);
			server.stop(0);
		}
	}

	@Test
	public void creditsRecordReadsBackAfterARestart() {
		credits.adjustCredits(200);
		credits.addSheepCredits(5);
		// A second manager over the same state prefs reads back the stored counts, as after a
		// restart.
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

	/** Sheep X, not on the server's list (so the client's own thread leaves it), served from A's file. */
	private Sheep sheepX(int extraBytes) throws Exception {
		// Generation 247, id 50, first 1, last 2, which gives the file name x.
		Sheep s = new Sheep(247, 50, 1, 2);
		// The expected size is A's length plus extraBytes: 0 matches the served file, 1 fails the
		// check.
		s.setDownloadParams(TestFlock.server().getBase() + "flock/" + A, new File(TestFlock.FLOCK, A).length() + extraBytes);
		return s;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Sheep> downloadSheep(Sheep s) throws Exception {
		// downloadSheep is private, so it is looked up by reflection and made accessible.
		Method m = SheepClient.class.getDeclaredMethod("downloadSheep", ArrayList.class);
		m.setAccessible(true);
		return (ArrayList<Sheep>) m.invoke(client, new ArrayList<Sheep>(Arrays.asList(s)));
	}

	private void setDownloadMode(int value) {
		ElectricSheepApplication.defaultEditor.putString(ctx.getString(R.string.prefs_key_download_mode), ctx.getString(value)).commit();
	}
}
