/*
 * Drives seven plugin sections in turn against one translucent activity set up at the start,
 * printing what each call returns and what Unity is told in reply. After almost every call, report
 * drains the main looper and prints only the Unity messages not yet shown, keeping its place in
 * the seen field. The player section instead moves time with advance, which also sleeps so the
 * player's own thread can catch up. The compressor section polls each job with waitFor and
 * releases it afterwards.
 */
package com.fenvidor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fenvidor.UniWebViewOverlayHost;
import com.fenvidor.UnityHost;
import com.fenvidor.chat.NativeChatInput;
import com.fenvidor.media.FFmpegVideoCompressor;
import com.fenvidor.media.Media3VideoPlayer;
import com.fenvidor.ui.MobileKeyboardTest;
import com.fenvidor.worldroam.WorldRoamView;
import com.onevcat.uniwebview.UniWebViewContainer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerForGameActivity;
import com.zenbevio.voicerecognition.VoiceInputWithBroadcast;
import com.zenbevio.voicerecognition.VoiceInputWithBroadcastTest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: plays the Unity game's part and calls each job's entry points as its scripts would,
 * with Robolectric as the Android host. It prints every message Unity receives and every value
 * returned. Inputs: -Dvideo=path (default example/sample.mp4) and -Dquality=high|small|default.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Count of Unity messages already printed; messages() rebuilds the whole log list on each
     * call, so report starts printing from this index.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        // An unset property falls back to the sample next to this class; it is made absolute
        // because the player and compressor receive it as a plain path.
        String video = new File(System.getProperty("video", "example/sample.mp4")).getAbsolutePath();
        // With no -Dquality the preset passed to the compressor is "small".
        String quality = System.getProperty("quality", "small");
        // start(true) builds a resumed activity with a translucent theme and sets it as
        // UnityPlayer.currentActivity, which the plugins below run against.
        Activity activity = UnityHost.start(true).get();
        // Section 7 uses this player's surface view to find the frame the roam WebView is placed
        // in.
        UnityPlayer player = new UnityPlayerForGameActivity(activity);
        View content = activity.findViewById(android.R.id.content);

        System.out.println("== 1. NativeChatInput");
        NativeChatInput.show("ChatBox", "hello", 40, 900, 600, 96, 42f, true);
        report();
        // find searches every window root, panels included, so the field is found whether it was
        // placed in a panel or in the content view.
        EditText field = UnityHost.find(EditText.class);
        // Commits text through an InputConnection as a soft keyboard would, so the change is
        // reported to Unity like real typing.
        field.onCreateInputConnection(new EditorInfo()).commitText(" world", 1);
        report();
        NativeChatInput.setText("set by Unity");
        NativeChatInput.setFrame(40, 700, 600, 96, 36f);
        report();
        // The field's root view carries WindowManager parameters, so this reads the panel it was
        // placed in, after the setFrame above.
        WindowManager.LayoutParams chatWindow = UnityHost.window(field);
        System.out.println("  field text \"" + field.getText() + "\", panel at (" + chatWindow.x
            + ", " + chatWindow.y + ") " + chatWindow.width + "x" + chatWindow.height);
        NativeChatInput.dismissKeyboard();
        report();
        NativeChatInput.hide(true);
        report();

        System.out.println("== 2. MobileKeyboard");
        // Unity calls from its own thread: the first call returns the earlier sample.
        for (int call = 0; call < 2; call++) {
            float[] state = MobileKeyboardTest.stateFromUnity(content);
            report();
            System.out.println("  getState -> " + Arrays.toString(state));
        }

        System.out.println("== 3. UniWebViewOverlayHost");
        // Mirrors what UniWebView builds: a container filling the content view whose child sits at
        // (100, 200) with size 600x400.
        UniWebViewContainer container = new UniWebViewContainer(activity);
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(600, 400);
        frame.leftMargin = 100;
        frame.topMargin = 200;
        container.addView(new View(activity), frame);
        activity.addContentView(container, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drains the looper so the container is laid out before install looks at it.
        report();
        UniWebViewOverlayHost.install();
        report();
        UniWebViewOverlayHost.sync();
        report();
        WindowManager.LayoutParams panel = UnityHost.window(container);
        // A clear FLAG_NOT_TOUCHABLE bit means the panel receives touches itself instead of
        // passing them to the game below.
        System.out.println("  panel at (" + panel.x + ", " + panel.y + ") " + panel.width + "x"
            + panel.height + ", takes touches: "
            + ((panel.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0));

        System.out.println("== 4. VoiceInputWithBroadcast");
        // Names the game object that recognition results are sent to, so it must come before
        // StartVoiceInput.
        VoiceInputWithBroadcast.SetGameObject("VoiceReceiver");
        VoiceInputWithBroadcast.StartVoiceInput();
        report();
        // Takes the recognizer intent the plugin started, so its action and extras can be printed
        // and handed to the fake recognizer.
        Intent recognizer = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started " + recognizer.getAction() + " " + recognizer.getExtras());
        // The recognizer answers through the PendingIntent it was handed, its candidates added.
        VoiceInputWithBroadcastTest.recognize(activity, recognizer, "打开地图", "打开底图");
        report();
        VoiceInputWithBroadcast.UnregisterReceiver();
        report();

        System.out.println("== 5. Media3VideoPlayer");
        int id = Media3VideoPlayer.create(video);
        System.out.println("  create -> " + id);
        // Polls up to 50 times, each 100 ms of looper time plus the real pause in advance, and
        // stops as soon as the player reports prepared.
        for (int i = 0; i < 50 && !Media3VideoPlayer.isPrepared(id); i++) advance(100);
        System.out.println("  prepared " + Media3VideoPlayer.isPrepared(id) + ", duration "
            + Media3VideoPlayer.getDuration(id) + " s");
        // Robolectric's MediaMetadataRetriever knows only what it is told: it is given the
        // duration the player read, as a device's retriever would read it from the file.
        ShadowMediaMetadataRetriever.addMetadata(video,
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            String.valueOf(Math.round(Media3VideoPlayer.getDuration(id) * 1000)));
        Media3VideoPlayer.setFrame(id, 0, 0, 1080, 608);
        Media3VideoPlayer.play(id);
        // Runs one simulated second of playback before the position is read.
        advance(1000);
        System.out.println("  after 1 s of play: position " + Media3VideoPlayer.getPosition(id)
            + " s, playing " + Media3VideoPlayer.isPlaying(id));
        Media3VideoPlayer.setPlaybackSpeed(id, 2f);
        Media3VideoPlayer.seekTo(id, 0.5);
        Media3VideoPlayer.setVolume(id, 0.8f);
        Media3VideoPlayer.setMuted(id, true);
        Media3VideoPlayer.setLooping(id, false);
        Media3VideoPlayer.setZoom(id, 1.5f);
        Media3VideoPlayer.setChrome(id, "{\"opacity\":1,\"titleText\":\"Sample\","
            + "\"title\":[40,20,600,48],\"track\":[40,540,1000,6],\"progress\":0.25,"
            + "\"prepared\":true,\"textColor\":-1,\"panelColor\":1073741824}");
        Media3VideoPlayer.setActionRail(id, 980, 200, 48, 12, 1f);
        Media3VideoPlayer.setSpeedMenu(id, 800, 100, 160, 40, 2, 1f, "0.5x\n1x\n2x");
        // Lets the queued speed, seek, volume and layout calls reach the player before they are
        // read back.
        advance(100);
        System.out.println("  speed " + Media3VideoPlayer.getPlaybackSpeed(id) + ", position "
            + Media3VideoPlayer.getPosition(id) + " s, error " + Media3VideoPlayer.hasError(id));
        Media3VideoPlayer.pause(id);
        advance(100);
        System.out.println("  after pause: playing " + Media3VideoPlayer.isPlaying(id));
        Media3VideoPlayer.release(id);
        // The reads below show what the player reports for an id after release.
        advance(100);
        System.out.println("  after release: prepared " + Media3VideoPlayer.isPrepared(id)
            + ", duration " + Media3VideoPlayer.getDuration(id));

        System.out.println("== 6. FFmpegVideoCompressor (" + video + ", " + quality + ")");
        // Output goes under target so repeated runs overwrite one file.
        File output = new File("target/example-output.mp4").getAbsoluteFile();
        // The returned job id is the handle for every later query; the compressor test expects 0
        // when a path is empty.
        int job = FFmpegVideoCompressor.start(video, output.getPath(), quality);
        System.out.println("  start -> " + job);
        // Blocks until the job finishes, printing each change in progress.
        waitFor(job);
        System.out.println("  success " + FFmpegVideoCompressor.isSuccess(job) + ", error \""
            + FFmpegVideoCompressor.getError(job) + "\", canUseOriginal "
            + FFmpegVideoCompressor.canUseOriginal(job) + ", " + new File(video).length()
            + " bytes -> " + output.length() + " bytes at " + output);
        // Releasing once the results are printed; queries after release give default values, as
        // the compressor test checks.
        FFmpegVideoCompressor.release(job);
        File audio = new File("target/example-audio.m4a").getAbsoluteFile();
        int audioJob = FFmpegVideoCompressor.startAudio(video, audio.getPath());
        waitFor(audioJob);
        System.out.println("  startAudio success " + FFmpegVideoCompressor.isSuccess(audioJob)
            + ", " + audio.length() + " bytes at " + audio);
        FFmpegVideoCompressor.release(audioJob);
        // The second argument is the highest bit rate, in bits per second, that still counts as
        // compliant.
        System.out.println("  isCompliantAudio(video, 192000) -> "
            + FFmpegVideoCompressor.isCompliantAudio(video, 192000));

        System.out.println("== 7. WorldRoamView");
        System.out.println("  getAbiVersion -> " + WorldRoamView.getAbiVersion());
        String entry = "http://localhost:8080/roam/index.html";
        // The last argument is the id that the page's messages carry in their "g" field; the loop
        // below posts one message with that id, one with another id and one that is not JSON.
        WorldRoamView.open(activity, player, entry, "RoamReceiver", "1");
        report();
        // The roam WebView is placed in the same parent as Unity's surface view, so both indices
        // are printed to show their order.
        ViewGroup unityFrame = (ViewGroup) player.getSurfaceView().getParent();
        // Reads the child at index 0, where this section expects the WebView to be; children
        // earlier in a ViewGroup are drawn beneath later ones.
        WebView page = (WebView) unityFrame.getChildAt(0);
        FrameLayout.LayoutParams pageFrame = (FrameLayout.LayoutParams) page.getLayoutParams();
        System.out.println("  WebView at index " + unityFrame.indexOfChild(page) + ", surface at "
            + unityFrame.indexOfChild(player.getSurfaceView()) + ", (" + pageFrame.leftMargin + ", "
            + pageFrame.topMargin + ") " + pageFrame.width + "x" + pageFrame.height + ", loads "
            + page.getUrl());
        // The page's side: its script posts to the object "roam" and answers Unity's commands.
        for (String message : new String[] {"{\"g\":\"1\",\"type\":\"ready\"}",
                "{\"g\":\"1\",\"type\":\"firstFrame\"}", "{\"g\":\"7\",\"type\":\"ready\"}",
                "not json"}) {
            System.out.println("  page posts " + message);
            SupportLibReflectionUtil.postMessage(page, "roam", message);
            report();
        }
        for (String answer : new String[] {"true", "false"}) {
            // Each dispatch makes the page evaluate a script; the page then answers true on the
            // first pass and false on the second, and report shows what Unity receives for each
            // answer.
            WorldRoamView.dispatch("1", "roam.receive({\"type\":\"move\"})");
            report();
            ShadowWebView pageShadow = shadowOf(page);
            System.out.println("  page runs " + pageShadow.getLastEvaluatedJavascript()
                + " and answers " + answer);
            // Calls the callback passed with the last evaluated script, as a real WebView would
            // once the script has run.
            pageShadow.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            report();
        }
        WorldRoamView.open(activity, player, entry, "RoamReceiver", "0");
        report();
        WorldRoamView.open(activity, player, entry, "RoamReceiver", "2");
        report();
        // After the two further opens, re-reads index 0 to see whether a new WebView replaced the
        // first one.
        WebView newer = (WebView) unityFrame.getChildAt(0);
        System.out.println("  after open 0 and 2: first WebView in a parent " + (page.getParent() != null)
            + ", the newer one " + (newer != page) + " at index " + unityFrame.indexOfChild(newer));
        // Closing with id "2" and the same receiver, then checking whether the newer WebView is
        // still in a parent.
        WorldRoamView.close("2", "RoamReceiver");
        report();
        System.out.println("  after close: WebView in a parent " + (newer.getParent() != null));
    }

    /** Runs what the main looper holds and prints the messages Unity has received since. */
    private void report() {
        // idle(0) runs only the tasks already due, so posted callbacks log their messages before
        // the list is read.
        UnityHost.idle(0);
        List<String> messages = UnityHost.messages();
        for (; seen < messages.size(); seen++) {
            System.out.println("  Unity <- " + messages.get(seen));
        }
    }

    private void advance(long milliseconds) throws InterruptedException {
        // Advances the main looper's clock so delayed tasks due within that time run.
        UnityHost.idle(milliseconds);
        // The player's own thread runs on real time; this gives it room to catch up.
        Thread.sleep(20);
        report();
    }

    private static void waitFor(int job) throws InterruptedException {
        // Starting below any real progress makes the first reading print.
        float shown = -1f;
        // No timeout: a job that never finishes keeps this loop running.
        while (!FFmpegVideoCompressor.isFinished(job)) {
            float progress = FFmpegVideoCompressor.getProgress(job);
            // The assignment inside the print records the printed value, so only changes are
            // printed.
            if (progress != shown) System.out.println("  progress " + (shown = progress));
            Thread.sleep(50);
        }
        System.out.println("  finished, progress " + FFmpegVideoCompressor.getProgress(job));
    }
}
