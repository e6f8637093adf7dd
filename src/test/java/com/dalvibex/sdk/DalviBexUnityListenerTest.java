package com.dalvibex.sdk;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DalviBexUnityListenerTest {
    @Test
    public void passesEachResultCodeToUnity() {
        DalviBexUnityListener listener = new DalviBexUnityListener();
        listener.onAdClosed(DalviBexListener.RESULT_CODE_NO_AD);
        listener.onAdClosed(DalviBexListener.RESULT_CODE_AD_REWARDED);
        listener.onAdClosed(DalviBexListener.RESULT_CODE_AD_NO_REWARD);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals("DalviBex.OnAdClosed(9)", logs.get(0).msg);
        assertEquals("DalviBex.OnAdClosed(10)", logs.get(1).msg);
        assertEquals("DalviBex.OnAdClosed(11)", logs.get(2).msg);
    }
}
