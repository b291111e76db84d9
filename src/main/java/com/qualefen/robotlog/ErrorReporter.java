package com.qualefen.robotlog;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    public static void init() {
        // A reconnect calls init again: keep the handler that was the default before RobotLog.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter)
            return;
        sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
    }

    private ErrorReporter() { }

    /**
     * Sends an uncaught exception to RobotLog first, then passes it to the handler that was the
     * default before init.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        RobotLog.report("UncaughtException", e);
        sDefaultHandler.uncaughtException(t, e);
    }

}
