package com.dalvibex.client.video;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The video view of the GL path; its touches go to the controller
 */
public class GLVideoView extends GLSurfaceView {
    public GLVideoView(Context context, VideoController controller) {
        super(context);
        setOnTouchListener(controller);
    }
}
