/*
 * Adapts a DreamService to ViewContainerAdapter, so that code written for view lookup can run
 * inside a daydream. Each lookup by resource id goes to the service's own findViewById on its
 * content view.
 */
package com.belrito.electricsheep.daydream;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.dreams.DreamService;
import android.view.View;

import com.belrito.electricsheep.daydream.interfaces.ViewContainerAdapter;

public class DreamServiceViewFinder implements ViewContainerAdapter {

    private DreamService mDreamService = null;

    public DreamServiceViewFinder(DreamService dreamService) {
        mDreamService = dreamService;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View findViewById(int resourceId) {
        return mDreamService.findViewById(resourceId);
    }
}
