package com.qualefen.robotlog;

import com.qualefen.robotlog.IClient;

interface ILogReporter {

    void register(String appName, IClient client);

    void report(String appName, String msg, String stackTrace);
}
