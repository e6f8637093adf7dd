/*
 * Turns touches on the video view into touch messages on the client's websocket, mapping view
 * coordinates to video coordinates. The owner sets the client, the RTSP mode and the video size
 * beforehand. Touches are forwarded only when a client is set and RTSP mode is off, and RTSP mode
 * starts on, so nothing is sent until setRtspMode(false).
 */
package com.dalvibex.client.video;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.dalvibex.client.DalviBexClient;
import com.dalvibex.sdk.DalviBexWebsocketClient;

/**
 * Sends the touches on the video to the stream server, scaled to the video's size
 */
public abstract class VideoController implements View.OnTouchListener {
    private DalviBexClient client = null;
    private boolean rtspMode = true;
    private Surface surface = null;
    /**
     * Width and height stay zero until setSize runs, so every scaled coordinate is 0 before then.
     */
    private int width = 0;
    private int height = 0;

    public VideoController(Activity activity) {
    }

    public void setClient(DalviBexClient client)    {   this.client = client;       }
    public void setRtspMode(boolean rtspMode)       {   this.rtspMode = rtspMode;   }
    public void setSurface(Surface surface)         {   this.surface = surface;     }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false when there is no websocket leaves the touch for the view to handle
        // itself.
        DalviBexWebsocketClient websocket = (client == null || rtspMode) ? null : client.getWebsocketClient();
        if (websocket == null)
            return false;
        // Scales by video size over view size: a touch at x=540 on a 1080-wide view with video
        // width 720 gives 540*720/1080 = 360.
        int x = (int) (event.getX() * width / view.getWidth());
        int y = (int) (event.getY() * height / view.getHeight());
        int id = event.getPointerId(event.getActionIndex());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                websocket.sendTouchEvent(true, id, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                websocket.sendTouchMove(x, y, width, height, id, true);
                return true;
            case MotionEvent.ACTION_UP:
                websocket.sendTouchEvent(false, id, x, y);
                return true;
            // Other actions, such as extra-finger ACTION_POINTER_DOWN/UP and ACTION_CANCEL, are
            // not sent and are left to the view.
            default:
                return false;
        }
    }
}
