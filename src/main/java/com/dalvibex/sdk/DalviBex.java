package com.dalvibex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalvibex.client.video.SoftwareVideoController;

/**
 * Main SDK class
 * Fetches ad information, checks for ads and launches the video activity
 * <p/>
 * Public methods are :
 * init()
 * checkAd()
 * requestAd()
 */
public class DalviBex {
    /**
     * Sent to the server as "sdk" with every check and request.
     */
    private static int sdkVersion = 16;
    private static DalviBex instance = null;
    /**
     * Static, and overwritten by every check and request as well as by the server's protocol
     * field.
     */
    private static boolean useRtsp = true; // Use RTSP or html5 ad_type
    static String serverUrl = null; // server URL

    Activity activity; // The calling activity passed during init. Needed to call the video activity, get the current network info e.t.c
    private DalviBexListener listener; // The listener interface for receiving callback messages.

    private String appId = null; // appId, provided after registering
    private int campaignId = 0; // Forcing a campaign id in the request
    private int displayId = 0; // Display ID

    private int instanceId = 0; // Instance ID
    private String campaignUrl = null; // The landing page URL to load on local browser when user clicks the download button

    private String packageName = null; // The package name to verify that the app has been installed
    private String bootFunc = null; // The boot function to launch after the user chooses to launch the installed app from the popup
    private String displayMode = null; // Ad with video (cloud), JS Ad (js), full capacity (No ads), other (Error)
    private String htmlBeginUrl = null; // The html URL to display the html first popup, before launching the video activity
    private String endPopupUrl = null; // The html URL to diplay the html end popup, after the video activity is closed

    private String downloadBtUrlOff = null; // The download button url when not focused
    private String downloadBtUrlOn = null; // The download button url when focused
    private String topBannerUrl = null; // The top banner URL for the html5 popup

    private int startDelay = 2000; // Start delay in msecs between showing the top banner of the popup and the actual video start
    private int orientation = 0; // preferred portrait or landscape for the video activity
    private int playableDuration = DEFAULT_PLAYABLE_DURATION; // playable duration in msecs

    // Used when the video is being streamed using html5 in a WebView. Not used by default
    private String html5Url = null;  // The URL for streaming the video

    private String customData = null;  // Custom data defined by the publisher that must be stored into the ad server DB
    private String tag = null; // The js tag containing text and urls

    /**
     * Reset at the start of each requestAd_internal call.
     */
    private boolean eventSent = false; // Flag to prevent reporting ad_finished more than once

    private int asuLevel = -1; // Cellular signal strength in asu (Android Signal Strength Unit)
    private int dbm = 0; // Signal strength in dBm

    String googleAdId = null; // The Google advertising ID
    private AsyncTask adIdTask = null; // Task to get the Google AD ID

    /**
     * 90000 ms is 90 s, used until a response supplies playable_duration.
     */
    private static final int DEFAULT_PLAYABLE_DURATION = 90000;
    private static final int SERVER_TIMEOUT = 3000; // msecs the calling (UI) thread waits for the ad server, under Android's 5 s not-responding limit

    // Private Constructor
    private DalviBex()
    {
    }

    /**
     * Calls the correct Activity depending on the display mode received
     *
     */
    private void startAd(String host, int port)
    {
        // displayMode is set by both callers before this runs, so it is not null here.
        if (displayMode.equalsIgnoreCase("cloud")) {
            final Intent i = new Intent(activity, DalviBexActivity.class);
            i.putExtra("host", host);
            i.putExtra("port", Integer.toString(port));

            // The built-in video path is selected on API 16 and above.
            boolean builtinVideo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
            i.putExtra("builtinVideo", builtinVideo);

            boolean builtinAudio = false;
            i.putExtra("builtinAudio", builtinAudio);

            // Only orientation 0 gives portrait; every other value gives landscape.
            boolean portraitMode = (orientation == 0);
            i.putExtra("portraitMode", portraitMode);

            i.putExtra("controller", SoftwareVideoController.getControllerName());
            i.putExtra("dropLateVFrame", 3000);
            i.putExtra("watchdogTimeout", 20);
            i.putExtra("display_mode", displayMode);
            i.putExtra("useRTSP", useRtsp);

            activity.startActivity(i);
        }
        else if (displayMode.equalsIgnoreCase("js")) {
            JsAdLauncher ad = new JsAdLauncher();
            ad.show(tag, activity, orientation);
        }
    }

