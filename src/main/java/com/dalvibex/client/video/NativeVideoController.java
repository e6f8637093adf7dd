/*
 * A VideoController named "native" by getControllerName; touch handling is inherited unchanged.
 */
package com.dalvibex.client.video;

import android.app.Activity;

public class NativeVideoController extends VideoController {
    public NativeVideoController(Activity activity) {
        super(activity);
    }

    public static String getControllerName() {
        return "native";
    }
}
