/*
 * Robolectric tests drive RobotLog against an in-process ReportService binder and read what that
 * service logs under the tag "ReportService" through ShadowLog. setUp resets RobotLog's static
 * state, installs a recording default crash handler, sets the app label "Demo" and version "1.2",
 * and maps the service component to a ReportService binder. Each test that reports first calls
 * init and then idles the main looper, so the bind callback runs before any report is expected to
 * arrive.
 */
package com.qualefen.robotlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.qualefen.robotlog.service.ReportService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RobotLogTest {

    private static final ComponentName SERVICE = new ComponentName("com.qualefen.robotlog",
            "com.qualefen.robotlog.service.ReportService");

    private final List<Throwable> mHandled = new ArrayList<>();

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // RobotLog's statics outlive a test: start each one as a freshly loaded RobotLog.
        for (String name : new String[] {"sReporter", "isInitialized"}) {
            // Without resetting sReporter and isInitialized, a later test would find RobotLog
            // already initialized by an earlier one.
            Field field = RobotLog.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("sReporter") ? null : false);
        }
        // Crash tests check that RobotLog passes crashes on to the handler that was the default
        // before init, which is this recorder.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> mHandled.add(e));
        mApp = RuntimeEnvironment.getApplication();
        mApp.getApplicationInfo().nonLocalizedLabel = "Demo";
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .versionName = "1.2";
        // Binding to SERVICE then connects to this binder directly, with no separate service app
        // installed.
        shadowOf(mApp).setComponentNameAndServiceForBindService(SERVICE,
                new ReportService().onBind(null));
    }

    /**
     * init only queues the bind; idling the main looper delivers the connection callback, and
     * reports made before that are dropped.
     */
    private void connect() {
        RobotLog.init(mApp);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }

    private List<String> received() {
        return logs("ReportService");
    }

    @Test
    public void initConnectsReportsStartAndRegistersOnce() {
        connect();
        // A second connect must not add a second start report or registration, so received() still
        // holds exactly two entries.
        connect();

        // The service appends "\n" plus the stack trace, so the start report ends in a bare "\n"
        // because it carries an empty trace.
        assertEquals(List.of("Demo: Demo ( Version : 1.2 )   started\n", "registered Demo"),
                received());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertTrue(logs("Demo").contains("RobotLog connected , appName=Demo"));
    }

    @Test
    public void initWithActivityContextBindsThroughApplication() {
        // Stands for an Activity: a binding made on it would leak once it is destroyed.
        RobotLog.init(new ContextWrapper(mApp) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                // Reaching this would mean RobotLog bound on the given context rather than on its
                // application context.
                throw new AssertionError("bound on the Activity's context");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Entry 0 is the start report, so the registration is entry 1.
        assertEquals("registered Demo", received().get(1));
    }

    @Test
    public void logsLocallyUnderGivenTagAndDropsReportsWhileUnbound() {
        RobotLog.init(mApp, "Given");
        Throwable thr = new Throwable();

        RobotLog.v("v");
        RobotLog.d("Other", "d", thr);
        RobotLog.i("i", thr);
        RobotLog.w("Other", "w");
        RobotLog.e("e");
        RobotLog.report("dropped");

        // The numbers are android.util.Log priorities: 2 verbose, 3 debug, 4 info, 5 warn, 6
        // error. The report is logged locally at debug level but sent nowhere.
        assertEquals(List.of("2 Given v false", "3 Other d true", "4 Given i true",
                        "5 Other w false", "6 Given e false",
                        "3 Given Report dropped throwable: false"),
                ShadowLog.getLogs().stream().filter(l -> l.tag.matches("Given|Other"))
                        .map(l -> l.type + " " + l.tag + " " + l.msg + " " + (l.throwable == thr))
                        .collect(Collectors.toList()));
        assertEquals(List.of(), received());
    }

    @Test
    public void reportSendsMessageAndStackTraceOnlyAfterInit() {
        // Local logging works before init, but report throws.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RobotLog.report("early"));
        assertEquals("RobotLog not Initialized", e.getMessage());
        connect();

        RobotLog.report("failed", new IllegalStateException("outer", new IOException("inner")));

        String last = received().get(received().size() - 1);
        assertTrue(last.startsWith("Demo: failed\njava.lang.IllegalStateException: outer\n"));
        assertTrue(last.contains("Caused by: java.io.IOException: inner"));
        // "Demo: failed\n" is 13 characters, so the rest is the stack trace, which must also
        // appear in the local log.
        assertTrue(logs("Demo").contains("Report failed throwable:" + last.substring(13)));
    }

    @Test
    public void crashIsReportedThenHandedToPreviousHandler() {
        connect();
        RuntimeException crash = new RuntimeException("crash");

        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), crash);

        // Entries 0 and 1 come from connecting, so the crash report is entry 2.
        assertTrue(received().get(2)
                .startsWith("Demo: UncaughtException\njava.lang.RuntimeException: crash"));
        assertEquals(List.of(crash), mHandled);
    }

    @Test
    public void reportsAreDroppedWhileDisconnectedAndReachServiceAfterRebind() {
        connect();
        // Simulates the service dying. "lost" is sent while disconnected, and idling then lets the
        // connection return.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(SERVICE);
        RobotLog.report("lost");
        shadowOf(Looper.getMainLooper()).idle();
        RobotLog.report("back");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException("crash2"));

        assertEquals(List.of("Demo: Demo ( Version : 1.2 )   started\n", "registered Demo"),
                received().subList(2, 4));
        assertEquals("Demo: back\n", received().get(4));
        assertTrue(received().get(5).startsWith("Demo: UncaughtException\n"));
        // Six entries: two from the first connect, two after reconnecting, then "back" and the
        // crash. "lost" never arrives.
        assertEquals(6, received().size());
        assertEquals(1, mHandled.size());
    }
}
