/*
 * Measures how much of a view the on-screen keyboard covers. getState queues a fresh sample on the
 * UI thread and returns the stored one, so a caller on another thread gets the previous sample.
 * The three floats are the covered fraction of the view's height, 1 or 0 for keyboard shown, and
 * the bottom bar inset as a fraction of that height.
 */
package com.fenvidor.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

public final class MobileKeyboard {
    /**
     * Always replaced whole, never mutated in place; a middle value of -1 means no sample yet or
     * the view could not be measured.
     */
    private static volatile float[] state = { 0f, -1f, 0f };

    private MobileKeyboard() {}

    public static float[] getState(View anchor) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return new float[] { 0f, -1f, 0f };
        activity.runOnUiThread(() -> state = sampleState(activity, anchor));
        return state;
    }

    private static float[] sampleState(Activity activity, View anchor) {
        int height = anchor.getHeight();
        WindowInsets insets = anchor.getRootWindowInsets();
        if (!anchor.isAttachedToWindow() || height <= 0 || insets == null) {
            return new float[] { 0f, -1f, 0f };
        }

        int visible = 0;
        int safeBottom = 0;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorBottom = location[1] + height;

        int visibleBottom = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int imeType = WindowInsets.Type.ime();
            int screenBottom = activity.getWindowManager().getCurrentWindowMetrics().getBounds().bottom;
            visibleBottom = screenBottom - insets.getInsets(imeType).bottom;
            safeBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
            visible = insets.isVisible(imeType) ? 1 : 0;
        } else {
            Rect frame = new Rect();
            View root = anchor.getRootView();
            root.getWindowVisibleDisplayFrame(frame);
            root.getLocationOnScreen(location);
            int occlusion = Math.max(0, location[1] + root.getHeight() - frame.bottom);
            safeBottom = insets.getStableInsetBottom();
            int threshold = Math.round(anchor.getResources().getDisplayMetrics().density * 100f);
            // Below API 30 the keyboard counts as shown when the larger of frame occlusion and
            // system-window inset exceeds the stable inset by more than 100 dp.
            visible = Math.max(occlusion, insets.getSystemWindowInsetBottom()) - safeBottom > threshold ? 1 : 0;
            visibleBottom = frame.bottom;
        }

        // Example: anchor bottom 1800, visible bottom 1700 and height 200 give an overlap of 100
        // and a first value of 0.5; the overlap is clamped to 0..height.
        int overlap = visible == 1
            ? Math.max(0, Math.min(height, anchorBottom - visibleBottom))
            : 0;
        return new float[] { overlap / (float)height, visible, safeBottom / (float)height };
    }
}
