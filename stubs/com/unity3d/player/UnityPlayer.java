package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player class, which is not rebuilt here. It holds what the
 * plug-ins use: the current activity, Unity's SurfaceView inside a FrameLayout, and
 * UnitySendMessage, which logs each message under the tag "Unity" instead of delivering it to a
 * game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    private final SurfaceView surfaceView;

    /** Puts a FrameLayout holding Unity's SurfaceView in as the activity's content. */
    public UnityPlayer(Activity activity) {
        FrameLayout frame = new FrameLayout(activity);
        surfaceView = new SurfaceView(activity);
        frame.addView(surfaceView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
