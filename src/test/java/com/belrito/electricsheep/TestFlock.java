package com.belrito.electricsheep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import com.belrito.electricsheep.daydream.services.DaydreamService;
import com.belrito.electricsheep.stubs.PlainGL10;
import com.belrito.electricsheep.stubs.SheepServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device's and the server's part in the tests: storage, the flock, the main looper. */
class TestFlock {
	/**
	 * Relative, so tests must run from the folder that holds stubs/.
	 */
	static final File FLOCK = new File("stubs/flock");
	static final String A = "00247=00010=00100=00200.shp", B = "00247=00011=00200=00100.shp", C = "00247=00012=00300=00400.shp";
	/**
	 * One server for the whole JVM, started on first use.
	 */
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

	/** Mounts external storage once the client, which starts unmounted, waits for its next check. */
	static void mount() throws Exception {
		// A non-zero countdown shows the client has made its unmounted check.
		waitFor("the client's first check", new Callable<Boolean>() {
			public Boolean call() {
				return ElectricSheepApplication.client.timeToNextDownload != 0;
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches the main screen; one app a process, so no renderer or last frame time of an earlier test's is reused. */
	static MainActivity mainActivity() {
		ElectricSheepApplication.renderer = null;
		ElectricSheepApplication.lastFrameTimestamp = 0;
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** Puts the sample flock on the device, as a finished download would. */
	static void copyFlock() throws IOException {
		for (String name : FLOCK.list())
			Files.copy(new File(FLOCK, name).toPath(), new File(dataDir(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Makes the client take in the copied files; idle runs what it posts.
		ElectricSheepApplication.client.refreshSheep(false);
		idle();
	}

	/** Lets the client download from the stand-in until the condition holds. */
	static void download(final Callable<Boolean> until) throws Exception {
		server();
		mount();
		waitFor("the client", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Resets the countdown on every poll so the client tries again without waiting out
				// its interval.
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

	/** Does the GL thread's part: the surface calls, then frames until the condition holds. */
	static PlainGL10 glThread(SheepRenderer renderer) {
		PlainGL10 gpu = new PlainGL10();
		renderer.onSurfaceCreated(gpu.gl, null);
		renderer.onSurfaceChanged(gpu.gl, 480, 320);
		return gpu;
	}

	static void drawUntil(final SheepRenderer renderer, final PlainGL10 gpu, final Callable<Boolean> until) throws Exception {
		waitFor("frames", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				renderer.onDrawFrame(gpu.gl);
				return until.call();
			}
		});
	}

	/** The texture window of the front layer: x1, y1, x2, y2 (of a 1024x512 texture). */
	static float[] texWindow(PlainGL10 gpu) {
		List<Object[]> calls = gpu.calls("glTexCoordPointer");
		// Index 4 is the pointer argument, since index 0 holds the method name.
		float[] c = (float[]) calls.get(calls.size() - 1)[4];
		// Pairs are (s, t) per vertex: first vertex's s and t, second's s, third's t.
		return new float[] {c[0], c[1], c[2], c[5]};
	}

	/**
	 * 160 / 1024 = 0.15625 and 120 / 512 = 0.234375.
	 */
	static final float[] FRAME = {160 / 1024f, 0, 0, 120 / 512f}; // a sample flock frame

	/** Starts the daydream as the system would, with the window Robolectric leaves null. */
	static DaydreamService daydream() throws Exception {
		DaydreamService dream = Robolectric.buildService(DaydreamService.class).create().get();
		// PhoneWindow is an internal class, so it is reached by name.
		Window window = (Window) Class.forName("com.android.internal.policy.PhoneWindow").getConstructor(Context.class).newInstance(dream);
		WindowManager wm = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
		window.setWindowManager(wm, null, null);
		ReflectionHelpers.setField(dream, "mWindow", window);
		wm.addView(window.getDecorView(), window.getAttributes());
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		return dream;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 20 seconds at most; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			// Runs main-looper work posted while waiting, which the conditions may depend on.
			idle();
		}
	}
}
