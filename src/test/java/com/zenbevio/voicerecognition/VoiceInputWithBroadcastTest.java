/*
 * Checks VoiceInputWithBroadcast, which launches the system speech recognizer with a PendingIntent
 * for its results and also listens for ACTION broadcasts. Both kinds of result, plus status lines,
 * reach the game object named by SetGameObject as messages logged by the UnityPlayer stub.
 */
package com.zenbevio.voicerecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.fenvidor.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputWithBroadcastTest {
    private static final String ACTION = "com.zenbevio.voicerecognition.VOICE_RESULT";

    @After
    public void unregister() {
        // The receiver is registered through static calls, so it is dropped after every test.
        VoiceInputWithBroadcast.UnregisterReceiver();
        UnityHost.idle(0);
    }

    private static void answer(Activity activity, String result) {
        Intent intent = new Intent(ACTION);
        // With no result extra the broadcast is still forwarded, as an empty message.
        if (result != null) intent.putExtra("result", result);
        activity.sendBroadcast(intent);
        UnityHost.idle(0);
    }

    /** Plays the system recognizer: its candidates go to the PendingIntent it was handed. */
    public static void recognize(Activity activity, Intent recognizer, String... candidates)
            throws PendingIntent.CanceledException {
        // The recognizer intent carries the PendingIntent to answer; sending it the candidate list
        // acts out the recognizer finishing.
        PendingIntent results =
            recognizer.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        results.send(activity, 0, new Intent().putStringArrayListExtra(
            RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(candidates))));
        UnityHost.idle(0);
    }

    @Test
    public void startsTheRecognizerAndForwardsItsBroadcastResultOnce() throws Exception {
        Activity activity = UnityHost.start(false).get();
        VoiceInputWithBroadcast.SetGameObject("Voice");
        // Each start posts both status lines again, as the expected list shows;
        // getNextStartedActivity yields the first recognizer intent launched.
        VoiceInputWithBroadcast.StartVoiceInput();
        VoiceInputWithBroadcast.StartVoiceInput();
        Intent recognizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("zh-CN", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("请说话", recognizer.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(5, recognizer.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        // Of the two candidates, only the first is reported.
        recognize(activity, recognizer, "打开背包", "打开被包");
        answer(activity, "打开地图");
        answer(activity, null);
        assertEquals(Arrays.asList(
            "Voice.OnVoiceStatus: 启动语音识别...", "Voice.OnVoiceStatus: 等待说话...",
            "Voice.OnVoiceStatus: 启动语音识别...", "Voice.OnVoiceStatus: 等待说话...",
            "Voice.OnVoiceRecognitionResult: 打开背包",
            "Voice.OnVoiceRecognitionResult: 打开地图", "Voice.OnVoiceRecognitionResult: "),
            UnityHost.messages());

        // Once unregistered, the broadcast "late" is not forwarded and the count stays at seven.
        VoiceInputWithBroadcast.UnregisterReceiver();
        answer(activity, "late");
        assertEquals(7, UnityHost.messages().size());
    }

    @Test
    public void noActivityGivesErrorAndNoGameObjectGivesNoMessages() {
        VoiceInputWithBroadcast.SetGameObject("Voice");
        UnityPlayer.currentActivity = null;
        // With no current activity the only message is ERROR, with no status lines.
        VoiceInputWithBroadcast.StartVoiceInput();
        assertEquals(Collections.singletonList("Voice.OnVoiceRecognitionResult: ERROR"),
            UnityHost.messages());

        Activity activity = UnityHost.start(false).get();
        // With an empty game object name nothing is reported, not even the broadcast, though the
        // recognizer is still launched.
        VoiceInputWithBroadcast.SetGameObject("");
        VoiceInputWithBroadcast.StartVoiceInput();
        answer(activity, "hello");
        assertEquals(1, UnityHost.messages().size());
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
    }
}
