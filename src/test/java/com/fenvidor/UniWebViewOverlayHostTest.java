/*
 * Tests UniWebViewOverlayHost, which moves a UniWebViewContainer out of a translucent activity's
 * content view into its own panel window. The panel's bounds come from the container's child, the
 * web view, and sync must be called after that child moves for the panel to follow. Visibility and
 * position on screen decide whether the panel takes touches. The last test checks that a plain
 * FrameLayout, or a container in an ordinary activity, stays in the content view.
 */
package com.fenvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.onevcat.uniwebview.UniWebViewContainer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniWebViewOverlayHostTest {
    /** Adds a container to the content view whose web view sits at the given frame. */
    private static View addWebView(Activity activity, FrameLayout container,
                                   int x, int y, int width, int height) {
        // A plain View is enough here because only its frame is read, never web content.
        View web = new View(activity);
        container.addView(web, frame(x, y, width, height));
        // The container fills the content view, so the child's margins are its position in the
        // content area.
        activity.addContentView(container, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return web;
    }

    private static FrameLayout.LayoutParams frame(int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    /** Adds a container whose web view sits at (100, 200) 600x400, then installs the host. */
    private static View install(Activity activity, FrameLayout container) {
        View web = addWebView(activity, container, 100, 200, 600, 400);
        UniWebViewOverlayHost.install();
        // Lets the install run its layout work before the test reads the panel.
        UnityHost.idle(100);
        return web;
    }

    private static List<Integer> bounds(WindowManager.LayoutParams panel) {
        // Lists the panel's position and size as (x, y, width, height) so a single assertEquals
        // compares all four.
        return Arrays.asList(panel.x, panel.y, panel.width, panel.height);
    }

    private static boolean touchable(View view) {
        // Touchable means FLAG_NOT_TOUCHABLE is clear on the window the view sits in.
        return (UnityHost.window(view).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void containerMovesIntoAPanelThatFollowsItsWebViewAndEndsWithIt() {
        Activity activity = UnityHost.start(true).get();
        FrameLayout container = new UniWebViewContainer(activity);
        View web = install(activity, container);

        assertTrue(UnityHost.inWindow(container));
        // A root other than the decor view shows the container now sits in a separate window.
        assertNotSame(activity.getWindow().getDecorView(), container.getRootView());
        assertEquals(Arrays.asList(100, 200, 600, 400), bounds(UnityHost.window(container)));
        assertTrue(touchable(container));

        web.setLayoutParams(frame(50, 60, 300, 200));
        UnityHost.idle(100);
        // The new frame takes effect only after sync; the idle before it lets the layout apply
        // first.
        UniWebViewOverlayHost.sync();
        assertEquals(Arrays.asList(50, 60, 300, 200), bounds(UnityHost.window(container)));

        // The panel's root has to be read before removal, because once removed the container
        // becomes its own root.
        View panel = container.getRootView();
        ((ViewGroup) container.getParent()).removeView(container);
        // Removing the container from its panel is expected to remove the panel window as well.
        assertFalse(UnityHost.inWindow(panel));
    }

    @Test
    public void hiddenOrOffScreenWebViewPassesTouchesThrough() {
        Activity activity = UnityHost.start(true).get();
        FrameLayout container = new UniWebViewContainer(activity);
        View web = install(activity, container);

        // An invisible container should stop taking touches, so taps reach the game below.
        container.setVisibility(View.INVISIBLE);
        UniWebViewOverlayHost.sync();
        assertFalse(touchable(container));
        container.setVisibility(View.VISIBLE);
        UniWebViewOverlayHost.sync();
        assertTrue(touchable(container));
        // Partly off screen it still takes touches, and the panel may reach past the display.
        web.setLayoutParams(frame(-100, 200, 600, 400));
        UnityHost.idle(100);
        UniWebViewOverlayHost.sync();
        assertEquals(Arrays.asList(-100, 200, 600, 400), bounds(UnityHost.window(container)));
        assertTrue(touchable(container));
        assertTrue((UnityHost.window(container).flags
            & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0);
        // At x = 5000 the web view lies wholly to the right of the screen, so the panel should
        // pass touches through.
        web.setLayoutParams(frame(5000, 200, 600, 400));
        UnityHost.idle(100);
        UniWebViewOverlayHost.sync();
        assertFalse(touchable(container));
    }

    @Test
    public void onlyPrefixedContainersInATranslucentActivityAreMoved() {
        Activity translucent = UnityHost.start(true).get();
        FrameLayout plain = new FrameLayout(translucent);
        addWebView(translucent, plain, 0, 0, 600, 400);
        UniWebViewOverlayHost.install();
        UnityHost.idle(100);
        // A plain FrameLayout is not a UniWebViewContainer, so it stays in the content view.
        assertSame(translucent.findViewById(android.R.id.content), plain.getParent());

        Activity ordinary = UnityHost.start(false).get();
        FrameLayout container = new UniWebViewContainer(ordinary);
        addWebView(ordinary, container, 0, 0, 600, 400);
        UniWebViewOverlayHost.install();
        UniWebViewOverlayHost.sync();
        UnityHost.idle(100);
        // Even after sync, a container in an ordinary activity is not moved.
        assertSame(ordinary.findViewById(android.R.id.content), container.getParent());
    }
}
