/*
 * Runs the plug-in end to end from system properties, for trying things by hand rather than
 * asserting anything. It prepares the device, starts the activity through UnityHost, and then
 * replays each parsed call by reflection against IUnityPlugin. After each call it idles the main
 * looper for about 1.5 seconds, so that work finishing on other threads can post back. During that
 * wait it also answers any new purchase screen with the billing service's result. What it prints
 * is a "> call" line per call, followed by whatever that call produced.
 */
package com.dorrenor.androidlib;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingServiceStandIn;
import com.garnevio.cashtree.server.CashTreeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: starts AndroidLibMain (with -Ddeeplink as its launch deep link), calls initPlugin,
 * then each IUnityPlugin call in -Dcalls ("method arg arg; method arg", quotes group words), the way
 * AndroidJavaObject.Call reaches them, and lets the main looper run. UnityPlayer prints every message.
 * The device holds Google Play services, the billing service stand-in, the CashTree app with its
 * permissions and phone ids (and the install referrer of -Dreferrer), and the CashTree server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before the activity starts, so that a bind issued while the activity starts
        // already finds this service.
        BillingServiceStandIn billing = UnityHost.bindBillingService();
        UnityHost.installPackage("com.google.android.gms");
        UnityHost.installPackage("com.garnevio.cashtree");
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimSerialNumber("8982-0000-1111");
        shadowOf(phone).setDeviceId("350000000000001");
        // Created before the activity starts and stopped after the last call; nothing else here
        // touches it.
        CashTreeServer server = new CashTreeServer();
        // The Play Store's install referrer, when -Dreferrer gives one ("aid=A77").
        if (!System.getProperty("referrer", "").isEmpty()) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer")));
        }

        String deepLink = System.getProperty("deeplink", "");
        // An empty deeplink gives a bare Intent with no action; anything else becomes an
        // ACTION_VIEW intent on the parsed Uri.
        AndroidLibMain main = UnityHost.start(deepLink.isEmpty() ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        // getLastIntentSenderRequest keeps returning the same recorded request on later rounds, so
        // remembering it makes each purchase screen get answered only once.
        ShadowActivity.IntentSenderRequest answered = null;
        for (List<String> call : parse(System.getProperty("calls", ""))) {
            System.out.println("> " + String.join(" ", call));
            // The first word names the method and the rest are its arguments, so "registerPush
            // 12345 0" calls registerPush with the arguments ("12345", 0).
            call(main, call.get(0), call.subList(1, call.size()));
            // 30 rounds of 50 ms give each call about 1.5 s before the next one starts.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                UnityHost.idle();
                // The purchase screen that a buy opens: the stand-in answers it (canceled unless paid).
                ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
                if (request != null && request != answered) {
                    answered = request;
                    Instrumentation.ActivityResult result = billing.purchaseResult();
                    shadowOf(main).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
                }
            }
        }
        server.stop();
    }

    /**
     * Matches on name and argument count only, so if two overloads have the same arity, the first
     * one getMethods returns wins. Arguments are converted from strings by parameter type. For
     * int, Integer.valueOf throws NumberFormatException out of run on a non-number. For boolean,
     * anything but "true" (in any case) becomes false. Every other type gets the string as it is.
     * A call with no match is printed and skipped, and does not fail the run.
     */
    private static void call(AndroidLibMain main, String name, List<String> args) throws Exception {
        for (Method method : IUnityPlugin.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == int.class ? Integer.valueOf(args.get(i))
                        : type == boolean.class ? Boolean.valueOf(args.get(i)) : args.get(i);
            }
            method.invoke(main, values);
            return;
        }
        System.out.println("no IUnityPlugin method " + name + " with " + args.size() + " arguments");
    }

    /**
     * Splits the calls into lists of words. Quotes group words into one token (returned without
     * the quotes), and ';' ends a call. A call is added to the result only when its first word
     * arrives, so empty segments such as ";;" or a trailing ";" add nothing. An empty string
     * yields no calls. For example, `buyProduct "a b"; consumeProduct gem20` yields [[buyProduct,
     * a b], [consumeProduct, gem20]].
     */
    private static List<List<String>> parse(String calls) throws IOException {
        StreamTokenizer tokens = new StreamTokenizer(new StringReader(calls));
        tokens.resetSyntax();
        tokens.wordChars(0x21, 0x10FFFF);
        tokens.whitespaceChars(0, ' ');
        // These come after wordChars so they override it: the two quote characters and ';' stop
        // being word characters.
        tokens.quoteChar('"');
        tokens.quoteChar('\'');
        tokens.ordinaryChar(';');
        List<List<String>> parsed = new ArrayList<List<String>>();
        List<String> call = new ArrayList<String>();
        while (tokens.nextToken() != StreamTokenizer.TT_EOF) {
            if (tokens.ttype == ';') {
                call = new ArrayList<String>();
            } else {
                if (call.isEmpty()) parsed.add(call);
                call.add(tokens.sval);
            }
        }
        return parsed;
    }
}
