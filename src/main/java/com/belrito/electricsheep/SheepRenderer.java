/*
 * Renders decoded animation frames with OpenGL ES 1.x as a full-screen textured quad, either
 * standalone or as a live wallpaper. Each draw call waits out the playback interval, uploads a new
 * frame into one of four rotating textures once the decode interval has passed, then blends those
 * layers back to front with linear or cubic weights so that frames between decodes are
 * interpolated. A fader view covers the picture between sheep, and the fade-in is counted down in
 * decoded GL frames. A handler timer blinks a warning image at a random spot. When battery saving
 * and the pause option are both on, a wallpaper draws a bounded number of frames, then tells a
 * pause handler and stops asking the decoder for frames.
 */
package com.belrito.electricsheep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class SheepRenderer implements GLWallpaperService.Renderer, GLSurfaceView.Renderer {
	
	/**
	 * Every frame is drawn at the top-left of a bitmap this size, so a texture ratio is the frame
	 * size over these values; an 800x400 frame gives 0.78125 and 0.78125.
	 */
	private static final float potTexSizeX = 1024.0f;
	private static final float potTexSizeY = 512.0f;
	
	private int width, height;
	/**
	 * Quarter turns from 0 to 3, matching the switch cases that pick the vertex array and the
	 * wide-mode window.
	 */
	private int rotation;
	private Bitmap bmp;
	/**
	 * Holds 4 bytes per texel, while copying an RGB_565 bitmap fills 2 per pixel.
	 */
	private ByteBuffer bytebuf;
	private Bitmap potBmp;
	private Canvas canvas;
	private Resources res;
	private SheepDecoderThread decoder;
	/**
	 * Updated only by computePlaybackFPS; its gap to lastDecodeTimestamp gives how far playback is
	 * between two decodes.
	 */
	private long lastPlaybackTimestamp;
	private long lastDecodeTimestamp;
	private FloatBuffer mTexBuffer;
	private FloatBuffer mFVertexBuffer;
	private FloatBuffer warningTexBuffer;
	private FloatBuffer warningFVertexBuffer;
	/**
	 * Indices 0 to 3 are frame layers, with 0 the newest after each load; indices 4 and 5 hold the
	 * two warning images; -1 means the names have not been generated yet.
	 */
	private int[] glTextureIds = new int[] {-1, -1, -1, -1, -1, -1};
	
	/*
	 * texWidthRatio & texHeightRatio contain the ratio between the bitmap
	 * and the power-of-two openGL texture, one value per texture layer
	 * used for interpolation.
	 */
	private float texWidthRatio[] = new float[] {0f, 0f, 0f, 0f};
	private float texHeightRatio[] = new float[] {0f, 0f, 0f, 0f};
	
	private Bitmap noCreditsBmp;
	private Bitmap wifiOnlyBmp;
	private Bitmap currentWarningBmp;
	private Bitmap waitBmp;
	
	/**
	 * Counts blink steps from 0 to 10; even steps show the warning.
	 */
	private int warningBlinkState = 0;
	private boolean warningVisible = false;
	
	private ImageView fader;
	/**
	 * True from the start to the end of a fade, which keeps onDrawFrame from counting paused-mode
	 * frames.
	 */
	private boolean fadeInProgress;
	
	/**
	 * Set to 4 when a fade-out ends; each frame that loads a texture lowers it, and reaching zero
	 * starts the fade-in.
	 */
	private int framesToFadeIn;
	/**
	 * Created on the constructing thread; runs the warning timer, the blink steps and the fade-in.
	 */
	private Handler h;
	private Random rnd;
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener;
	private SharedPreferences prefs;
	
	/**
	 * Frames drawn since paused wallpaper mode began; refreshSheepOnLowBattery lets loadTexture
	 * keep the decoder busy in that mode.
	 */
	private int framesDrawnOnLowBattery;
	private boolean refreshSheepOnLowBattery;
	private Handler pauseHandler; //handler to notify when we pause 
	private boolean pauseSent; //don't send multiple times
	
	private Mode rendererMode;

	/**
	 * Vertex coordinates of the full-screen quad for each display rotation.
	 */
	private static float[] coords_0 = new float[] {
		-1.0f, -1.0f, 0.0f,
		-1.0f, 1.0f, 0.0f,
		1.0f, -1.0f, 0.0f,
		1.0f, 1.0f, 0.0f};
	
	/**
	 * Each array lists four x, y, z corners in triangle-strip order, paired with the four texture
	 * coordinate pairs in onDrawFrame; turning the corners a quarter turn rotates the image.
	 */
	private static float[] coords_90 = new float[] {
		-1.0f,  1.0f, 0.0f,
		1.0f,  1.0f, 0.0f,
		-1.0f, -1.0f, 0.0f,
		1.0f, -1.0f, 0.0f};
	
	private static float[] coords_180 = new float[] {
		1.0f, 1.0f, 0.0f,
		1.0f, -1.0f, 0.0f,
		-1.0f, 1.0f, 0.0f,
		-1.0f, -1.0f, 0.0f};

	private static float[] coords_270 = new float[] {
		1.0f, -1.0f, 0.0f,
		-1.0f, -1.0f, 0.0f,
		1.0f, 1.0f, 0.0f,
		-1.0f, 1.0f, 0.0f};			
	
	private float xOffsetWallpaper; // current wallpaper's X offset
	
	/**
	 * Recomputed by updateWideMode; it stays false outside wallpaper mode.
	 */
	private boolean isWideMode;

	private SharedPreferences mSharedPreferences = null;
	private String mPrefsBatterySavingOrPausePlaybackModeKey = null;

	//used to skip to next frame after user unpauses playback or pauses and wakes up renderer.
	private boolean mIsFrameSkippingEnabled = false;

	//check if the "Pause playback" option is ticked
	private boolean wasPausePlayBacOptionEnabled = false; 
	
	public SheepRenderer(Context ctx, Mode mode) {
		res = ctx.getResources();
		allocateBuffers();
		decoder = ElectricSheepApplication.decoder;
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		mPrefsBatterySavingOrPausePlaybackModeKey = res.getString(R.string.prefs_battery_saving_or_pause_playback_mode);

		// Seeds the previous option state so the first frame does not see a change.
		wasPausePlayBacOptionEnabled = isPausePlayBacOptionEnabled();
		
		rnd = new Random();
		
		// Frames are drawn into this RGB_565 bitmap through canvas, and it is this bitmap that
		// gets uploaded as the texture.
		potBmp = Bitmap.createBitmap((int)potTexSizeX, (int)potTexSizeY, Bitmap.Config.RGB_565);
		bytebuf = ByteBuffer.allocateDirect(4 * ((int)potTexSizeX * (int)potTexSizeY));
		bytebuf.order(ByteOrder.nativeOrder());
		canvas = new Canvas(potBmp);
		canvas.drawARGB(1, 0, 0, 0); //clear canvas
		
		h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reposting first keeps the check running every interval after the first 10
				// seconds, whether or not a warning is due; blinkWarning picks the image itself.
				h.postDelayed(this, Const.TIME_BETWEEN_WARNINGS_MILIS);
				if (!ElectricSheepApplication.sheepCredits.canDownloadSheep())
					blinkWarning();
				else if (ElectricSheepApplication.client.isDownloadModeOnWifiOnlyButWifiNotEnabled()) {
					blinkWarning();
				}
			}
		}, 10000);
		
		prefs = ElectricSheepApplication.defaultPrefs;
		// Reacts only to the wide-mode key; kept in a field so the listener stays referenced while
		// the renderer lives.
		prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals(res.getString(R.string.prefs_key_wide_mode)))
					updateWideMode();				
				}
			};
		prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
		
		// Last step, because updateWideMode reads prefs and res, which must already be set.
		setMode(mode);
	}
	
	private void updateWideMode() {
		isWideMode = (rendererMode == Mode.WALLPAPER) &&
			prefs.getBoolean(res.getString(R.string.prefs_key_wide_mode), false);		
	}
	
	public void setMode(Mode mode) {		
		rendererMode = mode;
		updateWideMode();
	}
	
	public Mode getMode() {
		return rendererMode;
	}
	
	private void allocateBuffers() {
		// 32 bytes hold 8 floats, two texture coordinates for each of four corners; 48 bytes hold
		// 12 floats, three position values per corner; GL needs native byte order.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(32);
		byteBuf.order(ByteOrder.nativeOrder());
		mTexBuffer = byteBuf.asFloatBuffer();

		byteBuf = ByteBuffer.allocateDirect(48);
		byteBuf.order(ByteOrder.nativeOrder());
		mFVertexBuffer = byteBuf.asFloatBuffer();
		
		byteBuf = ByteBuffer.allocateDirect(32);
		byteBuf.order(ByteOrder.nativeOrder());
		warningTexBuffer = byteBuf.asFloatBuffer();
		
		byteBuf = ByteBuffer.allocateDirect(48);
		byteBuf.order(ByteOrder.nativeOrder());
		warningFVertexBuffer = byteBuf.asFloatBuffer();
	}
	
	/* Set the "fader" ImageView used for the fade animations.
	 */
	public void setFader(ImageView imageView) {
		fader = imageView;
	}
	
	/*
	 * Mitchell-Netravali cubic filter with B = 1, C = 0.
	 */
	private float MitchellNetravali(float x) {
		float b = 1.0f;
		float c = 0.0f;

		float ax = Math.abs(x);
		if (ax < 1.0f)
			return ((12f - 9f * b - 6f * c) * ax * ax * ax + (-18f + 12f * b + 6f * c) * ax * ax + (6f - 2f * b)) / 6f;
		else if (ax >= 1.0f && ax < 2.0f)
			return ((-b - 6f * c) * ax * ax * ax + (6f * b + 30f * c) * ax *ax + (-12f * b - 48f * c) * ax + (8f * b + 24f * c)) / 6f;
		else return 0.0f;
	}
	
	public void introFade() {
		// Animates the overlay from opaque to clear, showing the picture.
		if (fader != null)
			fade(true, Const.FADE_IN_MILIS);
	}
	
	/**
	 * Rate from the gap since the previous call; a zero gap gives Infinity. Called at the end of
	 * every frame and on resize.
	 */
	public void computePlaybackFPS() {
		long ts = System.currentTimeMillis();
		ElectricSheepApplication.realPlaybackFPS = 1000.0f/(ts - lastPlaybackTimestamp); //gl rendering thread only
		lastPlaybackTimestamp = ts;
	}
	
	/**
	 * Animates the fader overlay. When a fade-out ends, the decoder
	 * is told to move on to the next sheep.
	 */
	public void fade(final boolean in, int durationMilis) {
		// in goes from alpha 1 to 0, revealing the picture; out goes from 0 to 1, covering it.
		AlphaAnimation a = new AlphaAnimation(in ? 1.0f : 0.0f, !in ? 1.0f : 0.0f);
		a.setDuration(durationMilis);
		a.setFillAfter(true); //otherwise animation will revert to no-op at the end(since it's an overlay)
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				fadeInProgress = false;
				/*
				 * If this was the fade-out, force decoder to immediately
				 * start loading the next sheep.
				 */
				if (!in) {
					framesToFadeIn = 4; //GL renderer will drop this by 4
					decoder.playNext(false);
				}
			}
		});
		// Set before the animation starts so the next frames already skip paused-mode counting.
		fadeInProgress = true;
		fader.startAnimation(a);
	}
	
	public void setRotation(int rotation) {
		ElectricSheepApplication.debug("rotation change: " + rotation);
		this.rotation = rotation;
	}
	
	/**
	 * Rotates the first nelems elements right by one through reflection, so it works on int[] and
	 * float[], and returns the element that wraps to the front. Example with nelems 4: ids
	 * {a,b,c,d,w1,w2} become {d,a,b,c,w1,w2} and d is returned, so the oldest layer's texture is
	 * reused for the newest frame and the warning slots stay put.
	 */
	private Object arrayShiftRightOneElement(Object array, int nelems) {
		Object tmp = Array.get(array, nelems - 1);
        for (int i = nelems - 1; i > 0; i--)
            Array.set(array, i, Array.get(array, i - 1));
        Array.set(array, 0, tmp);
        return tmp;
	}

	/**
	 * True only when battery saving is active and the pause option is ticked.
	 */
	private boolean isAnimationOnPause()
	{
		return isBsModeEnabled()
			&& isPausePlayBacOptionEnabled();
	}

	/**
	 * Load the next decoded frame (or the waiting logo) into the next GL texture.
	 * The bitmap is drawn at the top-left of a power-of-two texture; the u, v ratios
	 * of the used part are remembered per texture layer.
	 */
	private void loadTexture(GL10 gl) {
		float texWidthRatioCur = 0f, texHeightRatioCur = 0f;
		boolean drawTex = false;
		
		try {
			// getFrame signals through two exceptions: a frame not ready yet, or no frame at all.
			bmp = decoder.getFrame();
			
			boolean pausePlayBackIsTicked = isAnimationOnPause();
			// Standalone always queues the next frame; in paused mode it is queued only while a
			// refresh was asked for.
			if (
					(rendererMode == Mode.STANDALONE) 
				|| (!pausePlayBackIsTicked || refreshSheepOnLowBattery)
			) {
				//queue next one while we GL draw current
				decoder.decodeNextFrame();
			}

			// The rest of potBmp keeps older pixels, but only the area covered by the ratios below
			// is sampled.
			canvas.drawBitmap(bmp, 0, 0, null);
			
			texWidthRatioCur = bmp.getWidth() / potTexSizeX;
			texHeightRatioCur = bmp.getHeight() / potTexSizeY;			
			drawTex = true;
		} catch (SheepDecoderThread.FrameNotReadyException e1) {
			// sit tight and just redraw old frame for now
		} catch (SheepDecoderThread.NoFrameException e2) {
			/* There is no sheep to display,
			 * so show the electric sheep logo instead.
			 */
			
			ElectricSheepApplication.debug("using sheep logo as texture");
			
			// Resetting the counter and setting refresh keeps decoding going so a real frame can
			// replace the logo.
			framesDrawnOnLowBattery = 0;
			refreshSheepOnLowBattery = true;
			
			// The logo appears only with no previous frame or an empty sheep list; otherwise the
			// last frame stays.
			if (bmp == null || decoder.getSheepListSize() == 0) {
				if (waitBmp == null)
					waitBmp = BitmapFactory.decodeResource(res, R.drawable.electricsheep_wait);
				bmp = waitBmp;
				canvas.drawColor(Color.BLACK);
				// Width and height are swapped, because the texture's u axis spans the surface
				// height on screen, as the ratios below also assume.
				canvas.drawBitmap(bmp, (height - bmp.getWidth()) / 2, (width - bmp.getHeight()) / 2, null);
				
				texWidthRatioCur = height / potTexSizeX;
				texHeightRatioCur = width / potTexSizeY;			
				drawTex = true;
			}
		}

		// Shrinks the ratio along the scrolling axis; onDrawFrame multiplies it back by the same
		// scale to slide a window inside it.
		if(isWideMode)
	    {
	    	//wallpaper wide mode
	    		switch(rotation)
			{
			    case 0:
			    case 2:
			    		texHeightRatioCur /= Const.parallaxWallpaperScale;
			    	break;
			    
			    case 1:
			    case 3:
			    	texWidthRatioCur /= Const.parallaxWallpaperScale;
			    	break;
			}
	    }
		
		// Skipped when the frame was not ready, so all layers and ratios stay as they were.
		if (drawTex) {
			// bind the previously generated texture
			int currentTexId = (Integer)arrayShiftRightOneElement(glTextureIds, 4);
			arrayShiftRightOneElement(texWidthRatio, 4);
			texWidthRatio[0] = texWidthRatioCur;
			arrayShiftRightOneElement(texHeightRatio, 4);
			texHeightRatio[0] = texHeightRatioCur;
			gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexId);
			
			// Setup the alternate texture loading mode
			if (prefs.getBoolean(res.getString(R.string.prefs_key_alt_tex_loading), false)) {
				// Copying advances the buffer position, so the rewind lets GL read from the start
				// and the next copy begin at zero.
				potBmp.copyPixelsToBuffer(bytebuf);
				bytebuf.rewind();
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, (int)potTexSizeX, (int)potTexSizeY, 0,
	                    GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, bytebuf);
			}
			else
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potBmp, 0);
		}
	}
	
	private void drawWarningFrame(GL10 gl) {
		warningTexBuffer.clear();
		// u runs against x to cancel the mirrored x axis that setupDraw2D sets up, so the image is
		// not flipped.
		warningTexBuffer.put(new float[] {
			1.0f, 0.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			0.0f, 1.0f});
		warningTexBuffer.position(0);
		warningFVertexBuffer.position(0);
		
		// Modulate with white keeps the texture colors and its alpha, so transparent parts of the
		// ARGB image blend over the frame.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[currentWarningBmp == noCreditsBmp ? 4 : 5]);
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, warningFVertexBuffer);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, warningTexBuffer);
		
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	public void setPauseHandler(Handler h) {
		// Clearing pauseSent keeps a resume message for an earlier pause from reaching the new
		// handler.
		pauseHandler = h;
		pauseSent = false;
	}
	
	public void unsetPauseHandler() {
		pauseHandler = null;
	}

	private boolean isPausePlayBacOptionEnabled()
	{
		return mSharedPreferences.getBoolean(mPrefsBatterySavingOrPausePlaybackModeKey, false);
	}

	@Override
	synchronized public void onDrawFrame(GL10 gl) {		
		float playbackFPS = prefs.getFloat(res.getString(R.string.prefs_key_playback_fps), ElectricSheepApplication.getFloatValue(R.dimen.prefs_default_playback_fps));
		boolean pausePlayBacKIsTicked = isAnimationOnPause();
		boolean isPausePlaybackOptionEnabled = isPausePlayBacOptionEnabled();
		
		// The pause option was just switched off while battery saving is active, so the next sheep
		// starts once this frame is drawn.
		if(wasPausePlayBacOptionEnabled && !isPausePlaybackOptionEnabled && isBsModeEnabled())
		{
			mIsFrameSkippingEnabled = true;
		}

		wasPausePlayBacOptionEnabled = isPausePlayBacOptionEnabled(); 

		// if we're a wallpaper with lowish battery and not fading, redraw a few frames, then stop decoder
		if (rendererMode == Mode.WALLPAPER && pausePlayBacKIsTicked && framesToFadeIn == 0 && fadeInProgress == false) {
			ElectricSheepApplication.debug("framesDrawnOnLowBattery: " + framesDrawnOnLowBattery + ", playback fps: " + playbackFPS);
			if (framesDrawnOnLowBattery >= playbackFPS) { //abuse the playback fps setting
				framesDrawnOnLowBattery = 0;
				refreshSheepOnLowBattery = false;
				if (pauseHandler != null)
					pauseHandler.sendEmptyMessage(0);
				pauseSent = true;
			} else
				framesDrawnOnLowBattery++;
		} else {
			framesDrawnOnLowBattery = 0;
			if (pauseHandler != null && pauseSent)
				pauseHandler.sendEmptyMessage(1);
			pauseSent = false;
		}
		
		ElectricSheepApplication.lastFrameTimestamp = System.currentTimeMillis(); //set activity timeout
		
		// Measured up to the previous frame's timestamp, not the current time.
		long deltaT = lastPlaybackTimestamp - lastDecodeTimestamp;
		float useFPS;

		// In paused wallpaper mode the decode rate equals the playback rate, so each due frame
		// loads a texture.
		if (pausePlayBacKIsTicked && rendererMode == Mode.WALLPAPER)
			useFPS = playbackFPS;
		else {
			useFPS = prefs.getFloat(res.getString(R.string.prefs_key_decode_fps), ElectricSheepApplication.getFloatValue(R.dimen.prefs_default_decode_fps));
		}
		// 15 fps gives 66 ms; a rate of 0 gives Infinity, whose cast is Long.MAX_VALUE, so no
		// decode is ever due.
		long timeBetweenDecodes = (long)(1000 / useFPS);
		int framesToFadeInDec = 0;
		
		// framesToFadeInDec is nonzero only on frames that try to load a texture, so the fade-in
		// counts decodes, not draws.
		if (deltaT >= timeBetweenDecodes) {
			framesToFadeInDec = 4;
			loadTexture(gl);
			
			lastDecodeTimestamp = lastPlaybackTimestamp;
			deltaT = 0;
		}
		
		// limit playback to user-configured FPS
		while (true) {
			// Sleeps a hundredth of the remaining time and checks again; below 100 ms that sleep
			// is zero, so the loop checks the clock without pausing.
			long timeToSleep = (long)(1000 / playbackFPS) - (System.currentTimeMillis() - lastPlaybackTimestamp);
			if (timeToSleep <= 0)
				break;
			if (timeToSleep > 0) {
				try {
					Thread.sleep(timeToSleep / 100);
				} catch (InterruptedException e) {
					// nothing?
				}
			}
		}
		
		// draw onto GL buffer
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		setupDraw2D(gl);
		
		// Stays in [0, 1), because deltaT is reset to 0 whenever it reaches the decode interval.
		float framePart = (float)deltaT / (float)timeBetweenDecodes;
		int lastLayerId = 0;
		// Index 3 stays opaque as the back layer of cubic mode; index 0 alone at 1 is the
		// no-interpolation case.
		float alpha[] = new float[] {1.0f, 0.0f, 0.0f, 1.0f};
		String ipm = prefs.getString(res.getString(R.string.prefs_key_interpolation_mode),
				res.getString(R.string.prefs_interpolation_cubic));
		
		/*
		 * No frame available: draw without interpolation.
		 */		
		if (bmp == null || decoder.haveFrame() == false) {
			ipm = res.getString(R.string.prefs_interpolation_mode_value_none); //same as fade
			framesDrawnOnLowBattery = 0;
		}
		
		// Layer 0 is drawn last, so its alpha is its final weight; each layer behind gets its
		// weight divided by the share still uncovered. At framePart 0 the weights 0, 1/6 and 2/3
		// give alphas 0, 1/6 and 0.8, and the opaque layer 3 gets the remaining 1/6.
		if (ipm.equals(res.getString(R.string.prefs_interpolation_mode_value_cubic))) {
			framesToFadeInDec /= 4;
			lastLayerId = 3; //draw from back to front
			float c = MitchellNetravali(2f - framePart); //far in the back
			float b = MitchellNetravali(1f - framePart);
			float a = MitchellNetravali(framePart); //close to front
			float layerAlphas[] = new float[] {c, b, a};
			float volume = 1f; //"volume" in the z direction that we've already allotted
			for (int layer = 0; layer < layerAlphas.length; layer++) {
				alpha[layer] = layerAlphas[layer] / volume;
				volume *= (1f - alpha[layer]); //subtract alpha * volume to get the covered volume
			}
		} else if (ipm.equals(res.getString(R.string.prefs_interpolation_mode_value_linear))) {
			// Layer 1 is drawn opaque and the newest layer over it with alpha framePart, so right
			// after a decode the older frame shows fully.
			framesToFadeInDec /= 2;
			lastLayerId = 1;
			alpha[0] = framePart; //close to front
			alpha[1] = 1f;		
		}
		
		// set up position coordinates array
		mFVertexBuffer.clear();
		float[] coords = null;
		
		switch (rotation) {
			case 0: //0
				 coords = coords_0;
				break;
				
			case 1: //90
				coords = coords_90;					
				break;
				
			case 2: //180
				coords = coords_180;
				break;
				
			case 3: //270
				coords = coords_270;
				break;
		}
		
		// put advances the position, which is reset to 0 before each draw below.
		mFVertexBuffer.put(coords);
		
		// With an RGB texture, decal takes the color from the texture and the alpha from
		// glColor4f, which is what sets each layer's weight.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_DECAL);
		
		// Enable GL blending
	    gl.glEnable(GL10.GL_BLEND);
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// draw the texture layers from back to front
		for (int layer = lastLayerId; layer >= 0; layer--)
	    {
			// For rotation 0 these pairs put u along screen y and v along screen x.
			float tx1 = texWidthRatio[layer], tx2 = 0.0f, 
				ty1 = 0.0f, ty2 = texHeightRatio[layer];
		    
		    if(isWideMode)
		    {
		    	/*
		    	 * Wide mode: show the part of the texture that matches
		    	 * the wallpaper's scroll offset.
		    	 */
		    	switch(rotation)
				{
				    case 0:
				    	// The invisible part (0.4) combined with the 2x scale keeps the window inside the
				    	// half-texture set in loadTexture. Offset 0 gives the range [0.8, 2] times
				    	// the half ratio, and offset 1 gives [0, 1.2].
				    	ty1 = Const.parallaxWallpaperScale * texHeightRatio[layer] * Const.parallaxWallpaperInvisiblePart * (1.0f - xOffsetWallpaper);
				    	ty2 = Const.parallaxWallpaperScale * texHeightRatio[layer] * (1 - Const.parallaxWallpaperInvisiblePart * xOffsetWallpaper); 
				    	break;
				    
				    // Rotations 1 and 3 slide the window along u instead of v; cases 2 and 3 swap
				    // the two ends used by cases 0 and 1.
				    case 1:
				    	tx2 = Const.parallaxWallpaperScale * texWidthRatio[layer] * (1.0f - Const.parallaxWallpaperInvisiblePart * xOffsetWallpaper);
				    	tx1 = Const.parallaxWallpaperScale * texWidthRatio[layer] * Const.parallaxWallpaperInvisiblePart * (1.0f - xOffsetWallpaper); 
				    	break;
				    	
				    case 2:
				    	ty1 = Const.parallaxWallpaperScale * texHeightRatio[layer] * (1.0f - Const.parallaxWallpaperInvisiblePart * xOffsetWallpaper);
				    	ty2 = Const.parallaxWallpaperScale * texHeightRatio[layer] * Const.parallaxWallpaperInvisiblePart * (1.0f - xOffsetWallpaper); 
				    	break;
				    	
				    case 3:
				    	tx1 = Const.parallaxWallpaperScale * texWidthRatio[layer] * (1.0f - Const.parallaxWallpaperInvisiblePart * xOffsetWallpaper);
				    	tx2 = Const.parallaxWallpaperScale * texWidthRatio[layer] * Const.parallaxWallpaperInvisiblePart * (1.0f - xOffsetWallpaper);
				    	break;
				}
		    }
		    
			// set up texture coordinates array
			float coords_tex[] = new float[] {
					tx1, ty1,
					tx2, ty1,
					tx1, ty2,
					tx2, ty2};		
	
			mTexBuffer.clear();
			mTexBuffer.put(coords_tex);
			// Both positions go back to 0, because GL reads from the current position.
			mFVertexBuffer.position(0);
			mTexBuffer.position(0);		
			
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[layer]);
			// The black color is ignored under decal; only the alpha counts.
			gl.glColor4f(0.0f, 0.0f, 0.0f, alpha[layer]);
			
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);
			
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
	
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    }
		
		// draw the warning picture on top if it is visible
		if (warningVisible)
			drawWarningFrame(gl);		
		
		// Sets lastPlaybackTimestamp, which the next frame's wait and deltaT use.
		computePlaybackFPS();
		
		if (framesToFadeIn > 0) {
			// We're also fading in and this GL frame counts
			framesToFadeIn -= framesToFadeInDec;
			// Starting from 4, steps of 1, 2 or 4 land exactly on zero while the interpolation
			// mode stays the same between decodes.
			if (framesToFadeIn == 0) {			
				// Posted to h so the view animation runs there and not on the GL thread.
				h.post(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
						a.setDuration(Const.FADE_IN_AFTER_FADE_OUT_MILIS);
						a.setFillAfter(true);
						fader.startAnimation(a);
					}
				});
			}			
		}
		
		// Runs after drawing, and the flag is cleared so the skip happens once.
		if(mIsFrameSkippingEnabled)
		{
			// skip to the next sheep
			decoder.playNext(false);

			mIsFrameSkippingEnabled = false;
		}
	}
	
	private void setupDraw2D(GL10 gl) {
		// GL drawing init
		gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    // Left 1 and right -1 mirror the x axis; with an identity modelview, the vertex arrays
	    // work directly in clip space.
	    gl.glOrthof(1f, -1f, -1f, 1f, 1f, -1f);
	    
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	/**
	 * Keeps the size used to center the logo and to size the warning; computePlaybackFPS restarts
	 * the frame timing from now.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int wid, int hei) {
		ElectricSheepApplication.debug("onSurfaceChanged: " + wid + "x" + hei);

		width = wid;
		height = hei;
		
		gl.glViewport(0, 0, width, height);
		setupDraw2D(gl);
		
		computePlaybackFPS();
	}
		
	/**
	 * ARGB_8888 keeps the images' alpha; the texture names must already exist, so it runs after
	 * glGenTextures.
	 */
	private void generateWarningTex(GL10 gl) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		noCreditsBmp = BitmapFactory.decodeResource(res, R.drawable.no_credits, opt);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[4]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, noCreditsBmp, 0);
		
		wifiOnlyBmp = BitmapFactory.decodeResource(res, R.drawable.wifi_only, opt);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[5]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, wifiOnlyBmp, 0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		// -1 marks names not yet generated, so the six names are created only once.
		if (glTextureIds[0] == -1) {
			gl.glGenTextures(glTextureIds.length, glTextureIds, 0);
		}
		generateWarningTex(gl);
		
		for (int i = 0; i < glTextureIds.length; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glTextureIds[i]);
			// Linear filters without mipmaps keep these textures usable, since the default
			// minification filter needs mipmaps.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}
		
	/**
	 * Does nothing until generateWarningTex has loaded the bitmaps, or when the reminder is
	 * switched off.
	 */
	private void blinkWarning() {
		if (!prefs.getBoolean(res.getString(R.string.prefs_key_remove_reminder), false) && ElectricSheepApplication.client != null) {
			currentWarningBmp = ElectricSheepApplication.client.isDownloadModeOnWifiOnlyButWifiNotEnabled() ? wifiOnlyBmp : noCreditsBmp;
			if (currentWarningBmp != null) {
				// The image covers [wx2, wx1] in clip space. At width 1080 a 270-pixel image gives
				// -1 to -0.5, and an offset in [0, 1.5) keeps it inside [-1, 1]; y works the same
				// way downward from 1.
				float wx1 = -1f + (2f * (float)currentWarningBmp.getWidth() / (float)width);
				float wx2 = -1f;
				
				float wXoff = rnd.nextFloat() * (1f - wx1);
				wx1 += wXoff;
				wx2 += wXoff;
				
				float wy1 = 1f - (2f * (float)currentWarningBmp.getHeight() / (float)height);
				float wy2 = 1f;
				
				float wYoff = rnd.nextFloat() * (1f + wy1);
				wy1 -= wYoff;
				wy2 -= wYoff;
				
				float coordsWarning[] = {
					wx2, wy2, 0f,
					wx1, wy2, 0f,
					wx2, wy1, 0f,
					wx1, wy1, 0f
				};
				warningFVertexBuffer.clear();
				warningFVertexBuffer.put(coordsWarning);
				
				// Stops early once credits and Wi-Fi allow downloads; otherwise it steps every 200
				// ms, showing on steps 0, 2, 4, 6 and 8, and ends hidden after step 9, when the
				// counter resets to 10 and then 0.
				h.post(new Runnable() {			
					@Override
					public void run() {						
						if (ElectricSheepApplication.sheepCredits.canDownloadSheep()
							&& !ElectricSheepApplication.client.isDownloadModeOnWifiOnlyButWifiNotEnabled()) {
							warningVisible = false;
							return;
						}
						
						if (warningBlinkState == 10) {
							warningBlinkState = 0;
							return;
						}
						h.postDelayed(this, 200);
						
						warningVisible = (warningBlinkState % 2) == 0;
						warningBlinkState++;
					}
				});
			}
		}
	}
	
	/**
	 * The offset only moves the window in wide mode; the notify wakes rendering so the scroll
	 * shows.
	 */
	public void setWallpaperXOffsets(float xOffset) {
		xOffsetWallpaper = xOffset;		
		notifyFrameChange(true);
	}
	
	/**
	 * The wake and refresh apply in standalone mode or in paused wallpaper mode; notify is allowed
	 * here because the method holds the renderer's lock.
	 */
	synchronized public void notifyFrameChange(boolean isDraw) {
		// we're now running
		if (pauseHandler != null && pauseSent)
			pauseHandler.sendEmptyMessage(1);
		pauseSent = false;
		
		boolean pausePlayBackIsTicked = isAnimationOnPause();
		
		if (rendererMode == Mode.WALLPAPER && !pausePlayBackIsTicked)
			ElectricSheepApplication.debug("notify frame change for wallpaper, battery above limit");
		else {
			ElectricSheepApplication.debug("notify frame change, refresh sheep: " + isDraw);
			framesDrawnOnLowBattery = 0;
			refreshSheepOnLowBattery = isDraw;
			notify();
		}
	}

	/**
	 * @return on API 21 and above, whether the battery saver is enabled;
	 *         below that, whether the battery is below the limit
	 */
	private boolean isBsModeEnabled()
	{
		boolean pauseAnimation = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			pauseAnimation = ElectricSheepApplication.batterySaverIsEnabled;
		}
		else
		{
			pauseAnimation = ElectricSheepApplication.isBelowBatteryLimit();
		}

		return pauseAnimation;
	}

	/**
	 * WALLPAPER alone allows wide mode and the paused frame limit; STANDALONE always queues the
	 * next frame.
	 */
	public enum Mode {
		STANDALONE,
		WALLPAPER,
	}
}
