/*
 * Shows a given view over an activity's content and keeps it at a requested offset from that
 * content. The theme decides the mode. In an opaque activity the view becomes a content child,
 * placed by FrameLayout margins. In a translucent activity it becomes a separate panel window,
 * whose position is the content view's window location plus the offset. A panel appears only after
 * place runs while the content view has a window token. Later layout changes of the content view
 * then move the panel, and detach runs by itself when the content view leaves its window.
 */
package com.fenvidor;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Hosts a native overlay view for the activity content view.
 *
 * <p>Ordinary Android activities use an {@code Activity.addContentView} child.
 * Translucent activities use one TYPE_APPLICATION_PANEL per overlay, positioned
 * relative to the content view.
 */
public final class NativeOverlayHost {
    private final Activity activity;
    private final View view;
    private final View anchor;
    private final WindowManager.LayoutParams panel;
    /**
     * Reused buffer for the anchor's window coordinates, filled by getLocationInWindow.
     */
    private final int[] anchorPosition = new int[2];
    private final View.OnLayoutChangeListener layout =
        (anchor, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            updatePanelPosition();
    private final View.OnAttachStateChangeListener attachment =
        new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { detach(); }
        };
    /**
     * Offset from the last place call, kept so an anchor layout change can reposition the panel
     * without the caller.
     */
    private int left;
    private int top;

    public NativeOverlayHost(Activity activity, View view, int panelFlags,
                             int panelSoftInputMode) {
        this.activity = activity;
        this.view = view;
        anchor = activity.findViewById(android.R.id.content);

        // The mode is chosen once here; panel is final, so a later theme change does not switch an
        // existing host.
        if (usesPanel(activity)) {
            // TYPE_APPLICATION_PANEL is a sub-window that needs the anchor's window token. It
            // starts at 1x1 until place sets a real size.
            panel = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                panelFlags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
            panel.gravity = Gravity.TOP | Gravity.LEFT;
            panel.softInputMode = panelSoftInputMode;
        } else {
            panel = null;
            // The 1x1 size holds until the first place call replaces these params.
            activity.addContentView(view, new FrameLayout.LayoutParams(1, 1));
        }
    }

    /**
     * Reads windowIsTranslucent from the activity's theme, defaulting to false when unset; the
     * TypedArray is recycled even if the read throws.
     */
    public static boolean usesPanel(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(
            new int[] { android.R.attr.windowIsTranslucent });
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    public boolean isPanel() { return panel != null; }

    /** Positions the view; a panel is added once the anchor has a window token. */
    public void place(int left, int top, int width, int height) {
        place(left, top, width, height, Gravity.TOP | Gravity.LEFT);
    }

    public void place(int left, int top, int width, int height, int gravity) {
        this.left = left;
        this.top = top;
        // gravity is used only in content mode, where it picks the corner the margins measure
        // from; panels keep the TOP|LEFT set in the constructor.
        if (panel == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
            params.leftMargin = left;
            params.topMargin = top;
            view.setLayoutParams(params);
            return;
        }

        panel.width = width;
        panel.height = height;
        // Position is computed before the add, so a first addView already carries the right x and
        // y.
        updatePanelPosition();
        // Without a token the add is skipped and a later place call retries it; the parent check
        // stops a second add and a second listener registration.
        if (view.getParent() == null && anchor.getWindowToken() != null) {
            panel.token = anchor.getWindowToken();
            activity.getWindowManager().addView(view, panel);
            anchor.addOnLayoutChangeListener(layout);
            anchor.addOnAttachStateChangeListener(attachment);
        }
    }

    /** Controls whether the panel can take focus and keyboard input. */
    public void setFocusable(boolean focusable) {
        if (panel == null) return;
        // Comparing old and new flags avoids a window update when nothing changed; before the
        // panel is added the flag is only stored and takes effect at addView.
        int flags = panel.flags;
        if (focusable) panel.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else panel.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (panel.flags != flags && view.getParent() != null) {
            activity.getWindowManager().updateViewLayout(view, panel);
        }
    }

    private void updatePanelPosition() {
        // Example: anchor at window (0, 63) and place(10, 20, ...) gives panel x 10, y 83.
        anchor.getLocationInWindow(anchorPosition);
        panel.x = anchorPosition[0] + left;
        panel.y = anchorPosition[1] + top;
        if (view.getParent() != null) {
            activity.getWindowManager().updateViewLayout(view, panel);
        }
    }

    /** Removes the view immediately. */
    public void detach() {
        // Listeners go first so the anchor stops driving this host; removeViewImmediate removes
        // the window synchronously, and a later place call can add it again.
        if (panel != null) {
            anchor.removeOnLayoutChangeListener(layout);
            anchor.removeOnAttachStateChangeListener(attachment);
            if (view.getParent() != null) {
                activity.getWindowManager().removeViewImmediate(view);
            }
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
