/*
 * Checks that MobileKeyboard.getState samples at once on the UI thread. From any other thread it
 * returns the earlier sample and leaves the new one to the main looper, so the looper must run
 * between two calls before a change shows.
 */
package com.fenvidor.ui;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.view.View;

import com.fenvidor.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileKeyboardTest {
    /** Calls getState as Unity does, from a thread of its own. */
    public static float[] stateFromUnity(View anchor) throws InterruptedException {
        float[][] state = new float[1][];
        Thread unity = new Thread(() -> state[0] = MobileKeyboard.getState(anchor));
        unity.start();
        unity.join();
        return state[0];
    }

    @Test
    public void unknownWhileDetachedAndEachCallReturnsTheEarlierSample() throws Exception {
        Activity activity = UnityHost.start(false).get();
        View content = activity.findViewById(android.R.id.content);
        // On the UI thread the sample is taken at once.
        assertArrayEquals(new float[] { 0f, -1f, 0f },
            MobileKeyboard.getState(new View(activity)), 0f);

        // The first off-thread call still returns the detached view's {0, -1, 0}; idle(0) lets the
        // posted sample of the attached content run.
        assertArrayEquals(new float[] { 0f, -1f, 0f }, stateFromUnity(content), 0f);
        UnityHost.idle(0);
        assertArrayEquals(new float[] { 0f, 0f, 0f }, stateFromUnity(content), 0f);
    }
}