    /**
     *
     * Fetches the ad server response
     *
     * @param request is true if it's a request, false for check ad
     * @return true if successful, false if error
     */
    private boolean fetchAdResponse(boolean request)
    {
        boolean res = true;

        // make the json client info
        JSONObject jsonClientInfo = new JSONObject();

        try {
            if (request) {
                jsonClientInfo.put("command", "ad_request");
            }
            else {
                jsonClientInfo.put("command", "check_ad");
            }
            jsonClientInfo.put("id_app", appId);

            final String network = getConnectionType();
            // The connection is checked before anything is posted.
            if (network == null) {
                DalviBexLog.info("DalviBex", "Internet connection is required");
                return false;
            }
            jsonClientInfo.put("connection", network);
            // On WiFi only dbm is sent; on cellular both asu and dbm are sent. Readings that are
            // unknown are left out.
            if (network.equalsIgnoreCase("WIFI")) {
                readWifiSignal();
                if (dbm < 0)
                    jsonClientInfo.put("dbm", dbm);
            }
            else {
                readCellSignal();
                if (asuLevel > -1)
                    jsonClientInfo.put("asu", asuLevel);
                if (dbm < 0)
                    jsonClientInfo.put("dbm", dbm);
            }

            // Stored in the field as 1 for landscape, 0 otherwise. A cloud or js response may
            // replace it later.
            orientation = getScreenOrientation();
            jsonClientInfo.put("orientation", orientation);
            jsonClientInfo.put("device", getDeviceName());
            jsonClientInfo.put("os", getOsVersion());
            jsonClientInfo.put("android_serial", Build.SERIAL);
            jsonClientInfo.put("android_id", getAndroidId());
            jsonClientInfo.put("google_ad_id", getGoogleAdId());
            jsonClientInfo.put("sdk", sdkVersion);
            jsonClientInfo.put("platform", "android");
            if (useRtsp)
                jsonClientInfo.put("protocol", "RTSP");
            else
                jsonClientInfo.put("protocol", "WSS");
            if (customData != null) {
                jsonClientInfo.put("custom_data", customData);
            }
            if (campaignId > 0) {
                jsonClientInfo.put("id_campaign", campaignId);
            }
            final String package_name = activity.getApplicationContext().getPackageName();
            DalviBexLog.debug("DalviBex", "package_name=" + package_name);
            jsonClientInfo.put("id_bundle", package_name);
        } catch (Exception ex) {
            DalviBexLog.logException(ex);
            DalviBexLog.info("DalviBex", "Exception:" + ex.toString());
        }

        // Convert the json to a String
        final String jsonClientInfoString = jsonClientInfo.toString();

        // Doing the server request in a separate task from the UI thread
        String jsonServerInfoString = null;
        try {
            // The post runs on an AsyncTask so the network call happens off the calling thread.
            // get() then blocks for at most SERVER_TIMEOUT (3000 ms). A timeout, interruption or
            // task failure lands in the catch and leaves the response null.
            AsyncTask<String, Void, String> serverTask = new PostRequestTask().execute(serverUrl, jsonClientInfoString);
            Thread.yield();
            jsonServerInfoString = serverTask.get(SERVER_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            DalviBexLog.logException(ex);
        }

        // If the server does not respond then error
        if (jsonServerInfoString == null) {
            // Neither this path nor the missing-connection return calls the listener; the caller
            // only sees false.
            return false;
        }

        // Parse the ad server response
        try {
            final JSONObject jsonServerInfo = new JSONObject(jsonServerInfoString);

            // displayMode is overwritten by every response, check_ad included. A missing key
            // becomes "", which falls to the last else and reports no ad. reportFinished and
            // reportCancel later send this value as "state".
            displayMode = jsonServerInfo.optString("display_mode", "");

            if (displayMode.equalsIgnoreCase("cloud")) {
                // For check_ad only the display mode matters: a "cloud" or "js" answer leaves res
                // true without starting anything or calling the listener.
                if (request) {
                    boolean error = false;

                    // The protocol selects RTSP or WSS streaming
                    String protocol = jsonServerInfo.optString("protocol", "");
                    // The server's protocol overrides the flag set by the caller. Any other value
                    // marks an error but keeps the previous flag, so the host/port checks below
                    // still follow that flag.
                    if (protocol.equalsIgnoreCase("RTSP")) {
                        useRtsp = true;
                    }
                    else if (protocol.equalsIgnoreCase("WSS")) {
                        useRtsp = false;
                    }
                    else {
                        error = true;
                    }

                    String host = "";
                    String port = "0";
                    // Host and port are read only from the "rtsp" object. In WSS mode they stay ""
                    // and "0", and the stream is taken from html5Url instead.
                    if (useRtsp) {
                        JSONObject jsonRtsp = jsonServerInfo.optJSONObject("rtsp");
                        JSONObject jsonUdp = jsonServerInfo.optJSONObject("udp");

                        if (jsonRtsp != null) {
                            String rtspProtocol = jsonRtsp.optString("protocol", "");
                            host = jsonRtsp.optString("host", "");
                            port = jsonRtsp.optString("port", "0");
                            String rtcp = jsonRtsp.optString("rtcp", "");
                            String path = jsonRtsp.optString("path", "");
                            // An empty host or port rejects the response; a missing port key falls
                            // back to "0".
                            if (host.equalsIgnoreCase("") || port.equalsIgnoreCase("")) {
                                error = true;
                            }
                        }
                        else {
                            error = true;
                        }

                        if (jsonUdp != null) {
                            String udpProtocol = jsonUdp.optString("protocol", "");
                            String udpEnable = jsonUdp.optString("enable", "");
                            String udpPort = jsonUdp.optString("port", "");
                            String udpRelative = jsonUdp.optString("relative", "");
                        }
                    }

                    // id_display is required. A non-numeric value makes parseInt throw
                    // NumberFormatException, which is handled below as no ad.
                    final String id_display = jsonServerInfo.optString("id_display", "");
                    if (!id_display.equalsIgnoreCase("")) {
                        displayId = Integer.parseInt(id_display);
                    }
                    else
                        error = true;

                    // id_instance is optional and 0 means none. reportCancel only sends ad_cancel
                    // when this is non-zero, so this must be set before the error branch below.
                    final String id_instance = jsonServerInfo.optString("id_instance", "");
                    if (!id_instance.equalsIgnoreCase("")) {
                        instanceId = Integer.parseInt(id_instance);
                    }
                    else
                        instanceId = 0;
                    packageName = jsonServerInfo.optString("package_name", "");
                    bootFunc = jsonServerInfo.optString("boot_func", "");
                    campaignUrl = jsonServerInfo.optString("campaign_url", "");

                    // URLDecoder turns '+' into a space. A malformed '%' escape throws
                    // IllegalArgumentException, which the generic handler reports as no ad.
                    if (!campaignUrl.equalsIgnoreCase("")) {
                        campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");
                    }
                    if (packageName.equalsIgnoreCase("") || bootFunc.equalsIgnoreCase("") || campaignUrl.equalsIgnoreCase(""))
                        error = true;

                    // When absent, this URL becomes null. The other optional URLs stay "".
                    htmlBeginUrl = jsonServerInfo.optString("html_begin_url", "");
                    if (!htmlBeginUrl.equalsIgnoreCase("")) {
                        htmlBeginUrl = URLDecoder.decode(htmlBeginUrl, "UTF-8");
                    }
                    else
                        htmlBeginUrl = null;
                    endPopupUrl = jsonServerInfo.optString("end_popup_url", "");
                    if (!endPopupUrl.equalsIgnoreCase("")) {
                        endPopupUrl = URLDecoder.decode(endPopupUrl, "UTF-8");
                    }
                    downloadBtUrlOff = jsonServerInfo.optString("download_bt_url_off", "");
                    if (!downloadBtUrlOff.equalsIgnoreCase("")) {
                        downloadBtUrlOff = URLDecoder.decode(downloadBtUrlOff, "UTF-8");
                    }
                    downloadBtUrlOn = jsonServerInfo.optString("download_bt_url_on", "");
                    if (!downloadBtUrlOn.equalsIgnoreCase("")) {
                        downloadBtUrlOn = URLDecoder.decode(downloadBtUrlOn, "UTF-8");
                    }

                    // The top banner URL is required in cloud mode.
                    topBannerUrl = jsonServerInfo.optString("top_banner_url", "");
                    if (!topBannerUrl.equalsIgnoreCase("")) {
                        topBannerUrl = URLDecoder.decode(topBannerUrl, "UTF-8");
                    }
                    else
                        error = true;

                    // optInt falls back to 2000 ms when the key is missing or not numeric.
                    startDelay = jsonServerInfo.optInt("start_delay", 2000);

                    // When present, the server's orientation replaces the one measured from the
                    // screen. startAd treats 0 as portrait and any other value as landscape.
                    String orient = jsonServerInfo.optString("orientation", "");
                    if (!orient.equalsIgnoreCase("")) {
                        orientation = Integer.parseInt(orient);
                    }
                    // PlayableDuration: The maximum allowed ad video duration
                    String duration = jsonServerInfo.optString("playable_duration", "");
                    // This value is required and read as msecs, so "30000" means 30 s.
                    if (!duration.equalsIgnoreCase("")) {
                        playableDuration = Integer.parseInt(duration);
                    }
                    else
                        error = true;
                    DalviBexLog.debug("DalviBex", "id_display=" + displayId);

                    // html5Url is only required in WSS mode; in RTSP mode the previous value is
                    // left in place.
                    if (!useRtsp) {
                        html5Url = jsonServerInfo.optString("html5_url", "");
                        if (!html5Url.equalsIgnoreCase("")) {
                            html5Url = URLDecoder.decode(html5Url, "UTF-8");
                        }
                        else
                            error = true;
                    }

                    if (!error) {
                        // port was checked for emptiness but not for digits, so a non-numeric
                        // value throws NumberFormatException here and is handled below.
                        startAd(host, Integer.parseInt(port));
                    }
                    else {
                        // This tells the server the instance is dropped before the listener hears
                        // there is no ad.
                        reportCancel(); // report the cancel

                        if (listener != null)
                            listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

                        res = false;
                    }
                }
            }
            else if (displayMode.equalsIgnoreCase("js")) {
                if (request) {
                    boolean error = false;

                    String id_display = jsonServerInfo.optString("id_display", "");
                    if (!id_display.equalsIgnoreCase("")) {
                        displayId = Integer.parseInt(id_display);
                    }
                    else
                        error = true;

                    tag = jsonServerInfo.optString("tag", "");
                    if (tag.equalsIgnoreCase(""))
                        error = true;

                    campaignUrl = jsonServerInfo.optString("campaign_url", "");
                    if (!campaignUrl.equalsIgnoreCase("")) {
                        campaignUrl = URLDecoder.decode(campaignUrl, "UTF-8");
                    }
                    else
                        error = true;

                    String orient = jsonServerInfo.optString("orientation", "");
                    if (!orient.equalsIgnoreCase("")) {
                        orientation = Integer.parseInt(orient);
                    }

                    if (!error) {
                        startAd(null, 0);
                    }
                    else {
                        if (listener != null)
                            listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

                        res = false;
                    }
                }
            }
            else if (displayMode.equalsIgnoreCase("full_capacity")) {
                DalviBexLog.debug("DalviBex", "id_display=" + displayId + " FULL CAPACITY");

                // ==== FULL CAPACITY
                if (listener != null) {
                    listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);
                }

                res = false;
            }
            else {
                if (listener != null) {
                    listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);
                }

                res = false;
            }
        }
        catch (final JSONException e) {
            // A JSON array such as "[]" is not an object, so it ends up here and is logged as an
            // empty response.
            reportCancel();
            try {
                if (jsonServerInfoString.compareTo("[]") == 0) {
                    DalviBexLog.debug("DalviBex", "An empty json was received");
                }
                else {
                    DalviBexLog.debug("DalviBex", "JSON error:" + e.getMessage());
                }
            } catch (Exception ex) {
                DalviBexLog.logException(ex);
            }

            if (listener != null)
                listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

            res = false;
        }
        catch (final UnsupportedEncodingException e) {
            reportCancel();
            DalviBexLog.debug("DalviBex", "UnsupportedEncodingException:" + e.toString());
            DalviBexLog.logException(e);
            if (listener != null)
                listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

            res = false;
        }
        catch (final NumberFormatException e) {
            reportCancel();
            DalviBexLog.debug("DalviBex", "NumberFormatException:" + e.toString());
            DalviBexLog.logException(e);
            if (listener != null)
                listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

            res = false;
        } catch (Exception ex) {
            reportCancel(); // report the cancel
            DalviBexLog.logException(ex);
            if (listener != null)
                listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);

