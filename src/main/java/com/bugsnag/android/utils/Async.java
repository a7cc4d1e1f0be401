/*
 * Runs a Runnable on an AsyncTask background thread and catches any Exception it throws, reporting
 * it through the static logger only when one has been set.
 */
package com.bugsnag.android.utils;

import android.os.AsyncTask;

import com.bugsnag.android.Logger;

public class Async {

    /**
     * Public and unset here; while it stays null, failures inside safeAsync are dropped without
     * any trace.
     */
    public static Logger logger = null;

    public static void safeAsync(final Runnable delegate) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void[] nothing) {
                try {
                    delegate.run();
                } catch (Exception e) {
                    if (logger != null) {
                        logger.warn("Error in bugsnag", e);
                    }
                }
                return null;
            }
        };
        task.execute();
    }
}
