/*
 * Tests NativeOverlayHost in both modes. In an ordinary activity it adds the view to the content
 * view using FrameLayout margins and gravity. In a translucent activity it places the view in its
 * own panel window that follows the content view, with toggled focusability. In both modes detach
 * removes the view.
 */
package com.fenvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeOverlayHostTest {
    @Test
    public void contentModePlacesAChildWithMarginsAndGravityAndDetachRemovesIt() {
        Activity activity = UnityHost.start(false).get();
        View view = new View(activity);
        // The two trailing zeros mean no extra window flags here; in an ordinary activity the view
        // is not placed in a panel anyway.
        NativeOverlayHost host = new NativeOverlayHost(activity, view, 0, 0);
        host.place(10, 20, 100, 50, Gravity.BOTTOM);

        assertFalse(host.isPanel());
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(100, params.width);
        assertEquals(50, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        host.detach();
        assertNull(view.getParent());
    }

    @Test
    public void panelFollowsTheAnchorPlusTheOffsetTogglesFocusAndDetaches() {
        Activity activity = UnityHost.start(true).get();
        View view = new View(activity);
        // Starts the panel with FLAG_NOT_FOCUSABLE so setFocusable below has a bit to clear and
        // set again.
        NativeOverlayHost host = new NativeOverlayHost(activity, view,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 0);
        host.place(10, 20, 100, 50);
        assertTrue(host.isPanel());
        assertTrue(UnityHost.inWindow(view));
        // Moving the content view down moves the panel with it.
        activity.getWindow().getDecorView().setPadding(0, 63, 0, 0);
        // Gives the layout pass and the host's reaction to it time to run before the panel is
        // read.
        UnityHost.idle(100);
        WindowManager.LayoutParams panel = UnityHost.window(view);
        assertEquals(10, panel.x);
        // The requested y of 20 plus the 63 pixels the content view moved down gives 83; x is
        // unchanged because no left padding was added.
        assertEquals(83, panel.y);
        assertEquals(100, panel.width);
        assertEquals(50, panel.height);

        host.setFocusable(true);
        assertEquals(0, UnityHost.window(view).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        host.setFocusable(false);
        assertTrue((UnityHost.window(view).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        host.detach();
        assertFalse(UnityHost.inWindow(view));
    }
}
