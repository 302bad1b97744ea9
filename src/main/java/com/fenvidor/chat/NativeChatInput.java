/*
 * Shows a single-line Android text field over the Unity activity and keeps it in sync with a Unity
 * receiver object; every public entry point moves its work onto the UI thread with runOnUiThread.
 * All state is static and shared: the owning activity, an optional FrameLayout panel, the overlay
 * host, the EditText and the receiver name. show must run first, because it builds the views
 * through ensureInput and records the receiver; until then setFrame, setText, focus, hide and
 * dismissKeyboard do nothing. User edits and focus changes go back through UnitySendMessage, and
 * the changingFromUnity flag keeps text pushed from Unity from being echoed back.
 */
package com.fenvidor.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fenvidor.NativeOverlayHost;
import com.unity3d.player.UnityPlayer;

/**
 * 原生 Android 单行输入框。
 *
 * <p>本类只提供透明文本层，并通过 UnitySendMessage 将文本与焦点变化同步到 Unity 接收对象。</p>
 */
public final class NativeChatInput {
    private static Activity owner;
    private static FrameLayout panel;
    private static NativeOverlayHost overlay;
    private static EditText input;
    private static String receiver;
    /**
     * True only while setTextInternal replaces the text, so the TextWatcher skips the
     * OnNativeTextChanged message for changes that Unity itself requested; it is read and written
     * only on the UI thread.
     */
    private static boolean changingFromUnity;

    private NativeChatInput() {
    }

