/*
 * Shows native Android dialogs for a Unity plugin and reports the user's choice back as a
 * "ui_select_alert" plugin event. Both openAlert and openPopupMenu post their dialog building to
 * the player activity through runOnUiThread, so the dialog is built on the UI thread wherever the
 * call comes from. Each button or item listener passes the request's tag and the chosen caption to
 * notifySelectAlertEvent, so a caller can match replies to requests by tag. A dismissal without a
 * choice reports an empty caption. The lifecycle hooks do nothing.
 */
package com.dorrenor.androidlib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.ICategory;
import com.dorrenor.androidlib.IUnityPluginEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UI extends ICategory {
	public UI(AndroidLibMain playerActivity, IUnityPluginEvent pluginInterface) {
		super(playerActivity, pluginInterface);

	}

	/**
	 * The yes button is always added, while the no and cancel buttons appear only when their
	 * captions are non-blank. All three captions must be non-null because trim is called on them.
	 * Each click also writes the tag and message to the debug log.
	 */
	public void openAlert(final int tag, final String title,
			final String message, final String yesCaption,
			final String noCaption, final String cancelCaption) {
		// Held in a final local so the anonymous listeners created later on the UI thread can
		// reach it.
		final IUnityPluginEvent pluginEvent = getPluginInterface();

		getPlayerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pluginEvent.onDebugLog("yes " + tag + ":" + message);
						notifySelectAlertEvent(tag, yesCaption);
					}
				};
				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pluginEvent.onDebugLog("no " + tag + ":" + message);
						notifySelectAlertEvent(tag, noCaption);
					}
				};
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pluginEvent.onDebugLog("cancel " + tag + ":" + message);
						notifySelectAlertEvent(tag, cancelCaption);
					}
				};
				// Runs when the dialog is cancelled instead of a button being pressed, for example
				// with back, and reports an empty caption to mean no choice.
				DialogInterface.OnCancelListener escListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pluginEvent.onDebugLog("esc " + tag + ":" + message);
						notifySelectAlertEvent(tag, "");
					}

				};
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
						getPlayerActivity());
				builder.setMessage(message);
				builder.setTitle(title);
				builder.setPositiveButton(yesCaption, yesListener);
				// For example, a noCaption of "  " trims to "", so the dialog gets no negative
				// button.
				if (!noCaption.trim().equals("")) {
					builder.setNegativeButton(noCaption, noListener);
				}

				if (!cancelCaption.trim().equals("")) {
					builder.setNeutralButton(cancelCaption, cancelListener);
				}

				builder.setOnCancelListener(escListener);
				builder.show();
			}
		});

	}

	/**
	 * Shows a menu with one item for each caption in buttonsInJson, as {"buttons":["Share","Save"]},
	 * and reports the chosen caption like openAlert does; back sends an empty caption.
	 */
	public void openPopupMenu(final int tag, final String title, String buttonsInJson) {
		final IUnityPluginEvent pluginEvent = getPluginInterface();
		// Parsing happens on the calling thread before anything is posted. A null map or a
		// "buttons" value that is not a List logs the input and shows no menu.
		Map<String, Object> map = pluginEvent.parseJsonToMap(buttonsInJson);
		if (map == null || !(map.get("buttons") instanceof List)) {
			pluginEvent.onDebugLog("openPopupMenu invalid buttons: " + buttonsInJson);
			return;
		}
		final List<?> buttons = (List<?>) map.get("buttons");
		// Entries are copied into an array first, and non-strings go through String.valueOf, so a
		// JSON number 2 becomes "2". The same array maps the clicked index back to its caption.
		final String[] captions = new String[buttons.size()];
		for (int i = 0; i < captions.length; i++) {
			captions[i] = String.valueOf(buttons.get(i));
		}

		getPlayerActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getPlayerActivity());
				builder.setTitle(title);
				builder.setItems(captions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						notifySelectAlertEvent(tag, captions[which]);
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						notifySelectAlertEvent(tag, "");
					}
				});
				builder.show();
			}
		});
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	/**
	 * The tag is sent as a decimal string, so tag 7 becomes "7".
	 */
	private void notifySelectAlertEvent(int tag, String caption) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("tag", String.format("%d", tag));
		data.put("caption", caption);
		getPluginInterface().onPluginEvent("ui_select_alert", data);
	}
}
