/*
 * Holds shared constants; Tag is the log tag that Photo passes to Log.
 */
package com.dorrenor.androidlib.common;

/**
 * 把常用的常數放在這邊
 */

public class CommonConst {
    public final static String  Tag = "DingerLib";
}
