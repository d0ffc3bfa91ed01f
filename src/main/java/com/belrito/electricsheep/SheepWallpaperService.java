package com.belrito.electricsheep;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * The live wallpaper: the shared wallpaper renderer on a GL engine, scrolled with the home
 * screen and paused on battery saver.
 */
public class SheepWallpaperService extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new SheepEngine();
	}

	class SheepEngine extends GLEngine {
		private final SheepRenderer renderer;

		// 0: the renderer paused on battery saver, 1: it runs again
		private final Handler pauseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				setRenderMode(msg.what == 0 ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
			}
		};

		SheepEngine() {
			if (ElectricSheepApplication.rendererWallpaper == null)
				ElectricSheepApplication.rendererWallpaper = new SheepRenderer(SheepWallpaperService.this, SheepRenderer.Mode.WALLPAPER);
			renderer = ElectricSheepApplication.rendererWallpaper;
			setRenderer(renderer);
			setRenderMode(RENDERMODE_CONTINUOUSLY);
			renderer.setPauseHandler(pauseHandler);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderer.setRotation(ElectricSheepApplication.getDisplayRotation(
					((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay()));
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			renderer.setWallpaperXOffsets(xOffset);
		}

		@Override
		public void onDestroy() {
			renderer.unsetPauseHandler();
			super.onDestroy();
		}
	}
}
