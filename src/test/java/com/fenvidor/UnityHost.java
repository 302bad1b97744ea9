package com.fenvidor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Plays the game's part in the tests: its activity, and the messages Unity receives. */
public final class UnityHost {
    private UnityHost() {}

    /** A resumed activity, translucent or ordinary, set as Unity's current activity. */
    public static ActivityController<Activity> start(boolean translucent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        if (translucent) controller.get().setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        controller.setup();
        UnityPlayer.currentActivity = controller.get();
        return controller;
    }

    /** Each message as "gameObject.method: message", in the order Unity received them. */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    public static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The window a view sits in. */
    public static WindowManager.LayoutParams window(View view) {
        return (WindowManager.LayoutParams) view.getRootView().getLayoutParams();
    }

    public static boolean inWindow(View view) {
        return WindowManagerGlobal.getInstance().getWindowViews().contains(view.getRootView());
    }

    /** The first view of a type in any window, panels included. */
    public static <T extends View> T find(Class<T> type) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            T found = find(root, type);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
