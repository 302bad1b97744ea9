package com.fenvidor.worldroam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvidor.UnityHost;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForGameActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldRoamViewTest {
    private static final String ENTRY = "http://localhost:8080/roam/index.html";

    @Test
    public void openReportsWhatThePlatformLacksAndCloseAlwaysAnswers() {
        assertEquals(1, WorldRoamView.getAbiVersion());
        Activity activity = UnityHost.start(true).get();
        WorldRoamView.open(activity, new UnityPlayerForGameActivity(activity), ENTRY, "Roam", "10");
        // Robolectric's system WebView lacks the web message listener.
        WorldRoamView.dispatch("10", "true");
        WorldRoamView.close("10", "Roam");
        WorldRoamView.close("11", "Roam");
        assertEquals(Arrays.asList(
            "Roam.OnWorldRoamNativeMessage: 10|nativeError|PlatformUnsupported|"
                + "java.lang.IllegalStateException: System WebView lacks WEB_MESSAGE_LISTENER",
            "Roam.OnWorldRoamNativeMessage: 10|closed",
            "Roam.OnWorldRoamNativeMessage: 11|closed"), UnityHost.messages());
    }

    @Test
    public void openNeedsAGameActivityPlayerAndATranslucentTheme() {
        Activity translucent = UnityHost.start(true).get();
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
