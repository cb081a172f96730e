package com.rennoro.rigidfacetracking;

import android.util.Log;

/** The plug-in's log: each call goes to android.util.Log with the same tag and level. */
public class Trace
{
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
    }
}
