/*
 * Rehosts view containers that a class from the UniWebView package adds to a translucent
 * activity's content frame, giving each its own panel window sized to the container's first child.
 * install and sync hop to the UI thread. There installOnUiThread hooks the frame's child additions
 * and adopts current containers, while adopt pulls a container out of the frame and wraps it in a
 * HostedView kept in a static list. Each HostedView adds its panel once the frame has a window
 * token. It then follows the child's frame on anchor layout, global layout and every pre-draw
 * pass, and leaves the list when detached. Opaque activities are left untouched.
 */
package com.fenvidor;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Moves UniWebView containers out of the activity content view into their own
 * panel windows when the activity is translucent.
 */
public final class UniWebViewOverlayHost {
    private static final String UNIWEBVIEW_PREFIX = "com.onevcat.uniwebview.";
    // Flags for a panel that takes touches. Without FLAG_LAYOUT_NO_LIMITS a panel partly off screen
    // would be moved inside the display while offsetHost's translation is not.
    private static final int VISIBLE_FLAGS =
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    // Flags for a panel that passes touches and focus through.
    private static final int HIDDEN_FLAGS =
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    /**
     * Every adopted container not yet detached; touched only on the UI thread, and
     * HostedView.detach removes its own entry.
     */
    private static final List<HostedView> hostedViews = new ArrayList<>();
    /**
     * Activity and frame the hierarchy listener was set on; a change of either drops all hosted
     * views and rehooks.
     */
    private static Activity installedActivity;
    private static FrameLayout installedContent;

    private UniWebViewOverlayHost() { }

    /** Installs the hierarchy hook and adopts existing and later UniWebView containers. */
    public static void install() {
        // Null before the Unity player has an activity, in which case nothing is installed.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> installOnUiThread(activity));
    }

