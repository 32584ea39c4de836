/*
 * A Runnable that holds a context and two strings. run joins the message and the details with a
 * newline and shows them in one long Toast.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error message and its details in a Toast; post it to the main looper.
 */
public class ErrorReporter implements Runnable {
    private final Context context;
    private final String message;
    private final String details;

    public ErrorReporter(Context context, String message, String details) {
        this.context = context;
        this.message = message;
        this.details = details;
    }

    @Override
    public void run() {
        Toast.makeText(context, message + "\n" + details, Toast.LENGTH_LONG).show();
    }
}
