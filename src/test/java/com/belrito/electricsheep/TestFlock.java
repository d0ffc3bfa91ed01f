package com.belrito.electricsheep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.belrito.electricsheep.stubs.SheepServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

/** The device's and the server's part in the tests: storage, the flock, the main looper. */
class TestFlock {
	static final File FLOCK = new File("stubs/flock");
	static final String A = "00247=00010=00100=00200.shp", B = "00247=00011=00200=00100.shp", C = "00247=00012=00300=00400.shp";
	static SheepServer server;

	static String dataDir() {
		return Environment.getExternalStorageDirectory() + "/electricsheep/";
	}

	/** Starts the sheep server stand-in once and points the app's http at it. */
	static SheepServer server() throws IOException {
		if (server == null) {
			server = new SheepServer(FLOCK, 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getPort());
		}
		return server;
	}

	static void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Puts the sample flock on the device, as a finished download would. */
	static void copyFlock() throws IOException {
		for (String name : FLOCK.list())
			Files.copy(new File(FLOCK, name).toPath(), new File(dataDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ElectricSheepApplication.client.refreshSheep(false);
		idle();
	}

	/** Lets the client download from the stand-in until the condition holds. */
	static void download(final Callable<Boolean> until) throws Exception {
		server();
		mount();
		waitFor("the client", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ElectricSheepApplication.client.resetTimeToNextDownload();
				return until.call();
			}
		});
	}

	static Callable<Boolean> onDisk(final String... names) {
		return new Callable<Boolean>() {
			public Boolean call() {
				for (String name : names)
					if (!new File(dataDir(), name).exists())
						return false;
				return true;
			}
		};
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			idle();
		}
	}
}
