/*
 * Bridges Android speech recognition to a Unity scene. Unity first names a target object, then
 * StartVoiceInput registers a broadcast receiver and opens the system recognition dialog, handing
 * it a PendingIntent that broadcasts back to this app. The receiver takes the recognized text and
 * forwards it to that object through UnitySendMessage. The static object name and receiver are
 * shared by all calls, and UnregisterReceiver undoes the registration.
 */
package com.zenbevio.voicerecognition;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * 通过广播接收语音识别结果并转发给Unity
 */
public class VoiceInputWithBroadcast {
    private static final String TAG = "VoiceInputBroadcast";
    private static final String ACTION_VOICE_RESULT = "com.zenbevio.voicerecognition.VOICE_RESULT";
    
    /**
     * While this stays empty, SendResult and SendStatus deliver nothing to Unity, so SetGameObject
     * must be called with a non-empty name first.
     */
    private static String gameObjectName = "";
    /**
     * Null means not registered. It is assigned and cleared only inside UI-thread runnables, which
     * keeps the null check below consistent.
     */
    private static VoiceResultReceiver receiver;

    /**
     * 设置Unity游戏对象名称
     */
    public static void SetGameObject(String name) {
        gameObjectName = name;
        Log.d(TAG, "设置GameObject: " + name);
    }
    
    /**
     * 注册广播接收器
     */
    public static void RegisterReceiver() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Activity为空");
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Repeated StartVoiceInput calls reuse the existing receiver instead of
                    // registering a second one.
                    if (receiver == null) {
                        receiver = new VoiceResultReceiver();
                        IntentFilter filter = new IntentFilter(ACTION_VOICE_RESULT);
                        // From API 33 an exported or not-exported flag is required. The
                        // PendingIntent broadcast is sent under this app's identity, so it still
                        // reaches a not-exported receiver.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            activity.registerReceiver(receiver, filter);
                        }
                        Log.d(TAG, "广播接收器已注册");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "注册接收器失败: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * 注销广播接收器
     */
    public static void UnregisterReceiver() {
        Activity activity = UnityPlayer.currentActivity;
        // When nothing is registered, the call does nothing; the check runs on the caller's thread
        // before posting.
        if (activity != null && receiver != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.unregisterReceiver(receiver);
                        // Clearing it lets a later RegisterReceiver register again.
                        receiver = null;
                        Log.d(TAG, "广播接收器已注销");
                    } catch (Exception e) {
                        Log.e(TAG, "注销接收器失败: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * 启动语音识别（使用系统对话框）
     */
    public static void StartVoiceInput() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "Activity为空");
            // Even without an activity, Unity gets "ERROR" if an object name is set.
            SendResult("ERROR");
            return;
        }
        
        // 先注册广播接收器
        RegisterReceiver();
        
        // 在UI线程启动系统对话框
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "========== 启动语音识别（系统对话框）==========");
                    SendStatus("启动语音识别...");
                    
                    // This runnable is posted after RegisterReceiver's, so the receiver is
                    // registered before the dialog opens.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话");
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    // The recognizer sends its results, added to this broadcast, to the receiver
                    // registered above; mutable so that they can be added.
                    Intent broadcast = new Intent(ACTION_VOICE_RESULT)
                        .setPackage(activity.getPackageName());
                    // From API 31 a PendingIntent must state its mutability; earlier versions need
                    // no flag here.
                    int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0;
                    // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same
                    // PendingIntent and replaces its extras.
                    intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT,
                        PendingIntent.getBroadcast(activity, 0, broadcast,
                            PendingIntent.FLAG_UPDATE_CURRENT | mutable));
                    
                    // startActivity rather than startActivityForResult, so results arrive only
                    // through the broadcast. If no recognizer activity exists, the exception is
                    // caught below and Unity receives "ERROR".
                    activity.startActivity(intent);
                    
                    SendStatus("等待说话...");
                    Log.d(TAG, "Intent已启动");
                    
                } catch (Exception e) {
                    Log.e(TAG, "启动失败: " + e.getMessage());
                    e.printStackTrace();
                    SendStatus("错误: " + e.getMessage());
                    SendResult("ERROR");
                }
            }
        });
    }
    
    /**
     * 向Unity发送结果
     */
    private static void SendResult(String result) {
        Log.d(TAG, "发送结果到Unity: " + result);
        // The result is logged even when there is no object name to send it to.
        if (gameObjectName != null && !gameObjectName.isEmpty()) {
            UnityPlayer.UnitySendMessage(gameObjectName, "OnVoiceRecognitionResult", result);
        }
    }
    
    /**
     * 发送状态消息到Unity
     */
    private static void SendStatus(String status) {
        if (gameObjectName != null && !gameObjectName.isEmpty()) {
            UnityPlayer.UnitySendMessage(gameObjectName, "OnVoiceStatus", status);
        }
    }
    
    /**
     * 广播接收器
     */
    private static class VoiceResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "收到广播");
            // Broadcasts with any other action are ignored.
            if (ACTION_VOICE_RESULT.equals(intent.getAction())) {
                // A "result" extra takes precedence; only when it is missing is the first
                // recognizer candidate used.
                String result = intent.getStringExtra("result");
                // The recognizer's own answer lists its candidates, best first, in EXTRA_RESULTS.
                ArrayList<String> results =
                    intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (result == null && results != null && !results.isEmpty()) result = results.get(0);
                Log.d(TAG, "识别结果: " + result);
                // When neither extra holds text, Unity receives an empty string rather than null.
                SendResult(result != null ? result : "");
            }
        }
    }
}
