/*
 * Hides whether views are looked up in an activity or a dream service.
 */
package com.belrito.electricsheep.daydream.interfaces;

import android.view.View;

public interface ViewContainerAdapter {
    View findViewById(int resourceId);
}
