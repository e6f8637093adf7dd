/*
 * Static wrappers over android.util.Log, one per level: info, debug, verbose, warning and error.
 * logException logs under the "DalviBex" tag, using the exception's toString as the message and
 * adding its stack trace.
 */
package com.dalvibex.sdk;

import android.util.Log;

/**
 * SDK logging over android.util.Log
 */
public class DalviBexLog {
    public static void info(String tag, String message)        {   Log.i(tag, message);    }
    public static void debug(String tag, String message)       {   Log.d(tag, message);    }
    public static void log(String tag, String message)         {   Log.v(tag, message);    }
    public static void logWarning(String tag, String message)  {   Log.w(tag, message);    }

    public static void logError(String tag, String message, Exception ex)
    {
        Log.e(tag, message, ex);
    }

    public static void logException(Exception ex)
    {
        Log.e("DalviBex", ex.toString(), ex);
    }
}
