package uk.co.beldevex.corelightdesk.other;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Runs work on one background thread or on the main thread. The background thread has a Looper,
 * so work posted there may show a Toast.
 */
public class AppThreads {

    private final Handler backgroundHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppThreads() {
        HandlerThread backgroundThread = new HandlerThread("AppThreads");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void postToBackgroundThread(Runnable runnable) {
        backgroundHandler.post(runnable);
    }

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
