/*
 * Adapts an Activity to ViewContainerAdapter, so code written against that interface can resolve
 * views by resource id in the activity's layout without knowing the container type.
 */
package com.belrito.electricsheep.daydream;

import android.app.Activity;
import android.view.View;

import com.belrito.electricsheep.daydream.interfaces.ViewContainerAdapter;

public class ActivityViewFinder implements ViewContainerAdapter {

    private Activity mActivity = null;

    public ActivityViewFinder(Activity activity) {
        mActivity = activity;
    }

    @Override
    public View findViewById(int resourceId) {
        return mActivity.findViewById(resourceId);
    }
}
