package com.belrito.electricsheep;

import static com.belrito.electricsheep.TestFlock.A;
import static com.belrito.electricsheep.TestFlock.B;
import static com.belrito.electricsheep.TestFlock.dataDir;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belrito.electricsheep.stubs.PlainGL10;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SheepDecoderThread decoder = ElectricSheepApplication.decoder;
	private MainActivity main;
	private SheepRenderer renderer;
	private PlainGL10 gpu;

	private void start(boolean mounted) throws Exception {
		if (mounted) {
			TestFlock.mount();
			TestFlock.copyFlock();
		}
		main = TestFlock.mainActivity();
		TestFlock.idle();
		renderer = ElectricSheepApplication.renderer;
		gpu = TestFlock.glThread(renderer);
		if (mounted)
			TestFlock.waitFor("the list", new Callable<Boolean>() {
				public Boolean call() {
					return decoder.getSheepListSize() == 4;
				}
			});
	}

	private Callable<Boolean> playing(final String name) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Sheep s = decoder.getCurrentSheep();
				return s != null && s.toString().equals(name);
			}
		};
	}

	/** A sample flock frame is in front. */
	private final Callable<Boolean> frameDrawn = new Callable<Boolean>() {
		public Boolean call() {
			return TestFlock.texWindow(gpu)[0] == TestFlock.FRAME[0];
		}
	};

	/** Puts a sheep that the test built on the device and plays it from its beginning. */
	private void play(String name, byte[] shp) throws Exception {
		Files.write(new File(dataDir(), name).toPath(), shp);
		ElectricSheepApplication.client.refreshSheep(false);
		TestFlock.idle();
		decoder.playSheepByName(name, 0);
	}

	@Test
	public void drawsDecodedFramesAndGoesOnWithAConnectingSheep() throws Exception {
		start(true);
		decoder.playSheepByName(A, 0);
		TestFlock.drawUntil(renderer, gpu, playing(A));

		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !playing(A).call();
			}
		});

		assertEquals(B, decoder.getCurrentSheep().toString());
		assertArrayEquals(TestFlock.FRAME, TestFlock.texWindow(gpu), 0f);
	}

	@Test
	public void theIntroFadeRunsOnTheOverlayOfTheLayoutShownAtResume() throws Exception {
		start(false);
		ReflectionHelpers.callInstanceMethod(main, "onPause");
		main.setContentView(R.layout.main); // the screen's views are made anew
		ReflectionHelpers.callInstanceMethod(main, "onResume");

		assertNotNull(main.findViewById(R.id.Fade).getAnimation());
	}

	private final Callable<Boolean> frameReady = new Callable<Boolean>() {
		public Boolean call() {
			return ReflectionHelpers.getField(decoder, "nextFrameReady");
		}
	};

	@Test
	public void aFrameAskedForBeforeTheDecoderWaitsIsDecoded() throws Exception {
		start(true);
		boolean asked = false;
		for (int i = 0; i < 1000 && !asked; i++) {
			TestFlock.waitFor("a decoded frame", frameReady);
			synchronized (decoder) { // the renderer's part: take the frame, ask for the next
				decoder.getFrame();
				decoder.decodeNextFrame();
			}
			while (!asked && decoder.getState() != Thread.State.WAITING) {
				synchronized (decoder) { // the next is decoded and the decoder is held before its wait
					if (decoder.getState() == Thread.State.BLOCKED && decoder.getStackTrace()[0].getMethodName().equals("run")) {
						decoder.getFrame();
						decoder.decodeNextFrame();
						asked = true;
					}
				}
			}
		}
		assertTrue(asked);
		TestFlock.waitFor("the frame asked for", frameReady);
	}

	@Test
	public void rewindEarlyInASheepAfterAShortOneGoesOnPlaying() throws Exception {
		start(true);
		decoder.playSheepByName(A, 0);
		TestFlock.drawUntil(renderer, gpu, playing(A));
		shadowOf(main).clickMenuItem(R.id.menu_next);
		for (int i = 0; i < 5; i++)
			renderer.onDrawFrame(gpu.gl);
		final int playedB = timesPlayed(B);
		shadowOf(main).clickMenuItem(R.id.menu_rewind); // back 80 frames: past B, A and the first sheep

		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() { // the sheep before B are played to their ends
			public Boolean call() {
				return timesPlayed(B) > playedB;
			}
		});
		assertTrue(decoder.isAlive());
	}

	private int timesPlayed(String name) {
		return ShadowLog.getLogsForTag("electricsheep").toString().split("Playing sheep: " + name).length - 1;
	}

	@Test
	public void aSheepStartsOnItsFirstFrameNotOnItsPreview() throws Exception {
		start(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("preview.jpg"));
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", zip);
		zip.putNextEntry(new ZipEntry("00000.jpg"));
		ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "jpg", zip);
		zip.close();
		play("00247=00098=00500=00600.shp", bytes.toByteArray());

		final boolean[] previewDrawn = {false};
		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() {
			public Boolean call() {
				float width = TestFlock.texWindow(gpu)[0];
				previewDrawn[0] |= width == 80 / 1024f;
				return width == 120 / 1024f;
			}
		});
		assertFalse(previewDrawn[0]);
	}

	@Test
	public void loopLockPlaysTheSheepAgain() throws Exception {
		ElectricSheepApplication.defaultEditor.putBoolean(ctx.getString(R.string.prefs_key_loop_lock), true).commit();
		start(true);
		decoder.playSheepByName(A, 0);

		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowLog.getLogsForTag("electricsheep").toString().split("Playing sheep: " + A).length > 3;
			}
		});

		assertEquals(A, decoder.getCurrentSheep().toString());
	}

	@Test
	public void undecodableSheepIsWipedAndPlaybackMovesOn() throws Exception {
		start(true);
		final String bad = "00247=00099=00500=00600.shp";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String entry : new String[] {"preview.jpg", "00000.jpg"}) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(1);
		}
		zip.close();
		byte[] shp = bytes.toByteArray();
		shp[6] |= 1; // the first entry is encrypted: the zip opens, its frames can't be read
		play(bad, shp);

		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() {
			public Boolean call() {
				return !new File(dataDir(), bad).exists() && decoder.getCurrentSheep() != null && decoder.haveFrame();
			}
		});

		assertNotEquals(bad, decoder.getCurrentSheep().toString());
	}

	@Test
	public void warningsBlinkOutOfCreditsAndOnWifiOnly() throws Exception {
		start(true);
		ElectricSheepApplication.sheepCredits.adjustCredits(200);
		for (int i = 0; i < 100 && !(Boolean) ReflectionHelpers.getField(renderer, "warningVisible"); i++)
			shadowOf(Looper.getMainLooper()).runToNextTask(); // on to the first check, ten seconds after the start
		assertEquals(5, warningTexture(0)); // the "no credits" texture

		ElectricSheepApplication.sheepCredits.addSheepCredits(100);
		ElectricSheepApplication.defaultEditor.putString(ctx.getString(R.string.prefs_key_download_mode),
				ctx.getString(R.string.prefs_download_mode_value_on_wifi_only)).commit();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(6, warningTexture(600)); // the "wifi only" texture
	}

	/** The texture of the warning drawn on top once the check, every ten minutes, has run. */
	private int warningTexture(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		gpu.calls.clear();
		renderer.onDrawFrame(gpu.gl);
		List<Object[]> colors = gpu.calls("glColor4f");
		assertEquals(1f, (Float) colors.get(colors.size() - 1)[1], 0f); // drawn in its own colours
		List<Object[]> binds = gpu.calls("glBindTexture");
		return (Integer) binds.get(binds.size() - 1)[2];
	}

	@Test
	public void drawsTheWaitLogoWithNoSheepAndOnceTheFlockIsGone() throws Exception {
		start(false);
		renderer.onDrawFrame(gpu.gl);

		assertFalse(decoder.haveFrame());
		// the logo is drawn across the rotated 480x320 surface
		assertArrayEquals(new float[] {320 / 1024f, 0, 0, 480 / 512f}, TestFlock.texWindow(gpu), 0f);

		TestFlock.mount();
		TestFlock.copyFlock();
		TestFlock.drawUntil(renderer, gpu, frameDrawn);
		TestFlock.waitFor("the decoder to wait for a request", new Callable<Boolean>() {
			public Boolean call() {
				return decoder.getState() == Thread.State.WAITING;
			}
		});
		ElectricSheepApplication.defaultEditor.putFloat(ctx.getString(R.string.prefs_key_data_limit), 0f).commit();
		ElectricSheepApplication.client.deleteSheepOverLimit();
		TestFlock.drawUntil(renderer, gpu, new Callable<Boolean>() {
			public Boolean call() {
				return ((Bitmap) ReflectionHelpers.getField(renderer, "bmp")).getWidth() == 256; // the logo's
			}
		});
	}

	@Test
	public void interpolationModesGiveTheLayerAlphas() throws Exception {
		ElectricSheepApplication.defaultEditor.putFloat(ctx.getString(R.string.prefs_key_decode_fps), 60f).commit();
		start(true);
		TestFlock.drawUntil(renderer, gpu, frameDrawn);

		assertArrayEquals(new float[] {1f, 0.8f, 1 / 6f, 0f}, alphas(R.string.prefs_interpolation_mode_value_cubic), 1e-6f);
		assertArrayEquals(new float[] {1f, 0f}, alphas(R.string.prefs_interpolation_mode_value_linear), 0f);
		assertArrayEquals(new float[] {1f}, alphas(R.string.prefs_interpolation_mode_value_none), 0f);
	}

	/** The layer alphas of one frame drawn right after a decode (framePart 0), back to front. */
	private float[] alphas(int mode) {
		ElectricSheepApplication.defaultEditor.putString(ctx.getString(R.string.prefs_key_interpolation_mode), ctx.getString(mode)).commit();
		gpu.calls.clear();
		renderer.onDrawFrame(gpu.gl);
		List<Object[]> colors = gpu.calls("glColor4f");
		float[] alphas = new float[colors.size()];
		for (int i = 0; i < alphas.length; i++)
			alphas[i] = (Float) colors.get(i)[4];
		return alphas;
	}
}
