/*
 * Tests the plug-in's device helpers: immersive system UI, clipboard, the locale report and
 * network-change broadcasts. Each test starts its own activity through UnityHost. The network test
 * is the exception: it builds the activity itself, so it can keep the ActivityController and
 * destroy the activity mid-run.
 */
package com.dorrenor.androidlib.device;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The full set of flags hideSystemUI is expected to set. Visibility is masked with it, so any
     * other bits do not affect the checks.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void hideSystemUiSetsImmersiveFlagsAndReappliesThemOnFocus() throws Exception {
        AndroidLibMain main = UnityHost.start(new Intent());
        View decor = main.getWindow().getDecorView();
        // Before hideSystemUI, a focus change alone must not turn immersive mode on.
        main.onWindowFocusChanged(true);
        awaitIdle();
        assertEquals(0, decor.getSystemUiVisibility() & IMMERSIVE);

        main.hideSystemUI();
        awaitIdle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
        // Clearing the flags and refocusing checks that immersive mode is remembered and applied
        // again whenever focus returns.
        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        awaitIdle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
    }

    @Test
    public void copyStringToClipboardPutsTheTextOnTheClipboard() {
        AndroidLibMain main = UnityHost.start(new Intent());
        main.copyStringToClipboard("table 7");
        UnityHost.idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("table 7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void getSystemLanguageSendsLanguageCountryAndScript() throws Exception {
        Locale before = Locale.getDefault();
        // "zh-Hant-TW" breaks down into language zh, script Hant and country TW, which are the
        // three fields checked.
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
        try {
            // Events are read straight after the call with no idling, so the message must be sent
            // during the call itself.
            UnityHost.start(new Intent()).getSystemLanguage();
            JSONObject language = UnityHost.events("device_get_system_language").get(0);
            assertEquals("zh", language.getString("language"));
            assertEquals("TW", language.getString("country"));
            assertEquals("Hant", language.getString("script"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void networkChangesAreReportedOncePerChangeUntilDestroy() throws Exception {
        UnityPlayer.messages.clear();
        // Built directly instead of through UnityHost.start, to keep the controller for destroy;
        // this means clearing messages and calling initPlugin here.
        ActivityController<AndroidLibMain> controller = Robolectric.buildActivity(AndroidLibMain.class).setup();
        controller.get().initPlugin(UnityHost.GAME_OBJECT);
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The steps are wifi, wifi again, mobile, none, and none again after destroy. The repeated
        // wifi and the final none must add nothing, which gives the three expected reports.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1, -1};
        for (int i = 0; i < types.length; i++) {
            // A negative entry means no active network, modelled as null NetworkInfo.
            shadowOf(cm).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            // The activity is destroyed before the last broadcast, so that broadcast arrives after
            // destroy.
            if (i == types.length - 1) controller.destroy();
            controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            UnityHost.idle();
        }
        List<String> sent = new ArrayList<String>();
        for (JSONObject event : UnityHost.events("device_change_conn_state")) {
            sent.add(event.getString("type"));
        }
        assertEquals(List.of("wifi", "mobile", "none"), sent);
    }

    // hideSystemUI and the focus change post from a thread of their own.
    private static void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            UnityHost.idle();
        }
    }
}
