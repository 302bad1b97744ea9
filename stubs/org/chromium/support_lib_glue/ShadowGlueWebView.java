package org.chromium.support_lib_glue;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the system WebView's provider under Robolectric (registered in
 * robolectric.properties): it hands out the class loader that holds the support-library glue, and
 * completes a visual state callback on the main looper, as a renderer does once the frame is drawn.
 */
@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
