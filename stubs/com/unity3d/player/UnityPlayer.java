// Stand-in for Unity's UnityPlayer, which the Unity engine supplies on a device.
// UnitySendMessage prints each message and keeps it, in order, for the example and tests to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Only records the message; Unity would invoke that game object's method.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
