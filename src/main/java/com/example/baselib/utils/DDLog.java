/*
 * Provides thin wrappers over android.util.Log at four levels under one tag.
 */
package com.example.baselib.utils;

import android.util.Log;

/**
 * 日志工具，统一使用 "ddlog" 标签
 */
public class DDLog {

    /**
     * Phone.waitForPreview finds MainActivity's preview message through this tag.
     */
    private static final String TAG = "ddlog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
