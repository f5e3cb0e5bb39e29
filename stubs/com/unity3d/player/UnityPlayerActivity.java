// Stand-in for Unity's UnityPlayerActivity, which the Unity engine supplies on a device:
// a plain Activity, so that the plug-in's activity can run without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
