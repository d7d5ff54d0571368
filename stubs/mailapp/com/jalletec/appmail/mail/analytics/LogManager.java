package com.jalletec.appmail.mail.analytics;

import android.util.Log;

/**
 * Stand-in for the mail app's analytics: a tracked view is written to the log.
 */
public class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void trackView(String viewName, String contentGroup) {
        Log.i("LogManager", "trackView " + viewName + " " + contentGroup);
    }
}
