/*
 * Tests NativeChatInput through its static calls against a host activity. In a translucent
 * activity the field lives in a panel window, and the log of Unity messages shows which events are
 * reported and in what order. In an ordinary activity the field sits in the content view, and
 * hide(false) only makes it GONE. The last test covers how text set by Unity places the caret and
 * clamps the selection.
 */
package com.fenvidor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fenvidor.UnityHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeChatInputTest {
    /**
     * NativeChatInput is driven through static calls, so each test ends by hiding whatever field
     * it showed.
     */
    @After
    public void hide() {
        NativeChatInput.hide(false);
    }

    private static void type(EditText field, String text) {
        // Commits text through an InputConnection, the path a soft keyboard uses.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    @Test
    public void panelFieldReportsTypingAndFocusToUnityAndHideStopsMessages() {
        UnityHost.start(true);
        NativeChatInput.show("Chat", "hi", 10, 20, 300, 60, 30f, true);
        // A short idle lets the panel be added before the field is looked up.
        UnityHost.idle(10);
        EditText field = UnityHost.find(EditText.class);
        WindowManager.LayoutParams panel = UnityHost.window(field);
        assertEquals(Arrays.asList(10, 20, 300, 60),
            Arrays.asList(panel.x, panel.y, panel.width, panel.height));
        // The float passed to show is read back as the field's text size.
        assertEquals(30f, field.getTextSize(), 0f);
        type(field, " there");
        // Text set by Unity is not echoed back.
        NativeChatInput.setText("from Unity");
        // Moving the frame updates the panel's x at once, with no idle in between.
        NativeChatInput.setFrame(15, 25, 200, 50, 30f);
        assertEquals(15, UnityHost.window(field).x);
        assertEquals(Arrays.asList("Chat.OnNativeFocusChanged: 1", "Chat.OnNativeTextChanged: hi there"),
            UnityHost.messages());

        // dismissKeyboard should set FLAG_NOT_FOCUSABLE on the panel and report focus 0; focus()
        // clears the flag and reports focus 1.
        NativeChatInput.dismissKeyboard();
        assertTrue((UnityHost.window(field).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        NativeChatInput.focus();
        assertEquals(0, UnityHost.window(field).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        NativeChatInput.hide(true);
        assertFalse(UnityHost.inWindow(field));
        // After hide(true) the field is out of the window and typing into it adds no message, as
        // the list below shows.
        type(field, "!");
        assertEquals(Arrays.asList("Chat.OnNativeFocusChanged: 1", "Chat.OnNativeTextChanged: hi there",
            "Chat.OnNativeFocusChanged: 0", "Chat.OnNativeFocusChanged: 1",
            "Chat.OnNativeFocusChanged: 0"), UnityHost.messages());
    }

    @Test
    public void ordinaryActivityHoldsTheFieldInTheContentViewAndHideKeepsItsReceiver() {
        Activity activity = UnityHost.start(false).get();
        NativeChatInput.show("Chat", "", 10, 20, 300, 60, 30f, false);
        EditText field = UnityHost.find(EditText.class);
        assertSame(activity.findViewById(android.R.id.content), field.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 60),
            Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        // hide(false) keeps the field attached but GONE, and typing into it still reports its text
        // to Unity.
        NativeChatInput.hide(false);
        assertEquals(View.GONE, field.getVisibility());
        type(field, "x");
        assertEquals(Arrays.asList("Chat.OnNativeTextChanged: x"), UnityHost.messages());
    }

    @Test
    public void unityTextPutsTheCaretAtTheEndOfAnEmptyFieldAndClampsTheSelection() {
        UnityHost.start(false);
        NativeChatInput.show("Chat", "", 0, 0, 300, 60, 30f, false);
        EditText field = UnityHost.find(EditText.class);
        NativeChatInput.setText("abcdefgh");
        // Text set into an empty field leaves the caret at its end, index 8 for eight letters.
        assertEquals(8, field.getSelectionStart());
        field.setSelection(5, 8);
        // The selection 5 to 8 does not fit six letters, so its end is clamped to 6 and its start
        // kept at 5.
        NativeChatInput.setText("abcdef");
        assertEquals(5, field.getSelectionStart());
        assertEquals(6, field.getSelectionEnd());
        // A null text is treated as empty, leaving the caret at 0.
        NativeChatInput.setText(null);
        assertEquals("", field.getText().toString());
        assertEquals(0, field.getSelectionEnd());
    }
}