    public static void show(
            final String objectName,
            final String text,
            final int x,
            final int y,
            final int width,
            final int height,
            final float fontSizePx,
            final boolean focusImmediately) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            ensureInput(activity);
            receiver = objectName;
            // Read before applyFrame places the overlay, so it is true when the panel has no
            // parent yet, as after ensureInput has just built it.
            final boolean created = panel != null && panel.getParent() == null;
            applyFrame(x, y, width, height, fontSizePx);
            setTextInternal(text);
            input.setVisibility(View.VISIBLE);
            // On a fresh panel without immediate focus, the panel itself takes focus (it is
            // focusable and takes focus before its descendants), so the EditText stays unfocused
            // and the keyboard stays closed.
            if (created && !focusImmediately) {
                panel.requestFocus();
            }
            if (focusImmediately) {
                focusInternal(activity);
            }
        });
    }

    /**
     * Ignored until show has created the EditText.
     */
    public static void setFrame(
            final int x, final int y, final int width, final int height, final float fontSizePx) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (input != null) {
                applyFrame(x, y, width, height, fontSizePx);
            }
        });
    }

    public static void setText(final String text) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (input != null) {
                setTextInternal(text);
            }
        });
    }

    public static void focus() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            if (input != null) {
                focusInternal(activity);
            }
        });
    }

    public static void hide(final boolean dismissKeyboard) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            if (input == null) {
                return;
            }

            // Clearing focus here still reports "0" to Unity, because receiver is cleared only
            // afterwards.
            if (dismissKeyboard) {
                InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                input.clearFocus();
            }

            // In panel mode the whole window is torn down and receiver cleared, so the next show
            // rebuilds every view; without a panel the field is only hidden and is kept, along
            // with its receiver, for reuse.
            if (panel != null) {
                closeWindow();
                receiver = null;
            } else {
                input.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 用户主动收起键盘。
     */
    public static void dismissKeyboard() {
        // Also reached from the Back key handler. In panel mode, focus moves to the panel so the
        // EditText reports focus loss, and the overlay is made non-focusable again; the views stay
        // attached and the receiver is kept.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            if (input == null) {
                return;
            }
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            if (panel == null) {
                input.clearFocus();
                return;
            }
            panel.requestFocus();
            overlay.setFocusable(false);
        });
    }

    /**
     * Reuses the views while the activity is unchanged; otherwise closeWindow discards the old
     * ones and everything is rebuilt for the new activity. Only panel mode uses the subclass that
     * handles touch, Back and window focus.
     */
    private static void ensureInput(final Activity activity) {
        if (input != null && owner == activity) {
            return;
        }

        closeWindow();
        owner = activity;
        final boolean usePanel = NativeOverlayHost.usesPanel(activity);
        input = usePanel ? new EditText(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // The this == input checks make a stale EditText from an earlier build do nothing
                // once the static field points at a newer one.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && this == input) {
                    focusInternal(activity);
                }
                return super.onTouchEvent(event);
            }

            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Back is consumed on both down and up while focused, and only an uncancelled up
                // closes the keyboard, so the key never reaches the activity while the field is
                // focused.
                if (keyCode == KeyEvent.KEYCODE_BACK && isFocused() && this == input) {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dismissKeyboard();
                    }
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                // When the overlay window regains focus while the field is still focused, the
                // keyboard is requested again.
                if (hasWindowFocus && isFocused()) {
                    showKeyboard(activity, this);
                }
            }
        } : new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTextColor(Color.rgb(0x2d, 0x29, 0x26));
        input.setHintTextColor(Color.argb(0x80, 0x2d, 0x29, 0x26));
        input.setHint("请输入内容...");
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setPadding(0, 0, 0, 0);
        // The transparent background and zero padding leave only text and caret inside the pixel
        // frame passed to applyFrame.
        input.setBackground(new ColorDrawable(Color.TRANSPARENT));
        input.setTypeface(Typeface.DEFAULT);
        input.setIncludeFontPadding(false);
        input.setSelectAllOnFocus(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Sends the whole current text on each edit, not the changed range.
                if (!changingFromUnity && receiver != null) {
                    UnityPlayer.UnitySendMessage(receiver, "OnNativeTextChanged", text.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        // Focus messages are not filtered by changingFromUnity, so focus changes caused by Unity
        // calls are reported too.
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (receiver != null) {
                UnityPlayer.UnitySendMessage(receiver, "OnNativeFocusChanged", hasFocus ? "1" : "0");
            }
        });

        if (usePanel) {
            panel = new FrameLayout(activity);
            panel.setFocusableInTouchMode(true);
            panel.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            panel.addView(input, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The overlay starts with FLAG_NOT_FOCUSABLE; focusInternal and dismissKeyboard toggle
        // focusability later through setFocusable.
        overlay = new NativeOverlayHost(activity, usePanel ? panel : input,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private static void applyFrame(
            final int x, final int y, final int width, final int height, final float fontSizePx) {
        // Width and height are clamped to at least 1, so a 0 x 30 frame is placed as 1 x 30; the
        // font size is in raw pixels.
        overlay.place(x, y, Math.max(1, width), Math.max(1, height),
            FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
    }

    /**
     * Nulling every view makes the public methods no-ops until show runs again; receiver is left
     * for the caller to clear.
     */
    private static void closeWindow() {
        if (overlay != null) {
            overlay.detach();
        }
        input = null;
        panel = null;
        overlay = null;
        owner = null;
    }

    private static void setTextInternal(final String text) {
        final String value = text == null ? "" : text;
        // Identical text returns early, so the caret is not reset and no change is reported.
        if (value.contentEquals(input.getText())) {
            return;
        }

        final int selectionStart = input.getSelectionStart();
        final int selectionEnd = input.getSelectionEnd();
        final int previousLength = input.length();
        changingFromUnity = true;
        input.setText(value);
        // An empty field that receives "hello" gets its caret at 5; otherwise the old selection is
        // clamped to the new length, so 3..8 over new text "abcd" becomes 3..4, and a reversed
        // pair is put back in order.
        if (previousLength == 0 && !value.isEmpty()) {
            input.setSelection(value.length());
        } else {
            int start = Math.min(Math.max(selectionStart, 0), value.length());
            int end = Math.min(Math.max(selectionEnd, 0), value.length());
            input.setSelection(Math.min(start, end), Math.max(start, end));
        }
        changingFromUnity = false;
    }

    /**
     * The field is made visible and the overlay focusable before requesting focus; the keyboard
     * request is posted so it runs after the focus change has been processed.
     */
    private static void focusInternal(final Activity activity) {
        input.setVisibility(View.VISIBLE);
        overlay.setFocusable(true);
        input.requestFocus();
        if (panel != null) {
            showKeyboard(activity, input);
            return;
        }
        input.post(() -> {
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private static void showKeyboard(final Activity activity, final EditText field) {
        field.post(() -> {
            // The posted request is dropped if the field was replaced, its window has no focus
            // yet, or it lost focus; onWindowFocusChanged requests the keyboard again once window
            // focus arrives.
            if (input != field || !field.hasWindowFocus() || !field.isFocused()) {
                return;
            }
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        });
    }
}
