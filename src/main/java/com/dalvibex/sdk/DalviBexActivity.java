/*
 * Full-screen activity that plays a streamed, interactive ad under a web banner and, once the ad
 * ends, shows an end screen with a download button. onCreate reads intent extras and DalviBex
 * settings and builds the views. In "cloud" mode, the default, it also picks a video controller
 * and either a plain SurfaceView or a GL view, then startClient connects a DalviBexClient over
 * RTSP or HTML5 and starts playback; "full_capacity" mode skips the stream and counts as complete
 * at once. Messages posted to the FrameHandler, which the client also receives, reach
 * handleMessage, which shows toasts, requests GL frames, shows the end screen or finishes. onPause
 * stops the stream and builds the end screen; closeAd and onBackPressed ask for confirmation until
 * adCompleted is set, then hand the result code to the listener and finish. The static flags
 * portraitMode, backPressed and downloadShown outlive the instance, so onCreate resets or re-reads
 * them.
 */
package com.dalvibex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvibex.android.sdk.R;
import com.dalvibex.client.DalviBexClient;
import com.dalvibex.client.video.GLVideoView;
import com.dalvibex.client.video.NativeVideoController;
import com.dalvibex.client.video.SoftwareVideoController;
import com.dalvibex.client.video.VideoController;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Doubles as the GLSurfaceView renderer for the GL video path and as the holder callback for
 * whichever video view is built, so the GL and surface lifecycle calls at the end of the class
 * land here.
 */
public class DalviBexActivity extends Activity implements GLSurfaceView.Renderer, SurfaceHolder.Callback {
    /**
     * Banner across the top; its height is 1/10 of the screen in portrait and 1/8 in landscape,
     * the space the video size calculation leaves free.
     */
    protected WebView topWebView = null;
    /**
     * Dim-screen wake lock, acquired in onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set by startClient and cleared by stopClient; while it is non-null startClient does nothing,
     * so one activity drives one client at a time.
     */
    private DalviBexClient client = null;
    /**
     * Surface of the video view's holder, taken in onCreate and handed to the client.
     */
    private Surface surface = null;
    /**
     * Recreated in onResume and cleared in onPause; startClient gives the client whichever
     * instance is current at that moment.
     */
    private Handler handler = null;
    /**
     * From the "builtinVideo" extra: true uses a plain SurfaceView with the controller as touch
     * listener, false a GLVideoView drawn on request with this class as renderer.
     */
    private boolean builtinVideo = true;
    /**
     * Fixed buffer size of the video surface and the size passed to the controller, computed in
     * onCreate from the screen height.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * When true, onPause posts ShowTopWebViewRunnable to bring the banner back before building the
     * end screen.
     */
    boolean topWebViewHidden = false;
    LinearLayout rootLayout = null;
    FrameLayout contentFrame = null;
    private LinearLayout videoContainer = null;
    /**
     * Counts down the playable duration in one-second ticks; stopClient cancels it.
     */
    CountDownTimer closeTimer = null;
    /**
     * Same duration and tick as closeTimer; onCreate starts it right away only when there is no
     * main page URL.
     */
    CountDownTimer rewardTimer = null;
    WebView mainWebView = null;
    private ImageView backgroundImage = null;
    ImageView downloadButton = null;
    private ImageView downloadOnImage = null;
    /**
     * Set by onPause and immediately in full_capacity mode; until then closing or going back opens
     * the exit dialog instead of finishing.
     */
    boolean adCompleted = false;
    /**
     * Set when the exit dialog opens; a back press while it is set clears it instead of finishing.
     */
    boolean dialogShown = false;
    VideoController videoController = null;
    SurfaceView videoView = null;
    /**
     * Starts as no reward; a back press after completion switches it to rewarded, and each
     * finishing path passes it to setResult and the listener.
     */
    int resultCode = DalviBexListener.RESULT_CODE_AD_NO_REWARD;
    private LinearLayout dimOverlay = null;
    /**
     * Black layer stacked above the video inside the content frame, visible from the start.
     */
    LinearLayout videoCover = null;
    private LinearLayout buttonLayout = null;
    /**
     * Unscaled button images, held only while showDownloadButton builds the scaled copies, then
     * recycled.
     */
    private Bitmap bmpDownloadOff = null;
    private Bitmap bmpDownloadOn = null;
    /**
     * Scaled button images used by the end screen; recycleScaledBitmaps frees them in onDestroy.
     */
    Bitmap bmpDownloadOffScaled = null;
    Bitmap bmpDownloadOnScaled = null;
    DalviBexListener listener = null;
    /**
     * Frame count and window start for the render rate that onDrawFrame logs about every ten
     * seconds.
     */
    private int frameCount = 0;
    private long lastFpsTime = 0L;
    /**
     * Static; overwritten from the "useRTSP" extra when a client is created and read again by
     * stopClient to pick the matching stop call.
     */
    private static boolean useRtsp = true;
    /**
     * From the "portraitMode" extra; decides the requested orientation, the video size, the
     * client's orientation argument and the reference size used to scale the button.
     */
    static boolean portraitMode = true;
    /**
     * Set by a back press after completion so that the onPause following finish does not build the
     * end screen.
     */
    static boolean backPressed = false;
    /**
     * Set once the end screen is shown; blocks a second build and the failure and show-ad
     * runnables.
     */
    static boolean downloadShown = false;
    /**
     * From the "display_mode" extra, "cloud" when absent; decides which layout onCreate builds and
     * whether stopClient has a stream to stop.
     */
    String displayMode;

