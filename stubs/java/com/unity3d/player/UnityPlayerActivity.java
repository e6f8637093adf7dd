// Stand-in for Unity's game activity (the host engine): the launcher activity that makes itself
// UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets this field; Unity's activity also creates and shows a UnityPlayer view.
        UnityPlayer.currentActivity = this;
    }
}
