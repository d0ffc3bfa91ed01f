/*
 * Hosts the Electric Sheep animation inside a view container, sharing one SheepRenderer through
 * ElectricSheepApplication.renderer so a new manager reuses the existing renderer instead of
 * building a second one. initAnimation must run first: it sets mDisplay and mRenderer, which the
 * other methods use. runAnimation binds the current fader and GL views, chooses whether to play
 * the intro fade, and resumes GL drawing; pauseAnimation pauses it; displayConfigurationChanged
 * pushes the new screen rotation to the renderer.
 */
package com.belrito.electricsheep;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrito.electricsheep.daydream.interfaces.ViewContainerAdapter;

public class AnimationManager {
	// animation viewer objects
	private SheepRenderer	mRenderer = null;
	private ImageView		mFader = null;
	private GLSurfaceView	mGLsheep = null;
	private Context			mContext = null;
	private Display			mDisplay = null;

	private ViewContainerAdapter mViewContainerAdapter = null;
	
	public AnimationManager(Context context, ViewContainerAdapter vca) {
		mContext = context;
		mViewContainerAdapter = vca;
	}
	
    public void initAnimation() {
		WindowManager wnd = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wnd.getDefaultDisplay();

	    // Reuse the application-wide renderer if one exists, and create and publish one only when
	    // it is null.
	    mRenderer = ElectricSheepApplication.renderer;
	    
		if (mRenderer == null) {
			mRenderer = new SheepRenderer(mContext, SheepRenderer.Mode.STANDALONE);
			ElectricSheepApplication.renderer = mRenderer;
		}
			
		// The mode is set even on a reused renderer, which may have been left in another mode.
		mRenderer.setMode(SheepRenderer.Mode.STANDALONE);
		ElectricSheepApplication.notifyFrameChange();
		mRenderer.setRotation(ElectricSheepApplication.getDisplayRotation(mDisplay));
		mRenderer.notifyFrameChange(false);
		mRenderer.unsetPauseHandler();
		setListeners();
	}
   
    
    private void setListeners() {
        mFader = (ImageView) mViewContainerAdapter.findViewById(R.id.Fade);
        
    	GLSurfaceView newGLsheep = (GLSurfaceView) mViewContainerAdapter.findViewById(R.id.GLsheep);
    	
    	// A GLSurfaceView accepts setRenderer only once, so the renderer is attached only when the
    	// layout has produced a new view instance.
    	if (newGLsheep != mGLsheep) {
    		mGLsheep = newGLsheep;
    		mGLsheep.setRenderer(mRenderer);
    		mGLsheep.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    	}
    }

    
    public void runAnimation() {
    	// Must come first so the fader and onResume act on the current views and not on ones left
    	// over from an earlier layout.
    	setListeners();
    	mRenderer.setFader(mFader);
    	mRenderer.notifyFrameChange(false);
    	
    	// A frame drawn less than 500 ms ago means the animation was just on screen: for example,
    	// 300 ms ago hides the fader, while 2 s ago shows it and starts the intro fade.
    	long comparingTimeMillis = 500;
    	if (System.currentTimeMillis() - ElectricSheepApplication.lastFrameTimestamp < comparingTimeMillis) {
		    mFader.setVisibility(View.GONE);
    	}
    	else {
		    mFader.setVisibility(View.VISIBLE);
		    mRenderer.introFade();
    	}

    	mGLsheep.onResume();
    	ElectricSheepApplication.client.refreshSheep(false);
    }
    
    public void pauseAnimation() {
    	mGLsheep.onPause();
    }
    
    public void displayConfigurationChanged() {
		mRenderer.setRotation(ElectricSheepApplication.getDisplayRotation(mDisplay));
		mRenderer.notifyFrameChange(false);	
    }
    
    public SheepRenderer getRenderer() 
    {
    	return mRenderer;
    }
}
