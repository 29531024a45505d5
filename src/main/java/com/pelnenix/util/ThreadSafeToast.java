package com.pelnenix.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * A toast that may be shown from any thread: it is posted to the main thread.
 */
public class ThreadSafeToast {

    private final String message;
    private final int duration;

    /**
     * @param message  the text to show
     * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public ThreadSafeToast(String message, int duration) {
        this.message = message;
        this.duration = duration;
    }

    /**
     * Shows the toast on the main thread with the application context.
     */
    public void show() {
        // A Toast must be made on a thread with a Looper. Posting to the main looper lets any
        // thread call show().
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast independent of any Activity that may be
                // gone by the time the post runs.
                Toast.makeText(ApplicationDelegate.getContext(), message, duration).show();
            }
        });
    }
}
