package com.renravio.mirageapi.utils;

import android.content.Context;

import com.beldetia.os.LogCatHelper;

/**
 * The mirage api's log calls; everything goes to LogCatHelper, its level gating and its file
 * recording.
 */
public class Logger {
    /**
     * The only instance. All state lives in LogCatHelper, so getInstance returns this same object
     * on every call.
     */
    private static final Logger sInstance = new Logger();

    public static void i(String tag, String msg) {
        LogCatHelper.LOGI(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogCatHelper.LOGE(tag, msg);
    }

    /** Sets the context and folder ("" for the default one) that file recording uses. */
    public static Logger getInstance(Context context, String path) {
        // Every call passes the context and path to LogCatHelper again.
        LogCatHelper.setContext(context, path);
        return sInstance;
    }

    public void startLogToFile() {
        LogCatHelper.getInstance().start();
    }
}