    /** Recomputes the bounds of every hosted WebView. */
    public static void sync() {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // installOnUiThread's own check only stops the install; this one also keeps an opaque
            // activity from syncing views hosted earlier.
            if (!NativeOverlayHost.usesPanel(activity)) return;
            installOnUiThread(activity);
            // Iterate backwards, since sync may detach and remove an entry.
            for (int i = hostedViews.size() - 1; i >= 0; i--) {
                hostedViews.get(i).sync();
            }
        });
    }

    private static void installOnUiThread(final Activity activity) {
        if (!NativeOverlayHost.usesPanel(activity)) return;
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Reinstalling on the same frame keeps the listener and hosted views; only the scan of
        // existing children runs again.
        if (installedActivity != activity || installedContent != content) {
            detachAll();
            installedActivity = activity;
            installedContent = content;
            // A ViewGroup holds a single hierarchy listener, so this replaces any set earlier on
            // the frame.
            content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    if (isUniWebViewContainer(child)) {
                        // Deferred until the add has completed.
                        content.post(() ->
                            adopt(activity, content, (FrameLayout) child));
                    }
                }
                @Override public void onChildViewRemoved(View parent, View child) { }
            });
        }

        // Walks backwards because adopt removes the child and shifts later indices down;
        // containers adopted earlier are no longer children, so repeat calls skip them.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (isUniWebViewContainer(child)) {
                adopt(activity, content, (FrameLayout) child);
            }
        }
    }

    private static boolean isUniWebViewContainer(View view) {
        // Matches by runtime class name, so any FrameLayout whose class sits under the prefix
        // counts, nested packages included.
        return view instanceof FrameLayout
               && view.getClass().getName().startsWith(UNIWEBVIEW_PREFIX);
    }

    private static void adopt(Activity activity, FrameLayout content, FrameLayout uniView) {
        // The parent check drops a posted adopt for a container the scan already moved, or one
        // removed from the frame meanwhile.
        if (activity.isFinishing()
            || activity.isDestroyed()
            || uniView.getParent() != content) return;
        ViewGroup.LayoutParams rawParams = uniView.getLayoutParams();
        // The container's own FrameLayout params are reused inside offsetHost; other param types
        // fall back to filling the parent.
        FrameLayout.LayoutParams params = rawParams instanceof FrameLayout.LayoutParams
            ? (FrameLayout.LayoutParams) rawParams
            : new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Must come before HostedView adds it to offsetHost, since a view can have only one
        // parent.
        content.removeView(uniView);
        HostedView hosted = new HostedView(activity, content, uniView, params);
        hostedViews.add(hosted);
        hosted.attachWhenReady();
    }

    private static void detachAll() {
        Iterator<HostedView> iterator = hostedViews.iterator();
        while (iterator.hasNext()) {
            HostedView hosted = iterator.next();
            // Removed through the iterator first, so the list removal inside detach finds nothing
            // and the loop sees no concurrent modification.
            iterator.remove();
            hosted.detach();
        }
    }

    /**
     * Owns one panel window. panelRoot is the window's root, and offsetHost inside it is shifted
     * so the container's first child lands at the panel origin. attached means the window is
     * added; detached is final and blocks any later attach.
     */
    private static final class HostedView {
        private final Activity activity;
        private final FrameLayout anchor;
        private final FrameLayout uniView;
        private final FrameLayout panelRoot;
        private final OffsetContainer offsetHost;
        private final WindowManager.LayoutParams params;
        private final int[] anchorPosition = new int[2];
        private boolean attached;
        private boolean detached;
        private boolean lastInteractive;
        private int lastX = Integer.MIN_VALUE;
        private int lastY = Integer.MIN_VALUE;
        /**
         * computeLayout clamps sizes to at least 1, so these -1 values make the first compare
         * after construction always differ.
         */
        private int lastW = -1;
        private int lastH = -1;

        private final View.OnLayoutChangeListener anchorLayoutListener =
            (v, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom) -> sync();
        private final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
            // Track layout changes before each draw of the panel.
            sync();
            // Returning true lets the draw proceed; sync touches the window only when a value
            // changed.
            return true;
        };
        private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::sync;
        private final View.OnAttachStateChangeListener anchorAttachListener =
            new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { attachWindow(); }
                // Detaching is final: once the frame leaves its window this host is dropped, and a
                // later attach does not restore it.
                @Override public void onViewDetachedFromWindow(View v) { detach(); }
            };

        HostedView(Activity activity, FrameLayout anchor, FrameLayout uniView,
                   FrameLayout.LayoutParams params) {
            this.activity = activity;
            this.anchor = anchor;
            this.uniView = uniView;
            panelRoot = new FrameLayout(activity);
            // Clipping is off on both containers so content moved by offsetHost's translation is
            // not cut at their bounds.
            panelRoot.setClipChildren(false);
            panelRoot.setClipToPadding(false);
            offsetHost = new OffsetContainer(activity, this);
            offsetHost.setClipChildren(false);
            offsetHost.setClipToPadding(false);
            offsetHost.addView(uniView, params);
            panelRoot.addView(
                offsetHost,
                new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Starts as a 1x1 pass-through panel; computeLayout sets the real frame and flags
            // before the window is added.
            this.params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                HIDDEN_FLAGS,
                PixelFormat.TRANSLUCENT);
            this.params.gravity = Gravity.TOP | Gravity.LEFT;
            this.params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // The cutout mode field exists from API 28; copying it lays the panel out under the
            // same cutout rule as the activity window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity.getWindow() != null) {
                this.params.layoutInDisplayCutoutMode =
                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
            }
        }

        void attachWhenReady() {
            // Registered before the token check, so a frame not yet in a window calls attachWindow
            // when it attaches.
            anchor.addOnAttachStateChangeListener(anchorAttachListener);
            if (anchor.getWindowToken() != null) attachWindow();
        }

        private void attachWindow() {
            if (detached || attached || activity.isFinishing()
                || activity.isDestroyed()
                || anchor.getWindowToken() == null) return;
            params.token = anchor.getWindowToken();
            // A forced compute fills size, position and flags before addView and records them, so
            // the sync below updates the window only if something moved.
            computeLayout(false);
            activity.getWindowManager().addView(panelRoot, params);
            attached = true;
            anchor.addOnLayoutChangeListener(anchorLayoutListener);
            ViewTreeObserver observer = panelRoot.getViewTreeObserver();
            observer.addOnPreDrawListener(preDrawListener);
            observer.addOnGlobalLayoutListener(globalLayoutListener);
            sync();
        }

        void sync() {
            if (detached || !attached) return;
            // A container moved out of offsetHost elsewhere ends this host instead of leaving an
            // empty panel.
            if (uniView.getParent() != offsetHost) {
                detach();
                return;
            }
            // sync runs on every pre-draw pass, so the window is updated only when computeLayout
            // reports a change.
            if (computeLayout(true)) {
                activity.getWindowManager().updateViewLayout(panelRoot, params);
            }
        }

        private boolean computeLayout(boolean skipIfUnchanged) {
            // With no child the panel becomes a 1x1 non-interactive window at the anchor origin.
            View webView = uniView.getChildCount() > 0 ? uniView.getChildAt(0) : null;
            int localX = 0;
            int localY = 0;
            int width = 0;
            int height = 0;

            if (webView != null) {
                // The panel follows the frame of the container's first child.
                localX = Math.round(uniView.getX() + webView.getX());
                localY = Math.round(uniView.getY() + webView.getY());
                ViewGroup.LayoutParams wp = webView.getLayoutParams();
                // Positive layout sizes win; MATCH_PARENT and WRAP_CONTENT are negative, so they
                // fall back to the measured size, which is 0 before measuring.
                width = wp != null && wp.width > 0 ? wp.width : webView.getWidth();
                height = wp != null && wp.height > 0 ? wp.height : webView.getHeight();
            }

            anchor.getLocationInWindow(anchorPosition);
            int anchorWidth = anchor.getWidth();
            int anchorHeight = anchor.getHeight();
            // The child must overlap the anchor's box, and an unmeasured anchor (size 0) skips the
            // right and bottom tests. Example: localX -700 with width 600 ends at -100, so the
            // panel is not interactive.
            boolean onscreen = width > 0 && height > 0
                && localX + width > 0 && localY + height > 0
                && (anchorWidth <= 0 || localX < anchorWidth)
                && (anchorHeight <= 0 || localY < anchorHeight);
            // Pass touches through when the view is hidden or off screen.
            boolean interactive = uniView.getVisibility() == View.VISIBLE && onscreen;
            // Example: anchor at window (0, 63) and child at (40, 100) sized 600x400 give a panel
            // at (40, 163) of 600x400, with offsetHost moved by (-40, -100).
            int x = anchorPosition[0] + localX;
            int y = anchorPosition[1] + localY;
            width = Math.max(1, width);
            height = Math.max(1, height);

            if (skipIfUnchanged
                && interactive == lastInteractive
                && x == lastX && y == lastY && width == lastW && height == lastH) {
                return false;
            }

            lastInteractive = interactive;
            lastX = x;
            lastY = y;
            lastW = width;
            lastH = height;
            // The negative translation puts the child's top-left at the panel origin, so the
            // window shows just the child's frame.
            offsetHost.setTranslationX(-localX);
            offsetHost.setTranslationY(-localY);
            params.x = x;
            params.y = y;
            params.width = width;
            params.height = height;
            // Hidden flags add NOT_TOUCHABLE and NOT_FOCUSABLE, so touches and focus go to the
            // activity beneath.
            params.flags = interactive ? VISIBLE_FLAGS : HIDDEN_FLAGS;
            return true;
        }

        void onChildRemoved(View child) {
            // Removing the container from offsetHost by any means ends this host.
            if (child == uniView) detach();
        }

        void detach() {
            // Idempotent, since anchor detach, child removal, sync and detachAll can each reach
            // it.
            if (detached) return;
            detached = true;
            hostedViews.remove(this);
            anchor.removeOnAttachStateChangeListener(anchorAttachListener);
            anchor.removeOnLayoutChangeListener(anchorLayoutListener);
            if (attached) {
                attached = false;
                ViewTreeObserver observer = panelRoot.getViewTreeObserver();
                // A dead observer throws on listener removal, and the panel's view tree may
                // already be torn down.
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(preDrawListener);
                    observer.removeOnGlobalLayoutListener(globalLayoutListener);
                }
                if (panelRoot.getParent() != null) {
                    // Removed synchronously so the window is gone before this returns; the
                    // container stays inside offsetHost.
                    activity.getWindowManager().removeViewImmediate(panelRoot);
                }
            }
        }
    }

    /**
     * Reports each removed child to its owner after the normal ViewGroup bookkeeping.
     */
    private static final class OffsetContainer extends FrameLayout {
        private final HostedView owner;

        OffsetContainer(Activity activity, HostedView owner) {
            super(activity);
            this.owner = owner;
        }

        @Override public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            owner.onChildRemoved(child);
        }
    }
}
