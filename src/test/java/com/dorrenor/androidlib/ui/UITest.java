/*
 * Tests the plug-in's dialogs. openPopupMenu lists the captions from a JSON "buttons" array, and
 * openAlert shows a message with up to three buttons. Every choice reaches Unity as a single
 * ui_select_alert event carrying the tag passed in and the chosen caption; back sends an empty
 * caption. selection() reduces that event to "tag:caption", so each test compares one string.
 */
package com.dorrenor.androidlib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UITest {
    /**
     * Three captions, so item index 1 is "Save".
     */
    private static final String BUTTONS = "{\"buttons\":[\"Share\",\"Save\",\"Cancel\"]}";

    /** The one ui_select_alert that reached Unity: its tag and caption. */
    private static String selection() throws Exception {
        List<JSONObject> events = UnityHost.events("ui_select_alert");
        assertEquals(1, events.size());
        // Gives, for example, "7:Save"; an empty caption gives "7:".
        return events.get(0).getString("tag") + ":" + events.get(0).getString("caption");
    }

    private static AlertDialog alert(String no, String cancel) {
        AndroidLibMain main = UnityHost.start(new Intent());
        // The arguments are tag 3, the title, the message, then the captions for the positive,
        // negative and neutral buttons.
        main.openAlert(3, "Leave table", "Leave now?", "Yes", no, cancel);
        UnityHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String press(int which) throws Exception {
        // Every press starts a fresh activity, and start clears messages, so each selection sees
        // only its own event.
        AlertDialog dialog = alert("No", "Later");
        dialog.getButton(which).performClick();
        UnityHost.idle();
        // Pressing any button must also close the dialog.
        assertFalse(dialog.isShowing());
        return selection();
    }

    @Test
    public void tappingAMenuItemSendsItsCaption() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent());
        // The menu title "Share" is also the caption of its first item.
        main.openPopupMenu(7, "Share", BUTTONS);
        UnityHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Share", shadowOf(dialog).getTitle().toString());
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(1);
        UnityHost.idle();
        assertEquals("7:Save", selection());
    }

    @Test
    public void backOnTheMenuSendsAnEmptyCaption() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent());
        main.openPopupMenu(7, "Share", BUTTONS);
        UnityHost.idle();
        // cancel() plays the back key.
        ShadowDialog.getLatestDialog().cancel();
        UnityHost.idle();
        assertEquals("7:", selection());
    }

    @Test
    public void brokenMenuJsonShowsNoDialogAndLogs() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent());
        // The JSON is cut off before the array closes.
        main.openPopupMenu(7, "Share", "{\"buttons\":[\"Share\"");
        UnityHost.idle();
        // Robolectric resets dialogs between tests, so null means this call showed nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(UnityHost.events("ui_select_alert").isEmpty());
        // The failure must surface as the last message: an OnDebugLog naming openPopupMenu.
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals(UnityHost.GAME_OBJECT, last[0]);
        assertEquals("OnDebugLog", last[1]);
        assertTrue(last[2], last[2].startsWith("openPopupMenu invalid buttons"));
    }

    @Test
    public void eachAlertButtonSendsItsCaption() throws Exception {
        assertEquals("3:Yes", press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("3:No", press(DialogInterface.BUTTON_NEGATIVE));
        // The neutral button carries the last caption given to openAlert, here "Later".
        assertEquals("3:Later", press(DialogInterface.BUTTON_NEUTRAL));
    }

    @Test
    public void backOnTheAlertSendsAnEmptyCaption() throws Exception {
        AlertDialog dialog = alert("No", "Later");
        assertEquals("Leave now?", shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        UnityHost.idle();
        assertEquals("3:", selection());
    }

    @Test
    public void blankNoAndCancelCaptionsLeaveThoseButtonsOut() throws Exception {
        // Both an empty and a whitespace-only caption count as blank, so both buttons are hidden
        // while the positive one still shows.
        AlertDialog dialog = alert("", "  ");
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            assertEquals(View.GONE, button.getVisibility());
        }
    }
}
