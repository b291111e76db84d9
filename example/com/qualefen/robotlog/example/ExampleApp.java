package com.qualefen.robotlog.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.qualefen.robotlog.RobotLog;
import com.qualefen.robotlog.service.ReportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

/**
 * A client app using RobotLog, with Robolectric standing in for Android. Not a test: run it with
 * mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() {
        // The host's part: the report service app, the label and version from the app's manifest,
        // the log and a default crash handler.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.qualefen.robotlog", "com.qualefen.robotlog.service.ReportService"),
                new ReportService().onBind(null));
        app.getApplicationInfo().nonLocalizedLabel = "Example";
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = "1.0";
        ShadowLog.stream = System.out;
        Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> System.out.println("Default handler: " + e));

        // The app's part.
        RobotLog.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        RobotLog.i("Hello");
        RobotLog.w("Network", "Slow response");
        RobotLog.report("Saved");
        RobotLog.report("Save failed",
                new IllegalStateException("no file", new IOException("disk full")));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException("crash"));
    }
}
