package com.onevcat.uniwebview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the container view of UniWebView, a third-party Unity plug-in. The overlay host
 * recognises containers only by this package's class-name prefix.
 */
public class UniWebViewContainer extends FrameLayout {
    public UniWebViewContainer(Context context) {
        super(context);
    }
}