            res = false;
        }

        return res;
    }

    /**
     * Return instance of the DalviBex singleton class
     *
     * @return the singleton instance
     */
    public static DalviBex getInstance()
    {
        // Created on the first call; later calls return the same object, so the state from init()
        // carries over to every request.
        if (instance == null) {
            instance = new DalviBex();
        }

        return instance;
    }

    /**
     * @return Returns the current network info
     */
    private String getConnectionType()
    {
        String network;

        if (NetworkUtils.isConnected(activity)) {
            if (NetworkUtils.isWifiConnected(activity)) {
                network = "WIFI";
            }
            else {
                NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(activity);
                // On mobile data the subtype name (e.g. "LTE") is sent as the connection type.
                // Anything other than "WIFI" makes fetchAdResponse read the cell signal.
                network = networkInfo.getSubtypeName();
            }

            DalviBexLog.info("DalviBex", "NETWORK= " + network);
        }
        else {
            network = null;
        }
        return network;
    }

    private String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private String getOsVersion()
    {
        return "Android " + Build.VERSION.RELEASE + " (" + Integer.toString(Build.VERSION.SDK_INT) + ")";
    }

    private String getAndroidId()
    {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts the async task that fetches the Google Ad Id.
     */
    private final void startAdIdFetch() {
        // A fetch starts only while no ID is held. A repeated init() before that replaces adIdTask
        // with a new task.
        if (googleAdId == null || googleAdId.length() <= 0) {
            adIdTask = new AdIdTask(this);
            try {
                adIdTask.execute(new Void[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected String getGoogleAdId()
    {
        // This waits at most 1000 ms for an unfinished fetch; on timeout the ID is sent as "".
        if (adIdTask != null && adIdTask.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                adIdTask.get(1000, TimeUnit.MILLISECONDS);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // null and empty both become "", so the request always carries the google_ad_id key.
        return (googleAdId != null && googleAdId.length() > 0 ? googleAdId : "");
    }

    /**
     * Reads the WiFi signal strength
     */
    private void readWifiSignal()
    {
        // Reset first so that a denied permission leaves 0, which fetchAdResponse treats as no
        // reading because only negative dBm values are sent.
        dbm = 0;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // RSSI is in dBm and normally negative, e.g. -65.
            dbm = info.getRssi();
            DalviBexLog.debug("DalviBex", "WIFI dbm : " + dbm);
        }
    }

    /**
     * Reads the celular signal strength
     *
     */
    private void readCellSignal()
    {
        // -1 asu and 0 dBm mean unknown; fetchAdResponse only sends asu > -1 and dbm < 0.
        asuLevel = -1;
        dbm = 0;
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final TelephonyManager tm = (TelephonyManager) this.activity.getSystemService(Context.TELEPHONY_SERVICE);
                List<CellInfo> cellInfos = tm.getAllCellInfo();
                // Only the first cell is read, and only when it is registered. Other cell types,
                // such as CDMA, leave the defaults.
                if (cellInfos != null && cellInfos.size() > 0 && cellInfos.get(0).isRegistered()) {
                    if (cellInfos.get(0) instanceof CellInfoWcdma) {
                        CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma)cellInfos.get(0)).getCellSignalStrength();
                        asuLevel = cellSignalStrengthWcdma.getAsuLevel();
                        dbm = cellSignalStrengthWcdma.getDbm();
                    }
                    else if (cellInfos.get(0) instanceof CellInfoGsm) {
                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm)cellInfos.get(0)).getCellSignalStrength();
                        asuLevel = cellSignalStrengthGsm.getAsuLevel();
                        dbm = cellSignalStrengthGsm.getDbm();
                    }
                    else if (cellInfos.get(0) instanceof CellInfoLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte)cellInfos.get(0)).getCellSignalStrength();
                        asuLevel = cellSignalStrengthLte.getAsuLevel();
                        dbm = cellSignalStrengthLte.getDbm();
                    }
                }
            }
            DalviBexLog.debug("DalviBex", "Cell Asu : " + asuLevel + ", Dbm : " + dbm);
        }
    }

    protected int getInstanceId()
    {
        return instanceId;
    }

    /**
     *
     * @return 1 if landscape, 0 otherwise
     */
    private int getScreenOrientation()
    {
        // Only ORIENTATION_LANDSCAPE maps to 1; portrait, square and undefined all map to 0.
        int rotation = activity.getResources().getConfiguration().orientation;
        if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
            rotation = 1;
        }
        else {
            rotation = 0;
        }

        return rotation;
    }

    protected int getStartDelay()                   {   return startDelay;      }

    /**
     * Report ad finished to the server
     *
     * @param decodedFps
     * @param failureRatio
     */
    protected void reportFinished(float decodedFps, float failureRatio)
    {
        // This guard makes ad_finished go out at most once until the next requestAd_internal call.
        if (!eventSent) {
            eventSent = true;

            JSONObject jsonClientInfo = new JSONObject();
            try {
                jsonClientInfo.put("command", "ad_finished");
                jsonClientInfo.put("state", displayMode);
                jsonClientInfo.put("decoded_fps", decodedFps);
                jsonClientInfo.put("failure_ratio", failureRatio);
                jsonClientInfo.put("id_instance", getInstanceId());
                jsonClientInfo.put("id_display", getDisplayId());
            } catch (Exception ex) {
                DalviBexLog.logException(ex);
            }

            final String jsonClientInfoString = jsonClientInfo.toString();
            try {
                // The server's answer to this post is not read.
                new PostRequestTask().execute(serverUrl, jsonClientInfoString);
                Thread.yield();
            } catch (Exception ex) {
                DalviBexLog.logException(ex);
            }
        }
    }

    /**
     * Report event to the ad server
     *
     */
    protected void reportEvent(String event)
    {
        JSONObject jsonClientInfo = new JSONObject();
        try {
            jsonClientInfo.put("command", "ad_event");
            jsonClientInfo.put("event", event);
            jsonClientInfo.put("id_display", displayId);

            final String jsonClientInfoString = jsonClientInfo.toString();
            new PostRequestTask().execute(serverUrl, jsonClientInfoString);
            Thread.yield();
        } catch (Exception ex) {
            DalviBexLog.logException(ex);
        }
    }

    protected String getHtmlBeginUrl()          {   return htmlBeginUrl;    }
    protected String getEndPopupUrl()           {   return endPopupUrl;     }
    protected String getDownloadBtUrlOff()      {   return downloadBtUrlOff; }
    protected String getDownloadBtUrlOn()       {   return downloadBtUrlOn; }
    protected String getTopBannerUrl()          {   return topBannerUrl;    }
    protected int getPlayableDuration()         {   return playableDuration; }
    protected String getCampaignUrl()           {   return campaignUrl;     }
    protected String getHtml5Url()              {   return html5Url;        }
    protected DalviBexListener getListener()     {   return  listener;       }
    protected String getPackageName()           {   return  packageName;       }
    protected String getBootFunc()              {   return bootFunc;        }
    protected int getDisplayId()                {   return displayId;       }

    /**
     * Checks with the ad server whether an ad can be displayed
     *
     * @return true if the server returned a known display mode, false otherwise
     */
    public boolean checkAd()
    {
        return checkAd_internal(false, -1);
    }

    /**
     * Checks with the ad server whether an ad can be displayed
     *
     * @return true if the server returned a known display mode, false otherwise
     */
    public boolean checkAd_internal(boolean useRTSP, int campaignId)
    {
        // useRtsp is static, so this call also changes the protocol used by later requests.
        // checkAd passes campaignId -1, which fetchAdResponse leaves out because only values > 0
        // are sent.
        useRtsp = useRTSP;
        this.campaignId = campaignId;
        return fetchAdResponse(false);
    }

    protected void reportCancel()
    {
        // Nothing is sent when the last response carried no id_instance (instanceId 0).
        if (instanceId != 0) {
            JSONObject jsonClientInfo = new JSONObject();
            try {
                jsonClientInfo.put("command", "ad_cancel");
                jsonClientInfo.put("state", displayMode);
                jsonClientInfo.put("id_instance", getInstanceId());
                jsonClientInfo.put("id_display", getDisplayId());
            } catch (Exception ex) {
                DalviBexLog.logException(ex);
            }

            final String jsonClientInfoString = jsonClientInfo.toString();
            try {
                new PostRequestTask().execute(serverUrl, jsonClientInfoString);
                Thread.yield();
            } catch (Exception ex) {
                DalviBexLog.logException(ex);
            }
        }
    }

    /**
     * Initialization
     *  @param activity is the current activity
     * @param listener
     * @param appId
     * @return true if successful, false if an error happened
     */
    public boolean init(Activity activity, DalviBexListener listener, String appId)
    {
        String api_url = "live"; // can be live, sandbox or dev

        return init_internal(activity, listener, appId, api_url);
    }

    /**
     * Initialization
     *
     * @param activity is the current activity
     * @param appId
     * @return true if successful, false if an error happened
     */
    public boolean init_internal(Activity activity, DalviBexListener listener, String appId, String api_url)
    {
        boolean res = false;

        this.activity = activity;
        this.listener = listener;

        // Get the Google AD ID
        startAdIdFetch();

        // The activity, the listener and the ad ID fetch are set up even when the appId or api_url
        // check fails.
        if (appId != null && !appId.equalsIgnoreCase("") && api_url != null && !api_url.equalsIgnoreCase("")) {
            this.appId = appId;

            // api_url is matched case-insensitively; any other value makes init fail with false.
            switch (api_url.toLowerCase()) {
                case "live":
                    serverUrl = "https://live.adserver.example/asm.php";
                    break;

                case "dev":
                    serverUrl = "https://dev.adserver.example/asm.php";
                    break;

                case "sandbox":
                    serverUrl = "https://sandbox.adserver.example/asm.php";
                    break;

                default:
                    return false;
            }

            // Success also requires a non-null activity and listener, since ads are launched from
            // the activity and results go to the listener.
            res = this.activity != null && this.listener != null;
        }

        return res;
    }

    /**
     * Request ad
     *
     * @param customData is a string of data provided by the publisher to be stored in the ad server DB for its own use
     * @return true if ad request is successful and the video is about to be displayed, false if an error happened
     */
    public boolean requestAd(String customData)
    {
        // With no host and no html5 URL, the request goes to the ad server; campaignId -1 is left
        // out of it.
        return requestAd_internal(null, 0, null, false, customData, -1, null, null);
    }

    /**
     * Request ad, optionally with explicit stream parameters
     *
     * @param customData is a string of data provided by the publisher to be stored in the ad server DB for its own use
     * @return true if ad request is successful and the video is about to be displayed, false if an error happened
     */
    public boolean requestAd_internal(String host, int port, String _html5Url, boolean useRTSP, String customData, int campaignId, String package_name, String boot_func)
    {
        boolean res = true;

        // Reset per request so that ad_finished can be reported once for each ad.
        eventSent = false;
        useRtsp = useRTSP;

        // Direct path: a host with a non-zero port, or an html5 URL, skips the server entirely and
        // always returns true. displayId -1 marks this case, and the top banner is chosen from the
        // current screen orientation.
        if ((host != null && port != 0) || _html5Url != null) {
            displayId = -1;
            displayMode = "cloud";
            orientation = getScreenOrientation();
            if (orientation == 0) {
                topBannerUrl = "https://adserver.example/ad/top_banner.html";
            }
            else {
                topBannerUrl = "https://adserver.example/ad/top_banner-h.html";
            }
            html5Url = _html5Url;
            this.packageName = package_name;
            this.bootFunc = boot_func;
            startAd(host, port);
        }
        else {
            // A null customData keeps the value from the previous request.
            if (customData != null) {
                this.customData = customData;
            }
            this.campaignId = campaignId;

            res = fetchAdResponse(true);
        }

        return res;
    }
}
