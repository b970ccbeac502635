/*
 * Records uncaught exceptions to a file before handing them to the previous default handler. init
 * installs the singleton as the process-wide default handler and stores the context used to find
 * the files directory. uncaughtException is never called before init. If it somehow runs without a
 * context, the file step is skipped and the exception is still passed on.
 */
package com.lanlefen.nlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler for uncaught exceptions: writes the stack trace to files/crash/crash_<time>.log,
 * then passes the exception on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler mInstance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * A second call only updates the context, so the handler never chains to itself.
     */
    public synchronized void init(Context context) {
        // Only the application context is kept, so a passed Activity is not held by this
        // process-long singleton.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is remembered only when it is not this object, which keeps
        // mDefaultHandler from pointing at itself and recursing forever.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while writing, including a RuntimeException, is only logged, so the
        // exception still reaches the chained handler below.
        try {
            saveCrashInfo(thread, ex);
        } catch (Throwable t) {
            Log.e(TAG, "save crash info fail", t);
        }
        // The previous handler runs last because on Android it normally ends the process, so the
        // log file has to be complete before it runs.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            // 没有系统处理器时(非Android运行环境)只打印, 如同JVM默认处理
            ex.printStackTrace();
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws IOException {
        if (mContext == null) return;
        File dir = new File(mContext.getFilesDir(), "crash");
        // Nothing is written when the directory cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return;
        Date now = new Date();
        // Locale.US keeps the digits in the name ASCII. The same Date is used for the name and the
        // time line, so the two agree.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now) + ".log";
        PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)));
        try {
            pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            try {
                // Flags 0 asks for the basic package info. Any failure just leaves out the version
                // line.
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                pw.println("version: " + pi.versionName + " (" + pi.versionCode + ")");
            } catch (Exception e) {
                // no version line
            }
            pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (" + Build.VERSION.SDK_INT + ")");
            pw.println("thread: " + thread.getName());
            pw.println();
            ex.printStackTrace(pw);
        } finally {
            pw.close();
        }
    }
}
