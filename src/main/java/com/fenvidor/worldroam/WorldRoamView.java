/*
 * Overlays a WebView that takes no input in the same FrameLayout as the Unity surface, and relays
 * string messages between the page and a Unity receiver object. At most one instance is active.
 * open replaces it only for a numerically greater generation, and dispatch, close and page
 * messages are ignored unless their generation string matches. Unity commands reach the page
 * through evaluateJavascript, and page events come back through the "roam" web message listener.
 * Every outgoing message is sent to Unity as "generation|message".
 */
package com.fenvidor.worldroam;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForGameActivity;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorldRoamView {
    /**
     * Set and cleared only inside runOnUiThread tasks; callbacks compare against it to drop work
     * for a replaced view.
     */
    private static WorldRoamView active;

    private final View.OnLayoutChangeListener layoutListener = (v, l, t, r, b, ol, ot, orr, ob) -> align();
    private final Uri entry;
    private final String receiver;
    /**
     * Decimal unsigned long text: open compares it numerically, but dispatch, close and page
     * events need an exact string match, so "07" and "7" rank equal yet do not match.
     */
    private final String generation;
    private SurfaceView surface;
    private FrameLayout parent;
    private WebView web;
    /**
     * Limits each instance to one visual-state callback, posted on the first firstFrame event.
     */
    private boolean visualQueued;

    public static int getAbiVersion() { return 1; }

    private WorldRoamView(String entry, String receiver, String generation) {
        this.entry = Uri.parse(entry);
        this.receiver = receiver;
        this.generation = generation;
    }

    public static void open(Activity activity, UnityPlayer player, String entry, String receiver, String generation) {
        activity.runOnUiThread(() -> {
            // An equal or older generation leaves the current view untouched.
            if (active == null || Long.compareUnsigned(UnsignedLongParser.parseUnsignedLong(generation), UnsignedLongParser.parseUnsignedLong(active.generation)) > 0) {
                if (active != null) active.destroy();
                active = new WorldRoamView(entry, receiver, generation);
                try {
                    active.attach(activity, player);
                } catch (RuntimeException ex) {
                    // After a failed attach, active stays this instance with a null WebView, so
                    // dispatch ignores it until a newer generation opens.
                    active.fail("PlatformUnsupported", ex.toString());
                    active.destroy();
                }
            }
        });
    }

    public static void dispatch(String generation, String json) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            WorldRoamView current = active;
            // Commands for another generation, or for a view whose WebView is gone, are dropped
            // silently.
            if (current == null || !current.generation.equals(generation) || current.web == null) return;
            current.web.evaluateJavascript(json, value -> {
                // The reply can arrive after replacement or destroy, hence the recheck; the script
                // must evaluate to boolean true, which arrives as the JSON text "true".
                if (current == active && current.web != null && !"true".equals(value)) {
                    current.fail("BridgeMismatch", "Android WebView did not accept Unity command");
                }
            });
        });
    }

    public static void close(String generation, String receiver) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (active != null && active.generation.equals(generation)) {
                active.destroy();
                active = null;
            }
            // The closed reply goes out even when no view matched, so the caller always gets an
            // acknowledgement.
            send(receiver, generation, "closed");
        });
    }

    private void attach(Activity activity, UnityPlayer player) {
        if (!(player instanceof UnityPlayerForGameActivity)) {
            throw new IllegalStateException("Unity GameActivity is required");
        }
        TypedArray theme = activity.obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
        boolean translucent;
        try { translucent = theme.getBoolean(0, false); } finally { theme.recycle(); }
        if (!translucent) {
            throw new IllegalStateException("GameActivity theme must set windowIsTranslucent");
        }
        surface = player.getSurfaceView();
        if (surface == null || !(surface.getParent() instanceof FrameLayout)) {
            throw new IllegalStateException("Unity SurfaceView has no FrameLayout parent");
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new IllegalStateException("System WebView lacks WEB_MESSAGE_LISTENER");
        }
        parent = (FrameLayout)surface.getParent();
        // The WebView is purely visual: it takes no touch input and no focus.
        web = new WebView(activity) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
            @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        };
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        web.setClickable(false);
        web.setLongClickable(false);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setBackgroundColor(Color.BLACK);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation: only a main-frame, non-redirect load of
                // exactly the entry URI proceeds.
                return !request.isForMainFrame() || request.isRedirect() || !entry.equals(request.getUrl());
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view == web && request.isForMainFrame()) fail("NavigationFailed", error.getDescription().toString());
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (view == web && request.isForMainFrame()) fail("NavigationFailed", "HTTP " + response.getStatusCode());
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (view == web) {
                    fail("RendererGone", detail.didCrash() ? "WebView renderer crashed" : "WebView renderer exited");
                    destroy();
                }
                // Returning true keeps the app process alive after the renderer dies; the view
                // reports and tears itself down instead.
                return true;
            }
        });
        // Only the entry's scheme and authority form the allowed origin for listener injection.
        String origin = entry.getScheme() + "://" + entry.getAuthority();
        WebViewCompat.addWebMessageListener(web, "roam", Collections.singleton(origin), (view, message, source, main, proxy) -> {
            // Accept only main-frame messages from the entry page of the active view.
            if (this != active || view != web || !main || !origin.equals(source.toString()) || !entry.toString().equals(view.getUrl())) return;
            String json = message.getData();
            // Null or over-16384-character payloads are discarded without an error report.
            if (json == null || json.length() > 16384) return;
            try {
                JSONObject event = new JSONObject(json);
                // Events whose g field differs, such as ones from a page of an earlier generation,
                // are ignored; accepted events go to Unity as raw JSON.
                if (!generation.equals(event.optString("g"))) return;
                send(json);
                if (!visualQueued && "firstFrame".equals(event.optString("type"))) {
                    visualQueued = true;
                    // Fires once the content present at this call is ready to draw, and then
                    // reports visual.
                    web.postVisualStateCallback(1, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long id) {
                            // Report only while this view and its WebView are still current.
                            if (WorldRoamView.this == active && view == web) send("visual");
                        }
                    });
                }
            } catch (JSONException e) {
                fail("BridgeMismatch", e.getMessage());
            }
        });
        // Zero size until align copies the surface bounds just after insertion.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(0, 0);
        // Inserting at the surface's index puts the WebView before the surface in child order, so
        // it is drawn beneath it.
        parent.addView(web, parent.indexOfChild(surface), layout);
        surface.addOnLayoutChangeListener(layoutListener);
        align();
        // isHardwareAccelerated reflects the window only once the view is attached, so the check
        // follows addView; a throw here is caught by open, which reports and destroys.
        if (!web.isHardwareAccelerated()) {
            throw new IllegalStateException("Activity WebView is not hardware accelerated");
        }
        PackageInfo provider = WebViewCompat.getCurrentWebViewPackage(activity);
        if (provider != null) send("diagnostic|" + provider.packageName + " " + provider.versionName);
        // Loading starts last, after the listener is registered.
        web.loadUrl(entry.toString());
    }

    /**
     * Turns the surface position into margins measured from the parent's padding and updates
     * params only on change, because every surface layout change calls this and each
     * setLayoutParams requests another layout.
     */
    private void align() {
        if (web == null) return;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)web.getLayoutParams();
        int left = surface.getLeft() - parent.getPaddingLeft();
        int top = surface.getTop() - parent.getPaddingTop();
        if (layout.leftMargin != left || layout.topMargin != top || layout.width != surface.getWidth() || layout.height != surface.getHeight()) {
            layout.width = surface.getWidth();
            layout.height = surface.getHeight();
            layout.leftMargin = left;
            layout.topMargin = top;
            layout.gravity = Gravity.TOP | Gravity.LEFT;
            web.setLayoutParams(layout);
        }
    }

    /**
     * Can be called repeatedly: web is cleared before teardown, so a second call returns early and
     * callbacks comparing against web do nothing.
     */
    private void destroy() {
        if (surface != null) surface.removeOnLayoutChangeListener(layoutListener);
        WebView owned = web;
        if (owned == null) return;
        web = null;
        owned.stopLoading();
        WebViewCompat.removeWebMessageListener(owned, "roam");
        parent.removeView(owned);
        owned.destroy();
    }

    /**
     * For generation 5 this sends, for example, "5|nativeError|RendererGone|WebView renderer
     * crashed".
     */
    private void fail(String code, String detail) { send("nativeError|" + code + "|" + detail); }
    private void send(String message) { send(receiver, generation, message); }

    private static void send(String receiver, String generation, String message) {
        UnityPlayer.UnitySendMessage(receiver, "OnWorldRoamNativeMessage", generation + "|" + message);
    }
}
