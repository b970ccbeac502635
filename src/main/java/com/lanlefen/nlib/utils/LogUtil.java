/*
 * Every public log call checks the switches first, then finds its own caller on the stack to build
 * the tag. The message then goes to print, which sends it on to logcat and the file writer. The
 * switches, the context and the start-time map are static and shared by all threads. Nothing is
 * buffered, so messages logged before the switches are set or initContext is called are lost.
 */
package com.lanlefen.nlib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static log helper. Output goes to logcat only while openLogCat is on and to a daily file under
 * the app's external files dir ("log") only while openLogToFile is on and a context is set.
 * localLog also reaches logcat while openLocalDebug is on. The tag is the calling class.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";
    /**
     * All three switches start off, so nothing is logged until a setter is called.
     */
    private static boolean mOpenLogCat = false;
    private static boolean mOpenLogToFile = false;
    private static boolean mOpenLocalDebug = false;
    private static Context mContext;
    // start() 的时间, 以 线程+调用方法 为键
    private static final HashMap<String, Long> mStartTimes = new HashMap<>();

    public static void setOpenLogCat(boolean open) {
        mOpenLogCat = open;
    }

    public static void setOpenLogToFile(boolean open) {
        mOpenLogToFile = open;
    }

    public static void setOpenLocalDebug(boolean open) {
        mOpenLocalDebug = open;
    }

    /**
     * The application context is kept for the log file; null releases it and stops file output.
     */
    public static void initContext(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Joins the arguments with spaces, e.g. localLog("w:", 10, "h:", 20) logs "w: 10 h: 20".
     */
    public static void localLog(Object... args) {
        // Returns early only when all three switches are off, so localLog still builds its message
        // when just openLocalDebug is on.
        if (!isOpen() && !mOpenLocalDebug) return;
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(args[i]);
            }
        }
        String tag = getCallerTag();
        String msg = sb.toString();
        // Writes to logcat directly only when print will not. With openLogCat on, print already
        // sends the line, so it never appears twice in logcat.
        if (mOpenLocalDebug && !mOpenLogCat) {
            Log.d(tag, msg);
        }
        // This reaches only the file, or logcat through openLogCat. print returns at once when
        // both of those switches are off.
        print(Log.DEBUG, tag, msg, null);
    }

    public static void d(String msg) {
        if (!isOpen()) return;
        print(Log.DEBUG, getCallerTag(), msg, null);
    }

    public static void d(String msg, Object obj) {
        if (!isOpen()) return;
        print(Log.DEBUG, getCallerTag(), msg + " " + obj, null);
    }

    public static void i(String msg) {
        if (!isOpen()) return;
        print(Log.INFO, getCallerTag(), msg, null);
    }

    public static void w(String msg) {
        if (!isOpen()) return;
        print(Log.WARN, getCallerTag(), msg, null);
    }

    public static void e(String msg) {
        if (!isOpen()) return;
        print(Log.ERROR, getCallerTag(), msg, null);
    }

    public static void e(String msg, Throwable tr) {
        if (!isOpen()) return;
        print(Log.ERROR, getCallerTag(), msg, tr);
    }

    /**
     * Marks the start of the calling method; the matching end() from the same method and thread
     * logs the time spent in between.
     */
    public static void start() {
        start("");
    }

    public static void start(String msg) {
        if (!isOpen()) return;
        StackTraceElement caller = getCaller();
        synchronized (mStartTimes) {
            // A second start in the same method and thread before end replaces the earlier time.
            mStartTimes.put(timeKey(caller), System.currentTimeMillis());
        }
        print(Log.DEBUG, tagOf(caller), caller.getMethodName() + " start " + msg, null);
    }

    public static void end() {
        end("");
    }

    public static void end(String msg) {
        if (!isOpen()) return;
        StackTraceElement caller = getCaller();
        Long startTime;
        synchronized (mStartTimes) {
            startTime = mStartTimes.remove(timeKey(caller));
        }
        // An end with no matching start logs the line without the cost part.
        String cost = startTime == null ? "" : " (" + (System.currentTimeMillis() - startTime) + "ms)";
        print(Log.DEBUG, tagOf(caller), caller.getMethodName() + " end " + msg + cost, null);
    }

    /**
     * Short toast; a call from a background thread is posted to the main looper.
     */
    public static void showToast(final Context context, final String msg) {
        if (context == null) return;
        // myLooper is null on a thread that has no looper, and that case also takes the posting
        // branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private static boolean isOpen() {
        return mOpenLogCat || mOpenLogToFile;
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        if (!isOpen()) return;
        if (tr != null) {
            // The stack trace becomes part of the message, so the file gets it as well as logcat.
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        if (mOpenLogCat) {
            Log.println(priority, tag, msg);
        }
        if (mOpenLogToFile) {
            writeToFile(priority, tag, msg);
        }
    }

    /**
     * Appends one line to log/log_yyyyMMdd.txt in the external files dir.
     */
    private static synchronized void writeToFile(int priority, String tag, String msg) {
        // Synchronized on the class, so lines from several threads are appended whole. The context
        // is read once into a local, so the null check and the later calls see the same value.
        Context context = mContext;
        if (context == null) return;
        // getExternalFilesDir returns null when shared storage is not available, and the line is
        // then dropped.
        File dir = context.getExternalFilesDir("log");
        if (dir == null || (!dir.exists() && !dir.mkdirs())) return;
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        FileWriter writer = null;
        try {
            // The second argument true opens the file in append mode. The file is opened and
            // closed for each line, so every written line is on disk once this method returns.
            writer = new FileWriter(new File(dir, "log_" + day + ".txt"), true);
            writer.write(time + " " + levelName(priority) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e(TAG, "write log file fail", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static String levelName(int priority) {
        // VERBOSE, ASSERT and any other priority print as D.
        switch (priority) {
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return "D";
        }
    }

    private static String getCallerTag() {
        return tagOf(getCaller());
    }

    /**
     * The first stack frame outside this class is the caller.
     */
    private static StackTraceElement getCaller() {
        // Frame 0 is getCaller itself. Every LogUtil frame is skipped by class name, however many
        // public methods the call passed through.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!LogUtil.class.getName().equals(element.getClassName())) {
                return element;
            }
        }
        // Only reached when every frame is inside LogUtil. The last frame is then used as the tag
        // source.
        return stack[stack.length - 1];
    }

    private static String tagOf(StackTraceElement caller) {
        String className = caller.getClassName();
        int dot = className.lastIndexOf('.');
        // "com.x.ui.MainActivity" gives "MainActivity". A nested class keeps its $ part, e.g.
        // "Outer$Inner".
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    private static String timeKey(StackTraceElement caller) {
        // The key is the thread id plus class and method, e.g. "12:com.x.Foo.load". The same
        // method timed on two threads keeps two entries, while overloads and recursive calls of
        // one method share a key.
        return Thread.currentThread().getId() + ":" + caller.getClassName() + "." + caller.getMethodName();
    }
}
