/*
 * Robolectric tests that run the plug-in through UnityHost on a fake phone (SIM serial SIM-1,
 * device id DEV-1) and check that trackADN ends in exactly one report to a loopback
 * CashTreeServer. That report must carry simid, deviceid, the referrer's aid and the mid. Each
 * test changes the order of the referrer broadcast, the network state and the server start, then
 * polls until the asynchronous work has settled. Progress is read from the ReferrerCatcher
 * preferences and from the CashTree log tag.
 */
package com.garnevio.cashtree.agentcpe;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dorrenor.androidlib.AndroidLibMain;
import com.dorrenor.androidlib.UnityHost;
import com.garnevio.cashtree.server.CashTreeServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CashTreeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences that the code under test writes; the tests read its completed_called, mid, log
     * and shoould_check entries.
     */
    private final SharedPreferences pref = app.getSharedPreferences("ReferrerCatcher", Context.MODE_PRIVATE);
    /**
     * Stays null in tests that begin with no server, so their first report meets a refused
     * connection on port 81.
     */
    private CashTreeServer server;

    @Before
    public void device() {
        UnityHost.installPackage("com.garnevio.cashtree");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setSimSerialNumber("SIM-1");
        phone.setDeviceId("DEV-1");
    }

    @After
    public void stopServer() {
        // Only a started server is stopped, which frees port 81 for the next test's server.
        if (server != null) server.stop();
    }

    @Test
    public void reportsOnceThenSaysAlreadyParticipated() throws Exception {
        server = new CashTreeServer();
        referrer();
        AndroidLibMain main = UnityHost.start(new Intent());
        main.trackADN(0, "M100", true);
        // Checked straight after trackADN returns, with no polling, unlike the report itself.
        assertTrue(UnityPlayer.messages.stream().anyMatch(m -> m[1].equals("OnDebugLog") && m[2].equals("completed reporting tracking to the cashtree")));
        awaitAnsweredReport();
        // The fields come from the fake phone (simid, deviceid), the referrer extra (aid=A77) and
        // trackADN's second argument (mid).
        Map<String, String> report = server.reports.get(0);
        assertEquals("SIM-1", report.get("simid"));
        assertEquals("DEV-1", report.get("deviceid"));
        assertEquals("A77", report.get("aid"));
        assertEquals("M100", report.get("mid"));

        main.trackADN(0, "M100", true);
        await("the second call finds the record", () -> logged("already participated"));
        UnityHost.idle();
        // A count of one after the repeat call proves the second call was settled from the stored
        // record, not by a second POST.
        assertEquals(1, server.reports.size());
    }

    @Test
    public void referrerArrivingAfterCompletedSendsTheReport() throws Exception {
        server = new CashTreeServer();
        UnityHost.start(new Intent()).trackADN(0, "M100", true);
        // With no referrer yet, the call stops without sending but stores completed_called, mid
        // and log, and that is what lets the later referrer send the report for M100.
        await("the call gives up without a referrer", () -> logged("can't find param finaly"));
        assertTrue(server.reports.isEmpty());
        assertTrue(pref.getBoolean("completed_called", false));
        assertEquals("M100", pref.getString("mid", null));
        assertTrue(pref.getBoolean("log", false));

        referrer();
        awaitAnsweredReport();
        assertEquals("A77", server.reports.get(0).get("aid"));
        assertEquals("M100", server.reports.get(0).get("mid"));
    }

    @Test
    public void networkReturningSendsTheReport() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored later; a null active network makes the device look offline.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityHost.start(new Intent()).trackADN(0, "M100", true);
        // The shoould_check flag marks a report that waits for connectivity to return.
        await("the call asks for a check when the network returns", () -> pref.getBoolean("shoould_check", false));

        // The referrer arrives while the network is down, so its retry reaches no server (none runs yet).
        referrer();
        await("the retry fails", () -> logged("report failed"));
        assertTrue(pref.getBoolean("shoould_check", false));

        // The network and the server come back before the broadcast, so the retry it sets off can
        // reach the server.
        shadowOf(cm).setActiveNetworkInfo(up);
        server = new CashTreeServer();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitAnsweredReport();
        assertEquals("A77", server.reports.get(0).get("aid"));
        // A default of true means this passes only if the flag is stored as false, not merely
        // removed.
        assertFalse(pref.getBoolean("shoould_check", true));
    }

    @Test
    public void failedReportStaysIncompleteUntilALaterCallSucceeds() throws Exception {
        // The referrer is in place but no server runs yet, so the first call's POST is refused;
        // the second call then succeeding shows the failure was not recorded as completion.
        referrer();
        AndroidLibMain main = UnityHost.start(new Intent());
        main.trackADN(0, "M100", true);
        await("the refused connection is reported", () -> logged("report failed"));

        server = new CashTreeServer();
        main.trackADN(0, "M100", true);
        awaitAnsweredReport();
        assertEquals("M100", server.reports.get(0).get("mid"));
    }

    /** Waits until the server has taken one report and the app has recorded its answer, so nothing is left in flight. */
    private void awaitAnsweredReport() throws InterruptedException {
        // Waiting for the logged response as well keeps teardown from stopping the server while
        // the app still handles its answer.
        await("one report is sent and answered", () -> server.reports.size() == 1 && logged("response:"));
    }

    private void referrer() {
        // aid=A77 is the value that every report is expected to carry as aid.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "aid=A77&utm_source=x"));
        UnityHost.idle();
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged under the CashTree tag.
        return ShadowLog.getLogsForTag("CashTree").stream().anyMatch(log -> log.msg.contains(text));
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 200 checks 25 ms apart, about 5 s in all, with UnityHost.idle run before each
        // sleep.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            UnityHost.idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a timeout fails with the given description.
        assertTrue(what, done.getAsBoolean());
    }
}
