/*
 * Forwards ad-close results to Unity: each known result code maps to a short numeric string sent
 * as the argument of OnAdClosed on the object named "DalviBex".
 */
package com.dalvibex.sdk;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DalviBexUnityListener implements DalviBexListener{
    private final String noAdCode = "9";
    private final String noRewardCode = "11";
    private final String rewardedCode = "10";

    @Override
    public void onAdClosed(int resultCode) {

        String result = "";
        switch (resultCode) {
            case RESULT_CODE_NO_AD:
                result += noAdCode;
                break;
            case RESULT_CODE_AD_NO_REWARD:
                result += noRewardCode;
                break;
            case RESULT_CODE_AD_REWARDED:
                result += rewardedCode;
                break;
            default:
                // Unknown codes are logged and still sent, as an empty string.
                Log.e("DalviBexUnityListener", "Error, result code is " + resultCode);
                break;
        }

        UnityPlayer.UnitySendMessage("DalviBex", "OnAdClosed", result);
    }
}
