// Stand-in for the report service app, which can't be had here: it keeps each registered client
// under its app name and logs each report it receives under the tag "ReportService".
package com.qualefen.robotlog.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.qualefen.robotlog.IClient;
import com.qualefen.robotlog.ILogReporter;

import java.util.HashMap;
import java.util.Map;

public class ReportService extends Service {

    private final Map<String, IClient> mClients = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new ILogReporter.Stub() {

            @Override
            public void register(String appName, IClient client) {
                mClients.put(appName, client);
                Log.i("ReportService", "registered " + appName);
            }

            @Override
            public void report(String appName, String msg, String stackTrace) {
                Log.i("ReportService", appName + ": " + msg + "\n" + stackTrace);
            }
        };
    }
}
