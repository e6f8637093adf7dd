/*
 * A VideoController named "software" by getControllerName; its touch handling is inherited
 * unchanged.
 */
package com.dalvibex.client.video;

import android.app.Activity;

public class SoftwareVideoController extends VideoController {
    public SoftwareVideoController(Activity activity) {
        super(activity);
    }

    public static String getControllerName() {
        return "software";
    }
}
