/*
 * Wraps Android's Log calls and forwards reports to a separate reporting service that the app
 * binds to by explicit package and class name. init stores the app context, label, version and
 * tag, then binds. The connection callback keeps the service proxy in a shared static, installs
 * the uncaught-exception handler and announces startup. report reads that proxy, sends app name,
 * message and stack trace, and drops the report while no service is connected. A disconnect clears
 * the proxy and binds again.
 */
package com.qualefen.robotlog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;

public class RobotLog {

    private static String sTag = "RobotLog";

    /**
     * Volatile because the connection callback sets and clears it while report may read it on
     * another thread; it is null before the first connection and after each disconnect.
     */
    private static volatile ILogReporter sReporter;

    private static WeakReference<Context> sContext;

    private static String sAppName;

    private static String sAppVersion;

    private static final String PKG_NAME = "com.qualefen.robotlog"; // 包名
    private static final String CLASS_NAME = "com.qualefen.robotlog.service.ReportService"; // 完整类名

    /**
     * Set by init before any connection exists, so report can tell "never initialised", which
     * throws, from "not yet connected", which silently drops.
     */
    private static boolean isInitialized = false;

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, String tag) {

        // Returns early only once a service is connected; a second call before that runs the whole
        // setup and binds again.
        if (sReporter != null)
            return;

        isInitialized = true;
        // Only the application context is kept, and only weakly; it binds (an Activity would leak
        // the connection when destroyed) and rebinds after a disconnect.
        sContext = new WeakReference<>(context.getApplicationContext());
        sAppName = getAppName(context);
        sAppVersion = getVersionName(context);

        // With no tag given, the app's label becomes the default tag for the one-argument log
        // methods.
        if (tag == null) {
            tag = sAppName;
        }

        sTag = tag;

        connectRobotLog(context.getApplicationContext());
    }

    /**
     * The explicit component targets the service in the named package; BIND_AUTO_CREATE has the
     * system create that service when it is not already running.
     */
    private static void connectRobotLog(Context context) {
        ComponentName componentName = new ComponentName(PKG_NAME, CLASS_NAME);
        Intent intent = new Intent();
        intent.setComponent(componentName);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // asInterface turns the raw binder into the AIDL proxy; ErrorReporter.init comes after
            // it, so crashes are reported only once a proxy exists, and later reconnects do not
            // install the handler twice.
            sReporter = ILogReporter.Stub.asInterface(service);
            ErrorReporter.init();

            d("RobotLog connected , appName=" + sAppName);
            try {
                // The version comes from getVersionName and can be null, which appears as "null"
                // in this start message.
                report(sAppName + " ( Version : " + sAppVersion + " )   started");
                // A RemoteException from either call is printed and ignored, so the connection
                // stays in use.
                sReporter.register(sAppName, new IClient.Stub() {
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            d("RobotLog disconnected , appName=" + sAppName);
            sReporter = null;

            // The weak reference can be cleared, and then no rebind happens and reports keep being
            // dropped.
            Context context = sContext.get();
            if (context != null) {
                connectRobotLog(context);
            }

        }
    };

    private static String getAppName(Context context) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        // getApplicationLabel returns a CharSequence; the cast assumes it is a String.
        return (String) pm.getApplicationLabel(applicationInfo);

    }

    private static String getVersionName(Context context) {

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Each level has four forms; the forms without a tag use sTag, which is "RobotLog" until init
     * replaces it.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, buildMessage(msg));
    }

    public static void v(String tag, String msg, Throwable thr) {
        Log.v(tag, buildMessage(msg), thr);
    }

    public static void v(String msg) {
        Log.v(sTag, buildMessage(msg));
    }

    public static void v(String msg, Throwable thr) {
        Log.v(sTag, buildMessage(msg), thr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, buildMessage(msg));
    }

    public static void d(String tag, String msg, Throwable thr) {
        Log.d(tag, buildMessage(msg), thr);
    }

    public static void d(String msg) {
        Log.d(sTag, buildMessage(msg));
    }

    public static void d(String msg, Throwable thr) {
        Log.d(sTag, buildMessage(msg), thr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, buildMessage(msg));
    }

    public static void i(String tag, String msg, Throwable thr) {
        Log.i(tag, buildMessage(msg), thr);
    }

    public static void i(String msg) {
        Log.i(sTag, buildMessage(msg));
    }

    public static void i(String msg, Throwable thr) {
        Log.i(sTag, buildMessage(msg), thr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, buildMessage(msg));
    }

    public static void w(String tag, String msg, Throwable thr) {
        Log.w(tag, buildMessage(msg), thr);
    }

    public static void w(String msg) {
        Log.w(sTag, buildMessage(msg));
    }

    public static void w(String msg, Throwable thr) {
        Log.w(sTag, buildMessage(msg), thr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, buildMessage(msg));
    }

    public static void e(String tag, String msg, Throwable thr) {
        Log.e(tag, buildMessage(msg), thr);
    }

    public static void e(String msg) {
        Log.e(sTag, buildMessage(msg));
    }

    public static void e(String msg, Throwable thr) {
        Log.e(sTag, buildMessage(msg), thr);
    }

    public static void report(String msg) {
        report(msg, null);
    }

    /**
     * The debug log line is written before the initialisation check, so even a call that throws
     * leaves a logcat trace.
     */
    public static void report(String msg, Throwable thr) {

        String stackTrace = getStackTrace(thr);

        d("Report " + msg + " throwable:" + stackTrace);

        if (!isInitialized) {
            throw new RuntimeException("RobotLog not Initialized");
        }
        // Read once: a disconnect on the main thread may clear the field meanwhile.
        ILogReporter reporter = sReporter;
        if (reporter == null) {
            return;
        }

        try {

            reporter.report(sAppName, msg, stackTrace);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the message unchanged; every level method passes its message through here.
     */
    private static String buildMessage(String msg) {
        return msg;
    }

    /**
     * Prints the throwable, then each cause in turn as its own trace; a null throwable gives an
     * empty string, so report(msg) sends "".
     */
    private static String getStackTrace(Throwable throwable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        Throwable cause = throwable;
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String stacktraceAsString = result.toString();
        printWriter.close();

        return stacktraceAsString;
    }


}
