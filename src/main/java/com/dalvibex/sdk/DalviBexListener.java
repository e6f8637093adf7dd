package com.dalvibex.sdk;

/**
 * The three result codes are consecutive ints. Match them by constant name, not by numeric order.
 */
public interface DalviBexListener {

    /**
     * The end event of no ad serve
     */
    static int RESULT_CODE_NO_AD = -2147418112;
    /**
     * The end event of rewarded
     */
    static int RESULT_CODE_AD_REWARDED = -2147418110;
    /**
     * The end event of no reward
     */
    static int RESULT_CODE_AD_NO_REWARD = -2147418111;

    /**
     * The callback when the ad is closed
     * @param resultCode the result code which represents the end event
     */
    void onAdClosed(int resultCode);
}
