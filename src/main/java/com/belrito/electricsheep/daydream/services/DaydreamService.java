/*
 * Shows the animation as a non-interactive fullscreen daydream. On attach it sets the content
 * layout first, so the finder can resolve views from service_layout. It then builds and
 * initializes an AnimationManager over a DreamService-backed finder. Starting and stopping the
 * dream runs and pauses the animation, and configuration changes are forwarded to the manager.
 */
package com.belrito.electricsheep.daydream.services;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.service.dreams.DreamService;

import com.belrito.electricsheep.AnimationManager;
import com.belrito.electricsheep.R;
import com.belrito.electricsheep.daydream.DreamServiceViewFinder;
import com.belrito.electricsheep.daydream.interfaces.ViewContainerAdapter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DaydreamService extends DreamService {

    private AnimationManager mAnimationManager = null;
    private ViewContainerAdapter mViewContainerAdapter = null;

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Initializing daydream service layout and display.
        initDaydream();

        mViewContainerAdapter = new DreamServiceViewFinder(this);
        mAnimationManager = new AnimationManager(getApplicationContext(), mViewContainerAdapter);
        mAnimationManager.initAnimation();
    }

    private void initDaydream() {
        // With interaction off, DreamService ends the dream when the user touches the screen.
        setInteractive(false);
        setFullscreen(true);
        setContentView(R.layout.service_layout);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Relies on onAttachedToWindow having created mAnimationManager; DreamService attaches the
        // window before dreaming starts.
        mAnimationManager.runAnimation();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        mAnimationManager.pauseAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mAnimationManager.displayConfigurationChanged();
    }
}