    /**
     * Turns a button drawable into a bitmap for scaling. A null drawable is swapped for the
     * default button resource, a BitmapDrawable yields its own bitmap, and any other drawable is
     * painted into a new ARGB_8888 bitmap of its intrinsic size. On an exception it retries with
     * the default resource.
     */
    private Bitmap drawableToBitmap(Drawable source) {
        Drawable drawable = source;
        Bitmap bitmap = null;
        try {
            if (drawable == null)
                drawable = getResources().getDrawable(R.drawable.defaultdownloadoff);
            if ((drawable instanceof BitmapDrawable)) {
                BitmapDrawable bmpDraw = (BitmapDrawable) drawable;
                if (bmpDraw.getBitmap() != null)
                    return bmpDraw.getBitmap();
            }
            // Drawables without a size, such as a ColorDrawable reporting -1, get a 1x1 bitmap
            // because createBitmap rejects zero or negative dimensions.
            if ((drawable.getIntrinsicWidth() <= 0) || (drawable.getIntrinsicHeight() <= 0))
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            DalviBexLog.logException(e);
            drawable = getResources().getDrawable(R.drawable.defaultdownloadoff);
            if ((drawable instanceof BitmapDrawable)) {
                BitmapDrawable bmpDraw = (BitmapDrawable) drawable;
                if (bmpDraw.getBitmap() != null)
                    return bmpDraw.getBitmap();
            }
            bitmap = null;
        }
        // Stretches the drawable over the whole bitmap, so a 1x1 bitmap holds a single pixel of
        // it.
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Skips null and already recycled bitmaps, so it can be called on fields that were cleared or
     * recycled earlier; failures are logged, not thrown.
     */
    private synchronized void recycleBitmap(Bitmap bmp) {
        if ((bmp != null) && (!bmp.isRecycled()))
            try {

                bmp.recycle();

                DalviBexLog.log("DalviBex", "bitmap recycled");
            } catch (Exception e) {
                DalviBexLog.logException(e);
            }
    }

    /**
     * Dispatches on message.what: 1 shows message.obj as a toast, 2 finishes with the current
     * result code, 3 asks the GL view for a frame, 4 shows the ad end screen on the UI thread;
     * other codes are ignored.
     */
    void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                showToast((String) message.obj);
                break;
            // Unlike closeAd, this path neither stops the client nor reports an event; onPause,
            // which runs during finish, stops the stream if the end screen is not up yet.
            case 2:
                setResult(resultCode);

                if (listener != null) {
                    listener.onAdClosed(resultCode);
                }

                finish();
                break;
            // Only the GL view needs this: it renders when dirty, so nothing is drawn until
            // requestRender is called.
            case 3:
                if (!builtinVideo)
                    ((GLSurfaceView) videoView).requestRender();
                break;
            case 4:
                if (!downloadShown)
                    runOnUiThread(new ShowAdRunnable(this));
                break;
            default:break;
        }
    }

    /**
     * Creates, connects and starts the stream client once; a call while client is set does
     * nothing. Connection data come from intent extras: useRTSP (default true), host, port as a
     * string that is parsed here, watchdogTimeout (default 3) and dropLateVFrame (default -1).
     */
    private void startClient(Surface targetSurface) {
        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales the music volume to a 0..15 range with integer division: volume 5 of maximum 25
        // gives 5*15/25 = 3.
        int vol = mgr.getStreamVolume(AudioManager.STREAM_MUSIC) * 15 / max;
        if (client == null) {
            Intent intent = getIntent();
            useRtsp = getIntent().getBooleanExtra("useRTSP", true);
            videoController.setRtspMode(useRtsp);
            String host = intent.getStringExtra("host");
            int port = Integer.parseInt(intent.getStringExtra("port"));
            int watchdogTimeout = intent.getIntExtra("watchdogTimeout", 3);
            int dropLateVideoFrameThreshold = intent.getIntExtra("dropLateVFrame", -1);
            client = new DalviBexClient();
            client.setApplicationContext(getApplicationContext());
            client.setActivity(this);
            client.setSurface(targetSurface);
            client.setVideoView(videoView);
            client.setHandler(handler);
            // The last argument is 0 for portrait and 1 for landscape.
            client.configure(DalviBex.getInstance().getDisplayId(), DalviBex.getInstance().getGoogleAdId(),
                    DalviBex.getInstance().getInstanceId(), vol, portraitMode ? 0 : 1);
            if(useRtsp) {
                // After a failed connect the method returns with client still assigned, so later
                // startClient calls do nothing and stopClient still stops it. The failure runnable
                // is skipped once the end screen is up.
                if (!client.connect(host, port)) {
                    showToast("Ad display failed");
                    if (!downloadShown)
                        runOnUiThread(new FailedStreamRunnable(this));
                    return;
                }
            }else{
                if (!client.connect(DalviBex.getInstance().getHtml5Url())) {
                    showToast("Ad display failed");
                    if (!downloadShown)
                        runOnUiThread(new FailedStreamRunnable(this));
                    return;
                }
            }
            // Audio is turned off here, and the client's video flag follows builtinVideo.
            client.setAudioEnabled(false);
            client.setVideoEnabled(builtinVideo);
            client.setDropLateVideoFrame(dropLateVideoFrameThreshold);
            client.setWatchdogTimeout(watchdogTimeout);
            client.start();
            // The controller receives the client only after start; stopClient detaches it before
            // tearing the client down.
            videoController.setClient(client);
            if (useRtsp) {
                client.playRtsp();
            }else {
                // In HTML5 mode the controller gets the client's surface before playHtml5 starts.
                videoController.setSurface(client.getSurface());
                client.playHtml5();
            }
        }
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Tears down the stream in cloud mode and reports the session. It can run more than once
     * (onPause, closeAd, back press); after the first run client is null, so only the controller
     * detach and the timer cancel repeat.
     */
    final void stopClient() {
        if (displayMode.equalsIgnoreCase("cloud")) {
            videoController.setClient(null);
            if (closeTimer != null)
                try {
                    closeTimer.cancel();
                } catch (Exception e) {
                    DalviBexLog.logException(e);
                }
            if (client != null) {
                // Reads decoded fps and failure ratio before stopPlayback, since the client
                // reference is dropped right after.
                DalviBex.getInstance().reportFinished(client.getDecodedFps(), client.getFailureRatio());

                client.stopPlayback();

                // Uses the stop call that matches the connect path chosen by useRtsp in
                // startClient.
                if(useRtsp) {
                    client.stopRtsp();
                }else {
                    client.stopHtml5();
                }
                client.setSurface(null);
                client = null;
            }
        } else {
            DalviBex.getInstance().reportFinished(0f, 0f); // no stream, no client in this mode
        }
    }

    /**
     * Called from onDestroy; nulls each field after recycling so nothing later uses a recycled
     * bitmap.
     */
    private synchronized void recycleScaledBitmaps() {
        DalviBexLog.log("DalviBex", "bmpDownloadOffScaled ->");
        recycleBitmap(bmpDownloadOffScaled);
        bmpDownloadOffScaled = null;
        DalviBexLog.log("DalviBex", "bmpDownloadOnScaled ->");
        recycleBitmap(bmpDownloadOnScaled);
        bmpDownloadOnScaled = null;
    }

    /**
     * Builds the end screen once, unless a back press already started closing. It scales the off
     * and on button images to the background image's current size, swaps in a new ImageView with
     * touch and click listeners, shows the dim overlay and background, and turns off touch on the
     * video.
     */
    final void showDownloadButton() {
        if (!backPressed)
            if (!downloadShown) {
                bmpDownloadOff = drawableToBitmap(downloadButton.getDrawable());
                bmpDownloadOn = drawableToBitmap(downloadOnImage.getDrawable());

                // Button art is treated as sized against a 720x1280 screen (1280x720 in
                // landscape). Example in portrait: a 360x128 image gives scaleX 0.5 and scaleY
                // 0.1, so on a 1080x1728 background the result is 540x172.
                float scaleX;
                float scaleY;
                if(portraitMode){
                    scaleX = this.bmpDownloadOff.getWidth() / 720f;
                    scaleY = this.bmpDownloadOff.getHeight() /1280f;
                }else{
                    scaleX = this.bmpDownloadOff.getWidth() / 1280f;
                    scaleY = this.bmpDownloadOff.getHeight() / 720f;
                }
                try {
                    bmpDownloadOffScaled = Bitmap.createScaledBitmap(this.bmpDownloadOff, (int) (this.backgroundImage.getWidth() * scaleX),
                            (int) (this.backgroundImage.getHeight() * scaleY), true);
                    bmpDownloadOnScaled = Bitmap.createScaledBitmap(this.bmpDownloadOn, (int) (this.backgroundImage.getWidth() * scaleX),
                            (int) (this.backgroundImage.getHeight() * scaleY), true);
                } catch (Exception e) {
                    DalviBexLog.logException(e);
                    bmpDownloadOffScaled = bmpDownloadOff; // not laid out yet: the button keeps its own size
                    bmpDownloadOnScaled = bmpDownloadOn;
                    // Moving the originals into the scaled fields and nulling them keeps the
                    // recycle calls below from freeing bitmaps still in use.
                    bmpDownloadOff = bmpDownloadOn = null;
                }
                DalviBexLog.log("DalviBex", "bmpDownloadOff ->");
                recycleBitmap(bmpDownloadOff);
                bmpDownloadOff = null;
                DalviBexLog.log("DalviBex", "bmpDownloadOn ->");
                recycleBitmap(bmpDownloadOn);
                bmpDownloadOn = null;
                // A fresh ImageView replaces the placeholder from onCreate, keeping the button as
                // buttonLayout's only child.
                buttonLayout.removeView(downloadButton);
                downloadButton = new ImageView(this);
                downloadButton.setImageBitmap(bmpDownloadOffScaled);
                buttonLayout.addView(this.downloadButton);
                this.downloadButton.forceLayout();
                this.buttonLayout.forceLayout();
                this.downloadButton.setOnTouchListener(new DownloadOffTouchListener(this));
                this.downloadButton.setOnClickListener(new DownloadOffClickListener(this));

                dimOverlay.setVisibility(View.VISIBLE);
                backgroundImage.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                this.buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // Top padding of half the background height puts the centred button in the lower
                // half of the screen.
                this.buttonLayout.setPadding(0, this.backgroundImage.getHeight() / 2, 0, 0);
                this.downloadButton.setLayoutParams(buttonParams);
                this.downloadButton.setVisibility(View.VISIBLE);
                // On the built-in path the controller was the video's touch listener; removing it
                // stops touches going to the controller.
                if (builtinVideo && videoView != null)
                    videoView.setOnTouchListener(null);
                if (videoView != null) // none in full capacity mode
                    videoView.setEnabled(false);
                // Set last, so an exception thrown earlier in this block leaves the flag clear and
                // a later call can try again.
                downloadShown = true;
            }
    }

    /**
     * Marks the dialog as shown before building it; ExitConfirmListener and ExitCancelListener
     * decide what each button does. Errors while building are logged and the flag stays set.
     */
    private void showExitDialog() {
        try {

            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title);
            builder.setMessage(R.string.dialog_text);
            builder.setPositiveButton(R.string.dialog_yes, new ExitConfirmListener(this));
            builder.setNegativeButton(R.string.dialog_no, new ExitCancelListener(this));
            builder.create().show();
        } catch (Exception e) {
            DalviBexLog.logException(e);
        }
    }

    /**
     * Close-button path: before completion and with no dialog open it asks for confirmation;
     * otherwise it stops the stream, reports "click_close" and finishes with resultCode unchanged,
     * unlike a back press, which marks the ad rewarded.
     */
    public final void closeAd() {
        if ((!adCompleted) && (!dialogShown))
            showExitDialog();
        else {
            stopClient();
            DalviBex.getInstance().reportEvent("click_close");
            setResult(resultCode);
            if (listener != null) {
                listener.onAdClosed(resultCode);
            }
            finish();
        }
    }

    /**
     * Three cases: not completed with no dialog opens the exit dialog; completed with no dialog
     * finishes as rewarded; any state with the dialog flag set just clears the flag, so the next
     * back press is handled afresh.
     */
    @Override
    public void onBackPressed() {
        if ((!adCompleted) && (!dialogShown))
            showExitDialog();
        else if ((this.adCompleted) && (!this.dialogShown)) {
            // Set before finish so that showDownloadButton, called from the onPause that finish
            // triggers, does nothing.
            backPressed = true;
            stopClient();
            DalviBex.getInstance().reportEvent("click_back");
            resultCode = DalviBexListener.RESULT_CODE_AD_REWARDED;
            setResult(resultCode);

            if (listener != null) {
                listener.onAdClosed(resultCode);
            }
            finish();
        } else if (dialogShown == true) {
            dialogShown = false;
        }
    }

    /**
     * Builds the whole screen in one pass: main and top WebViews, end-screen views, orientation,
     * full-screen window flags, the video size, then a layout chosen by display_mode. In cloud
     * mode it ends by calling startClient, so the stream starts before onResume runs.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags are static and keep the previous ad's values, so each new activity clears
        // them.
        backPressed = false;
        downloadShown = false;
        handler = new FrameHandler(this);
        Intent intent = getIntent();

        // The listener is read once here; replacing it in DalviBex later does not reach this
        // activity.
        listener = DalviBex.getInstance().getListener();

        mainWebView = new WebView(this);

        mainWebView.setBackgroundColor(Color.BLACK);
        mainWebView.setWebViewClient(new MainWebViewClient(this));
        mainWebView.setWebChromeClient(new WebChromeClient());
        mainWebView.setHorizontalScrollBarEnabled(false);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setOnTouchListener(new WebViewTouchListener());
        mainWebView.setOnLongClickListener(new WebViewLongClickListener());
        mainWebView.setLongClickable(false);
        mainWebView.getSettings().setSupportZoom(false);
        mainWebView.getSettings().setLoadsImagesAutomatically(true);
        mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Clearing the cache together with LOAD_NO_CACHE makes the page load from the network each
        // time.
        mainWebView.clearCache(true);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainWebView.getSettings().setDisplayZoomControls(false);
        }
        mainWebView.setScrollContainer(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) // only @JavascriptInterface methods reach the page
            mainWebView.addJavascriptInterface(new JsBridge(this), "Android");
        mainWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The main page is optional; when it is absent, cloud mode starts rewardTimer itself.
        String mainPageUrl = DalviBex.getInstance().getHtmlBeginUrl();
        if (mainPageUrl != null)
            mainWebView.loadUrl(mainPageUrl);
        backgroundImage = new ImageView(this);
        backgroundImage.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundImage.setVisibility(View.INVISIBLE);
        // The end-screen background loads asynchronously and stays invisible until
        // showDownloadButton.
        String backgroundUrl = DalviBex.getInstance().getEndPopupUrl();
        if (backgroundUrl != null)
            new ImageLoadTask(backgroundImage).execute(backgroundUrl);
        downloadButton = new ImageView(this);
        // downloadOnImage is not added to any layout here; it only holds the pressed-state image
        // that showDownloadButton scales.
        downloadOnImage = new ImageView(this);
        new ImageLoadTask(downloadButton).execute(DalviBex.getInstance().getDownloadBtUrlOff());
        new ImageLoadTask(downloadOnImage).execute(DalviBex.getInstance().getDownloadBtUrlOn());
        dimOverlay = new LinearLayout(this);
        LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dimOverlay.setLayoutParams(fullParams);

        dimOverlay.setBackgroundColor(Color.BLACK);

        // View.setAlpha exists from API 11, and this check also leaves out API 11 itself; where it
        // is skipped the overlay stays opaque black.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            dimOverlay.setAlpha(0.75F);
        dimOverlay.setVisibility(View.INVISIBLE);
        buttonLayout = new LinearLayout(this);
        buttonLayout.setLayoutParams(fullParams);
        buttonLayout.addView(downloadButton);
        // Hidden at the bottom centre until showDownloadButton replaces it.
        downloadButton.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER | Gravity.BOTTOM;
        downloadButton.setLayoutParams(buttonParams);
        builtinVideo = intent.getBooleanExtra("builtinVideo", true);
        // Created here but acquired only in onResume.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GAClient");

        //强制屏幕方向
        portraitMode = intent.getBooleanExtra("portraitMode", true);

        // The sensor variants, which allow both landscape or both portrait directions, exist from
        // Gingerbread; older versions get the fixed orientation.
        if(!portraitMode){
            setRequestedOrientation( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            setRequestedOrientation( (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature has to run before setContentView, which comes later in each layout
        // branch.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if(portraitMode) {
            //viwew dimension caculation: 9/10 of screen height;


            this.viewHeight = metrics.heightPixels * 9 / 10;
            // Portrait: height is 9/10 of the screen and width follows 480:800. Example: a
            // 1920-pixel-high screen gives 1728, and 1728*480/800 = 1036.
            this.viewWidth = (this.viewHeight * 480 / 800);
        }else{
            //viwew dimension caculation: 7/8 of screen height;

            this.viewHeight = metrics.heightPixels * 7 / 8;
            // Landscape: height is 7/8 of the screen and width follows 800:480. Example: 1080
            // gives 945, and 945*800/480 = 1575.
            this.viewWidth = (this.viewHeight * 800 / 480);
        }
        //强制屏幕方向end

        DalviBexLog.log("DalviBex",
                String.format("View dimension = %dx%d", this.viewWidth, this.viewHeight));
        // Immersive sticky mode from KitKat hides the status and navigation bars and lets a swipe
        // bring them back only briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        this.rootLayout = new LinearLayout(this);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.rootLayout.setBackgroundColor(16711935);
        this.topWebView = new WebView(this);
        this.topWebView.setBackgroundColor(Color.BLACK);
        this.topWebView.setWebViewClient(new TopWebViewClient(this));
        this.topWebView.setWebChromeClient(new WebChromeClient());
        this.topWebView.setHorizontalScrollBarEnabled(false);
        this.topWebView.setVerticalScrollBarEnabled(false);
        this.topWebView.setOnTouchListener(new WebViewTouchListener());
        this.topWebView.setOnLongClickListener(new WebViewLongClickListener());
        this.topWebView.setLongClickable(false);
        this.topWebView.getSettings().setSupportZoom(false);
        this.topWebView.getSettings().setLoadsImagesAutomatically(true);
        this.topWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        this.topWebView.clearCache(true);
        this.topWebView.getSettings().setJavaScriptEnabled(true);
        this.topWebView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.topWebView.getSettings().setDisplayZoomControls(false);
        }
        this.topWebView.setScrollContainer(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.topWebView.addJavascriptInterface(new JsBridge(this), "Android");
        // Reads the extra again, with the same result as portraitMode; the banner takes the 1/8 or
        // 1/10 of the screen height not given to the video.
        if (!intent.getBooleanExtra("portraitMode", true)){
            this.topWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, metrics.heightPixels
                    / 8));
        }else{
            this.topWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, metrics.heightPixels
                    / 10));
        }
        String topBannerUrl = DalviBex.getInstance().getTopBannerUrl();

        this.topWebView.loadUrl(topBannerUrl);
        this.contentFrame = new FrameLayout(this);
        this.contentFrame.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.contentFrame.setForegroundGravity(Gravity.CENTER);
        this.contentFrame.setBackgroundColor(16711935);
        this.displayMode = intent.getStringExtra("display_mode");
        if (this.displayMode == null)
            this.displayMode = "cloud";
        if (this.displayMode.equalsIgnoreCase("cloud")) {
            this.videoContainer = new LinearLayout(this);
            this.videoContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.videoContainer.setGravity(Gravity.CENTER);
            this.videoContainer.setBackgroundColor(16711935);
            this.closeTimer = new CloseTimer(this, DalviBex.getInstance().getPlayableDuration(), 1000L);
            // A missing controller name selects NativeVideoController; an unrecognised name
            // selects SoftwareVideoController.
            String controllerName = intent.getStringExtra("controller");
            if (controllerName == null)
                this.videoController = new NativeVideoController(this);
            else if (controllerName.equals(NativeVideoController.getControllerName()))
                this.videoController = new NativeVideoController(this);
            else if (controllerName.equals(SoftwareVideoController.getControllerName()))
                this.videoController = new SoftwareVideoController(this);
            else
                this.videoController = new SoftwareVideoController(this);
            if (this.builtinVideo) {
                this.videoView = new SurfaceView(this);
                this.videoView.getHolder().addCallback(this);
                // setFixedSize makes the surface buffer viewWidth x viewHeight, and the system
                // scales it to the view's actual size.
                this.videoView.getHolder().setFixedSize(this.viewWidth, this.viewHeight);
                this.surface = this.videoView.getHolder().getSurface();
                this.videoView.setBackgroundColor(16711935);
            } else {
                this.videoView = new GLVideoView(this,this.videoController);
                this.videoView.getHolder().addCallback(this);
                this.videoView.getHolder().setFixedSize(this.viewWidth, this.viewHeight);
                // setRenderMode may only be called after setRenderer; drawing then waits for
                // requestRender, which message 3 sends.
                this.surface = this.videoView.getHolder().getSurface();
                ((GLSurfaceView) this.videoView).setRenderer(this);
                ((GLSurfaceView) this.videoView).setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                DalviBexLog.log("DalviBex", "Use software video decoder.");
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                videoView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            // Keeps the screen on while the video view is visible, alongside the wake lock.
            videoView.setKeepScreenOn(true);

            videoCover = new LinearLayout(this);
            videoCover.setLayoutParams(fullParams);
            videoCover.setBackgroundColor(Color.BLACK);
            videoCover.setVisibility(View.VISIBLE);
            this.videoController.setSize(this.viewWidth, this.viewHeight);
            this.rootLayout.setBackgroundColor(Color.BLACK);
            // Children of the FrameLayout stack in the order added: video, black cover, main page,
            // dim overlay, background image and, on top, the button layout.
            this.rootLayout.addView(this.topWebView);
            this.videoContainer.addView(this.videoView);
            this.contentFrame.addView(this.videoContainer);
            this.contentFrame.addView(this.videoCover);
            this.contentFrame.addView(this.mainWebView);
            this.contentFrame.addView(this.dimOverlay);
            this.contentFrame.addView(this.backgroundImage);
            this.contentFrame.addView(this.buttonLayout);
            this.rootLayout.addView(this.contentFrame);
            // On the built-in path, touches on the video go to the controller until
            // showDownloadButton removes the listener.
            if (this.builtinVideo)
                this.videoView.setOnTouchListener(this.videoController);
            this.rewardTimer = new RewardTimer(this, DalviBex.getInstance().getPlayableDuration(), 1000L);
            setContentView(this.rootLayout);
            // When a main page exists, the timer is not started here.
            if (mainPageUrl == null)
                this.rewardTimer.start();

            // Starts the stream right away with the holder's Surface; cloud mode is the only
            // branch that creates a client.
            startClient(this.surface);

        } else if (this.displayMode.equalsIgnoreCase("full_capacity")) {
            // No stream and no client: the layout holds only the banner and the content frame, and
            // adCompleted is set so back and close finish without a dialog.
            this.rootLayout.setBackgroundColor(Color.BLACK);
            this.rootLayout.addView(this.topWebView);
            this.backgroundImage.setVisibility(View.VISIBLE);
            this.rootLayout.addView(this.contentFrame);
            setContentView(this.rootLayout);
            this.contentFrame.forceLayout();
            this.rootLayout.forceLayout();
            this.adCompleted = true;
        }
    }

    /**
     * Frees bitmaps after super.onDestroy: scaled button images are recycled, and each image view
     * is cleared in its own try so one failure does not skip the others.
     */
    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
        recycleScaledBitmaps();
        try {
            backgroundImage.setImageBitmap(null);
        } catch (Exception e) {
            DalviBexLog.logException(e);
        }
        try {
            downloadButton.setImageBitmap(null);
        } catch (Exception e) {
            DalviBexLog.logException(e);
        }
        try {
            downloadOnImage.setImageBitmap(null);
        } catch (Exception e) {
            DalviBexLog.logException(e);
        }
    }

    /**
     * GL callback, run only when a frame is requested. It counts the frames for which
     * client.isFrameRendered() returns true and logs the rate once more than ten seconds have
     * passed. Example: 250 frames in 10000 ms logs fps = 25.0.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        if (this.client != null) {
            if (now - this.lastFpsTime > 10000L) {
                // The first window only records its start time, since lastFpsTime is still 0 and
                // no rate can be computed.
                if (this.lastFpsTime > 0L)
                    DalviBexLog.log("ga_log", "Render: fps = " + Double.toString(
                            1000.0D * this.frameCount / (now - this.lastFpsTime)));
                this.lastFpsTime = now;
                this.frameCount = 0;
            }
            if (this.client.isFrameRendered())
                this.frameCount++;
        }
    }

    /**
     * Leaving the screen counts as completion. If the end screen is not up yet, the stream is
     * stopped, a hidden banner is restored and the end screen is built. The GL view is paused with
     * the activity, as GLSurfaceView requires.
     */
    @Override
    protected void onPause() {
        adCompleted = true;
        if (!downloadShown) {
            stopClient();
            if ((this.topWebView != null) && (this.topWebViewHidden)) {
                this.topWebView.post(new ShowTopWebViewRunnable(this));
            }
            showDownloadButton();
        }
        wakeLock.release();
        this.handler = null;
        if (!this.builtinVideo)
            ((GLSurfaceView) this.videoView).onPause();
        super.onPause();
    }

    /**
     * Mirrors onPause: a new FrameHandler, the GL view resumed, the wake lock acquired.
     */
    @Override
    protected void onResume() {
        this.handler = new FrameHandler(this);
        if (!this.builtinVideo)
            ((GLSurfaceView) this.videoView).onResume();
        wakeLock.acquire();
        super.onResume();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        DalviBexLog.log("ga_log", "GL surface changed, width=" + Integer.toString(width)
                + "; height=" + Integer.toString(height));
        // The client receives the GL surface size each time it changes.
        if (this.client != null)
            this.client.GLresize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DalviBexLog.log("ga_log", "GL surface created.");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        DalviBexLog.log("DalviBex",
                "surface changed: format=" + Integer.toString(format) + ", "
                        + Integer.toString(width) + "x" + Integer.toString(height));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DalviBexLog.log("DalviBex", "surface created.");
        // A SurfaceView skips onDraw by default; this turns drawing on once its surface exists.
        this.videoView.setWillNotDraw(false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DalviBexLog.log("DalviBex", "surface destroyed.");
    }
}
