/*
 * Exercises WorldRoamView, which places a WebView page behind Unity's surface and bridges the two
 * both ways. open takes the activity, a player, the entry URL, the game object to report to and a
 * generation string. Page messages posted through the glue stub reach Unity as
 * "OnWorldRoamNativeMessage: generation|payload", dispatch evaluates script in the page, and close
 * removes the page and reports "closed". The glue's WebView shadow completes visual-state
 * callbacks on the main looper, so UnityHost.idle(0) lets the "visual" report through.
 * UnityHost.messages() is read for what the UnityPlayer stub logged.
 */
package com.fenvidor.worldroam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvidor.UnityHost;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForGameActivity;

import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldRoamViewTest {
    private static final String ENTRY = "http://localhost:8080/roam/index.html";

    @Test
    public void pageMessagesReachUnityUnityCommandsReachThePageAndCloseAnswers() {
        assertEquals(1, WorldRoamView.getAbiVersion());
        Activity activity = UnityHost.start(true).get();
        UnityPlayer player = new UnityPlayerForGameActivity(activity);
        WorldRoamView.open(activity, player, ENTRY, "Roam", "10");
        // The page goes into Unity's own frame at index 0, so the surface view, now at index 1,
        // draws over it.
        ViewGroup unityFrame = (ViewGroup) player.getSurfaceView().getParent();
        WebView page = (WebView) unityFrame.getChildAt(0);
        assertSame(player.getSurfaceView(), unityFrame.getChildAt(1));
        assertEquals(ENTRY, page.getUrl());

        // A message whose g matches the open generation is forwarded verbatim.
        SupportLibReflectionUtil.postMessage(page, "roam", "{\"g\":\"10\",\"type\":\"firstFrame\"}");
        UnityHost.idle(0);
        WorldRoamView.dispatch("10", "roam.receive({})");
        assertEquals("roam.receive({})", shadowOf(page).getLastEvaluatedJavascript());
        // A "true" answer from the page produces no message; the next test shows that "false" is
        // reported as an error.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        WorldRoamView.close("10", "Roam");
        // Closing a generation that was never opened still reports it as closed.
        WorldRoamView.close("11", "Roam");
        assertNull(page.getParent());
        assertEquals(Arrays.asList(
            "Roam.OnWorldRoamNativeMessage: 10|{\"g\":\"10\",\"type\":\"firstFrame\"}",
            "Roam.OnWorldRoamNativeMessage: 10|visual",
            "Roam.OnWorldRoamNativeMessage: 10|closed",
            "Roam.OnWorldRoamNativeMessage: 11|closed"), UnityHost.messages());
    }

    @Test
    public void otherGenerationsAndLongMessagesAreDroppedAndWhatTheBridgeCannotReadIsReported() {
        Activity activity = UnityHost.start(true).get();
        WorldRoamView.open(activity, new UnityPlayerForGameActivity(activity), ENTRY, "Roam", "40");
        WebView page = UnityHost.find(WebView.class);
        // Over 16384 characters long, so it is dropped, like the message for generation 39;
        // neither appears among the six messages.
        String padded = "{\"g\":\"40\",\"pad\":\"" + "x".repeat(16384) + "\"}";
        for (String message : new String[] {"{\"g\":\"39\"}", padded, "not json",
                "{\"g\":\"40\",\"type\":\"firstFrame\"}", "{\"g\":\"40\",\"type\":\"firstFrame\"}"}) {
            SupportLibReflectionUtil.postMessage(page, "roam", message);
        }
        UnityHost.idle(0);
        WorldRoamView.dispatch("40", "roam.receive({})");
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        WorldRoamView.close("40", "Roam");
        List<String> messages = UnityHost.messages();
        assertEquals(6, messages.size());
        // Non-JSON text yields a BridgeMismatch report carrying the JSON parser's exception
        // message.
        assertTrue(messages.get(0).endsWith("40|nativeError|BridgeMismatch|"
            + "Value not of type java.lang.String cannot be converted to JSONObject"));
        assertTrue(messages.get(1).endsWith("40|{\"g\":\"40\",\"type\":\"firstFrame\"}"));
        assertEquals(messages.get(1), messages.get(2));
        // One visual report per view, however many first frames.
        assertTrue(messages.get(3).endsWith("40|visual"));
        assertTrue(messages.get(4).endsWith(
            "40|nativeError|BridgeMismatch|Android WebView did not accept Unity command"));
    }

    @Test
    public void openNeedsAGameActivityPlayerAndATranslucentTheme() {
        Activity translucent = UnityHost.start(true).get();
        // A plain UnityPlayer fails the GameActivity check, and an activity started with false
        // fails the translucent-theme check; both show up as PlatformUnsupported reports.
        WorldRoamView.open(translucent, new UnityPlayer(translucent), ENTRY, "Roam", "20");
        Activity ordinary = UnityHost.start(false).get();
        WorldRoamView.open(ordinary, new UnityPlayerForGameActivity(ordinary), ENTRY, "Roam", "21");
        WorldRoamView.close("21", "Roam");
        List<String> messages = UnityHost.messages();
        assertTrue(messages.get(0).endsWith("20|nativeError|PlatformUnsupported|"
            + "java.lang.IllegalStateException: Unity GameActivity is required"));
        assertTrue(messages.get(1).endsWith("21|nativeError|PlatformUnsupported|"
            + "java.lang.IllegalStateException: GameActivity theme must set windowIsTranslucent"));
    }

    @Test
    public void onlyANewerGenerationOpens() {
        Activity activity = UnityHost.start(false).get();
        UnityPlayer player = new UnityPlayerForGameActivity(activity);
        // The activity is not translucent, so each open that passes the generation check ends in a
        // PlatformUnsupported report, which shows which opens got through. The repeated 30 and the
        // older 29 are ignored silently, even though the first 30 failed, and the maximum unsigned
        // value counts as newer than 30.
        WorldRoamView.open(activity, player, ENTRY, "Roam", "30");
        WorldRoamView.open(activity, player, ENTRY, "Roam", "30");
        WorldRoamView.open(activity, player, ENTRY, "Roam", "29");
        WorldRoamView.open(activity, player, ENTRY, "Roam", "18446744073709551615");
        WorldRoamView.close("18446744073709551615", "Roam");
        List<String> messages = UnityHost.messages();
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).startsWith("Roam.OnWorldRoamNativeMessage: 30|nativeError|"));
        assertTrue(messages.get(1).startsWith(
            "Roam.OnWorldRoamNativeMessage: 18446744073709551615|nativeError|"));
    }
}
