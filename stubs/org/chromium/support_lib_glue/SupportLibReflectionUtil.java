package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/**
 * Stand-in for the support-library glue of the system WebView, a renderer that is not rebuilt
 * here. androidx.webkit loads this class from WebView.getWebViewClassLoader() (handed out by
 * {@link ShadowGlueWebView}). It offers WEB_MESSAGE_LISTENER: it keeps each WebView's message
 * listeners by name, and {@link #postMessage} plays a page's script posting to one of them.
 */
public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] { "WEB_MESSAGE_LISTENER" };
                case "createWebView": return provider((WebView) args[0]);
                default: return null;
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (provider, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners(view).put((String) args[0], (InvocationHandler) args[2]);
                    break;
                case "removeWebMessageListener":
                    listeners(view).remove((String) args[0]);
                    break;
                default:
                    break;
            }
            return null;
        };
    }

    private static Map<String, InvocationHandler> listeners(WebView view) {
        return LISTENERS.computeIfAbsent(view, v -> new HashMap<>());
    }

    /**
     * The main frame's script of the page loaded in view posts data to the object named name, as
     * name.postMessage(data) does; like the script, it fails when the page has no such object.
     */
    public static void postMessage(WebView view, String name, String data) {
        InvocationHandler listener = listeners(view).get(name);
        if (listener == null) throw new IllegalStateException("The page has no object " + name);
        Uri page = Uri.parse(view.getUrl());
        InvocationHandler message = (m, method, args) -> {
            switch (method.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                case "getSupportedFeatures": return new String[0];
                default: return null;
            }
        };
        InvocationHandler replyProxy = (r, method, args) ->
            "getOrCreatePeer".equals(method.getName()) ? ((Callable<?>) args[0]).call() : null;
        try {
            listener.invoke(null, WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                    WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
                new Object[] { view, message, Uri.parse(page.getScheme() + "://" + page.getAuthority()), true, replyProxy });
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }
}
