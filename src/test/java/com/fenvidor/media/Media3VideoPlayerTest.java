/*
 * Drives Media3VideoPlayer's static, id-keyed API against a sample file under Robolectric. create
 * hands back an id, with 0 meaning failure, and every later call takes that id. prepared() polls
 * isPrepared, while run() lets the main looper and the player's own thread advance. Many effects
 * land only after looper work, so each test runs the looper between a command and the assertion
 * that checks it. The chrome test reads overlay children by index and finds the speed menu as a
 * separate window root, then inspects what they draw through Robolectric's recorded canvas.
 */
package com.fenvidor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.fenvidor.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class Media3VideoPlayerTest {
    private static final String SAMPLE = new File("example/sample.mp4").getAbsolutePath();

    /** Runs the main looper for a while, giving the player's own thread time to keep up. */
    private static void run(long milliseconds) throws InterruptedException {
        // Each step idles the looper by 50 ms and sleeps 5 ms of real time, so run(1000) makes 20
        // steps and run(30) still makes one.
        for (long t = 0; t < milliseconds; t += 50) {
            UnityHost.idle(50);
            Thread.sleep(5);
        }
    }

    private static int prepared() throws InterruptedException {
        int id = Media3VideoPlayer.create(SAMPLE);
        // At most 100 rounds of one step each, or 5000 ms of looper time; a player still
        // unprepared after that fails the assertion below instead of hanging the test.
        for (int i = 0; i < 100 && !Media3VideoPlayer.isPrepared(id); i++) run(50);
        assertTrue(Media3VideoPlayer.isPrepared(id));
        return id;
    }

    /** What a view draws, as Robolectric's canvas records it. */
    private static ShadowCanvas draw(View view) {
        // The bitmap matches the 640x360 frame that the tests give the player.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    private static View speedMenu() {
        // The speed menu is not inside the overlay but is a window root of its own, found by class
        // name; null means no such window is showing.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getClass().getSimpleName().equals("SpeedMenuView")) return root;
        }
        return null;
    }

    @Test
    public void playsALocalFileInItsOverlayAndReleaseGivesTheDefaults() throws Exception {
        UnityHost.start(true);
        int id = prepared();
        // Duration and position are in seconds; the sample is expected to last about 2 s.
        assertEquals(2.0, Media3VideoPlayer.getDuration(id), 0.05);
        Media3VideoPlayer.setFrame(id, 0, 0, 640, 360);
        Media3VideoPlayer.play(id);
        run(1000);
        TextureView texture = UnityHost.find(TextureView.class);
        // The window hosting the texture takes its width, 640, from setFrame.
        assertEquals(640, UnityHost.window(texture).width);
        assertTrue(Media3VideoPlayer.isPlaying(id));
        // About one second of playback after run(1000), with 0.2 s of slack for start-up.
        assertEquals(1.0, Media3VideoPlayer.getPosition(id), 0.2);
        Media3VideoPlayer.pause(id);
        run(100);
        assertFalse(Media3VideoPlayer.isPlaying(id));
        Media3VideoPlayer.hide(id);
        run(50);
        // hide makes the texture's parent, the overlay, GONE rather than the texture itself.
        assertEquals(View.GONE, ((View) texture.getParent()).getVisibility());

        Media3VideoPlayer.release(id);
        // Right after release, before any looper run, the released id reads as unprepared, with
        // zero duration and position and speed 1; the overlay's removal from its window is checked
        // only after run(50).
        assertFalse(Media3VideoPlayer.isPrepared(id));
        assertEquals(0.0, Media3VideoPlayer.getDuration(id), 0.0);
        assertEquals(0.0, Media3VideoPlayer.getPosition(id), 0.0);
        assertEquals(1f, Media3VideoPlayer.getPlaybackSpeed(id), 0f);
        run(50);
        assertFalse(UnityHost.inWindow(texture));
    }

    @Test
    public void createNeedsAnActivityAndAnEndpoint() {
        UnityHost.start(false);
        // A null or empty path, or having no current activity, prevents creation and gives the
        // failure id 0.
        assertEquals(0, Media3VideoPlayer.create(null));
        assertEquals(0, Media3VideoPlayer.create(""));
        UnityPlayer.currentActivity = null;
        assertEquals(0, Media3VideoPlayer.create(SAMPLE));
    }

    @Test
    public void speedClampsSeekIgnoresNanAndClampsBelowZeroAndNanVolumeThrows() throws Exception {
        UnityHost.start(false);
        int id = prepared();
        // Speed is clamped to the range 0.25 to 4: 10 reads back as 4, 0.1 as 0.25, and the NaN
        // that follows leaves 0.25 in place.
        Media3VideoPlayer.setPlaybackSpeed(id, 10f);
        run(50);
        assertEquals(4f, Media3VideoPlayer.getPlaybackSpeed(id), 0f);
        Media3VideoPlayer.setPlaybackSpeed(id, 0.1f);
        Media3VideoPlayer.setPlaybackSpeed(id, Float.NaN);
        run(50);
        assertEquals(0.25f, Media3VideoPlayer.getPlaybackSpeed(id), 0f);

        // The NaN seek is ignored, so the position stays at 1.5 s; a negative seek is clamped to
        // 0.
        Media3VideoPlayer.seekTo(id, 1.5);
        Media3VideoPlayer.seekTo(id, Double.NaN);
        run(100);
        assertEquals(1.5, Media3VideoPlayer.getPosition(id), 0.01);
        Media3VideoPlayer.seekTo(id, -5);
        run(100);
        assertEquals(0.0, Media3VideoPlayer.getPosition(id), 0.0);
        // Unlike speed and seek, a NaN volume is rejected at once on the calling thread.
        assertThrows(IllegalArgumentException.class, () -> Media3VideoPlayer.setVolume(id, Float.NaN));
        Media3VideoPlayer.release(id);
    }

    @Test
    public void backgroundKeepsThePlayRequestAndADestroyedActivityDropsItsSession() throws Exception {
        ActivityController<Activity> controller = UnityHost.start(false);
        int id = prepared();
        Media3VideoPlayer.play(id);
        run(100);
        // Pausing the activity stops playback but keeps the play request, marked as suspended, so
        // resuming plays again without another play call.
        controller.pause();
        run(100);
        assertFalse(Media3VideoPlayer.isPlaying(id));
        assertTrue(Media3VideoPlayer.isSuspended(id));
        controller.resume();
        run(100);
        assertTrue(Media3VideoPlayer.isPlaying(id));
        assertFalse(Media3VideoPlayer.isSuspended(id));

        // Destroying the activity releases the session, and its id reads as released without any
        // looper run.
        controller.pause().stop().destroy();
        assertFalse(Media3VideoPlayer.isPrepared(id));
        assertEquals(0.0, Media3VideoPlayer.getDuration(id), 0.0);
    }

    @Test
    public void chromeRailIconsSpeedMenuAndPausedGlyphAreDrawn() throws Exception {
        UnityHost.start(true);
        int id = prepared();
        Media3VideoPlayer.setFrame(id, 0, 0, 640, 360);
        Media3VideoPlayer.setChrome(id, "{\"opacity\":1,\"titleText\":\"Sample\","
            + "\"title\":[40,20,300,40],\"track\":[0,100,200,10],\"progress\":0.5}");
        Media3VideoPlayer.setActionRail(id, 10, 10, 48, 12, 1f);
        // A 1x1 PNG for the comment button; the orientation button keeps its drawn glyph.
        Media3VideoPlayer.setActionIcons(id, "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAD"
            + "UlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", "");
        // Items are separated by CRLF or LF; three entries are drawn, the second being "1x".
        Media3VideoPlayer.setSpeedMenu(id, 0, 0, 100, 40, 1, 1f, "0.5x\r\n1x\n2x");
        run(100);
        // Children are read by index: 1 is the action rail, 2 draws the chrome text and 3 is the
        // paused glyph.
        ViewGroup overlay = (ViewGroup) UnityHost.find(TextureView.class).getParent();
        ShadowCanvas rail = draw(overlay.getChildAt(1));
        // The rail draws the decoded comment icon as a bitmap and exactly one path, the
        // orientation glyph left in place by its empty icon string.
        assertTrue(rail.getDescription().contains("Bitmap for 70 bytes at (21.0,21.0)"));
        assertEquals(1, rail.getPathPaintHistoryCount());
        assertEquals("Sample", draw(overlay.getChildAt(2)).getDrawnTextEvent(0).text);
        ShadowCanvas menu = draw(speedMenu());
        assertEquals(3, menu.getTextHistoryCount());
        assertEquals("1x", menu.getDrawnTextEvent(1).text);

        // Invalid JSON keeps the previous chrome; no JSON at all gives the defaults, drawn at
        // opacity 0.
        Media3VideoPlayer.setChrome(id, "{\"opacity\":");
        run(50);
        assertEquals("Sample", draw(overlay.getChildAt(2)).getDrawnTextEvent(0).text);
        Media3VideoPlayer.setChrome(id, null);
        run(50);
        assertEquals(0, draw(overlay.getChildAt(2)).getTextHistoryCount());

        // The paused glyph shows while the player is not playing and turns GONE once play takes
        // effect.
        View pausedGlyph = overlay.getChildAt(3);
        assertEquals(View.VISIBLE, pausedGlyph.getVisibility());
        Media3VideoPlayer.play(id);
        run(100);
        assertEquals(View.GONE, pausedGlyph.getVisibility());
        // Passing 0f where 1f stood, with no items, removes the speed menu's window.
        Media3VideoPlayer.setSpeedMenu(id, 0, 0, 100, 40, 1, 0f, "");
        run(50);
        assertEquals(null, speedMenu());
        Media3VideoPlayer.release(id);
    }
}
