package com.belrito.electricsheep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;

import com.belrito.electricsheep.daydream.services.DaydreamService;
import com.belrito.electricsheep.stubs.PlainGL10;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DaydreamWallpaperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void flock() throws Exception {
		ElectricSheepApplication.renderer = null; // one app a process: no renderer of an earlier test's
		ElectricSheepApplication.rendererWallpaper = null;
		TestFlock.mount();
		TestFlock.copyFlock();
	}

	@Test
	public void daydreamShowsFramesThroughItsOwnGLsheep() throws Exception {
		DaydreamService dream = TestFlock.daydream();
		GLSurfaceView glsheep = (GLSurfaceView) dream.findViewById(R.id.GLsheep);
		SheepRenderer renderer = ReflectionHelpers.getField(glsheep, "mRenderer");
		assertSame(ElectricSheepApplication.renderer, renderer);
		assertEquals(SheepRenderer.Mode.STANDALONE, renderer.getMode());

		final PlainGL10 gpu = TestFlock.glThread(renderer);
		TestFlock.drawUntil(renderer, gpu, frameShown(gpu));
		dream.onDreamingStopped();
	}

	@Test
	public void wideWallpaperScrollsWithTheHomeScreen() throws Exception {
		ElectricSheepApplication.defaultEditor.putBoolean(ctx.getString(R.string.prefs_key_wide_mode), true).commit();
		WallpaperService.Engine engine = Robolectric.setupService(SheepWallpaperService.class).onCreateEngine();
		SheepRenderer renderer = ElectricSheepApplication.rendererWallpaper;
		assertEquals(SheepRenderer.Mode.WALLPAPER, renderer.getMode());

		final PlainGL10 gpu = TestFlock.glThread(renderer);
		TestFlock.drawUntil(renderer, gpu, frameShown(gpu));
		float half = TestFlock.FRAME[3] / 2; // wide mode shows half the frame's height at a time
		assertArrayEquals(new float[] {TestFlock.FRAME[0], 2 * half * 0.4f, 0, 2 * half}, TestFlock.texWindow(gpu), 1e-6f);

		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		renderer.onDrawFrame(gpu.gl);
		assertArrayEquals(new float[] {TestFlock.FRAME[0], 0, 0, 2 * half * 0.6f}, TestFlock.texWindow(gpu), 1e-6f);
	}

	@Test
	public void batterySaverPausesAndResumesTheWallpaper() throws Exception {
		ElectricSheepApplication.defaultEditor.putBoolean(ctx.getString(R.string.prefs_battery_saving_or_pause_playback_mode), true)
				.putFloat(ctx.getString(R.string.prefs_key_playback_fps), 5f).commit(); // pauses after 5 frames, within a sample sheep
		final WallpaperService.Engine engine = Robolectric.setupService(SheepWallpaperService.class).onCreateEngine();
		SheepRenderer renderer = ElectricSheepApplication.rendererWallpaper;
		PlainGL10 gpu = TestFlock.glThread(renderer);
		TestFlock.drawUntil(renderer, gpu, frameShown(gpu));

		powerSaveMode(true);
		TestFlock.drawUntil(renderer, gpu, renderMode(engine, GLSurfaceView.RENDERMODE_WHEN_DIRTY));

		powerSaveMode(false);
		TestFlock.waitFor("resume", renderMode(engine, GLSurfaceView.RENDERMODE_CONTINUOUSLY));
	}

	private void powerSaveMode(boolean on) {
		shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(on);
		ctx.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		TestFlock.idle();
	}

	private Callable<Boolean> renderMode(final WallpaperService.Engine engine, final int mode) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.<Integer>getField(engine, "renderMode") == mode;
			}
		};
	}

	private Callable<Boolean> frameShown(final PlainGL10 gpu) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return TestFlock.texWindow(gpu)[0] == TestFlock.FRAME[0];
			}
		};
	}
}
