package com.unity3d.player;

import android.app.Activity;

/** Stand-in for Unity's player under GameActivity; it adds nothing to {@link UnityPlayer}. */
public class UnityPlayerForGameActivity extends UnityPlayer {
    public UnityPlayerForGameActivity(Activity activity) {
        super(activity);
    }
}
