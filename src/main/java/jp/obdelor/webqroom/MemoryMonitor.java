/*
 * Watches free system memory on a background AsyncTask while the host is active, and calls
 * System.gc() when memory runs low. resume() starts a fresh task after stopping any previous one,
 * and pause() cancels it, so the two are meant to follow the activity's lifecycle. The task polls
 * every 2 seconds and compares available memory with the system low-memory mark scaled by the
 * configured factor. lastGcTime belongs to the monitor rather than the task, so the limit of one
 * collection per 10 seconds also holds across pause and resume.
 */
package jp.obdelor.webqroom;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class MemoryMonitor {
    private static final String TAG = MemoryMonitor.class.getSimpleName();
    private MemoryWatchTask task;
    /**
     * Multiplier on ActivityManager.MemoryInfo.threshold; with 1.5, gc runs once available memory
     * falls below 1.5 times the system low-memory mark.
     */
    private double threshold;
    private BaseGameActivity host;
    private long lastGcTime;

    public MemoryMonitor(BaseGameActivity host, double threshold) {
        this.host = host;
        this.threshold = threshold;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void start() {
        stop();
        task = new MemoryWatchTask();
        // From API 11 plain execute() runs tasks one at a time on a single thread, so this endless
        // loop would block every other AsyncTask; the thread pool gives it its own thread.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threshold);
        } else {
            task.execute(threshold);
        }
    }

    private void stop() {
        if (task != null) {
            // cancel(true) interrupts the sleeping thread, which leaves the loop through
            // InterruptedException; otherwise the isCancelled() check ends it on the next pass.
            task.cancel(true);
            task = null;
        }
    }

    public void pause() {
        stop();
    }

    public void resume() {
        start();
    }

    private class MemoryWatchTask extends AsyncTask<Double, Void, Void> {
        @Override
        protected Void doInBackground(Double... args) {
            double threshold = args[0];
            ActivityManager am = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                while (!isCancelled()) {
                    // Run gc at most every 10 seconds when available memory is low
                    if (System.currentTimeMillis() - lastGcTime >= 10 * 1000) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        if (mi.availMem < (mi.threshold * threshold)) {
                            System.gc();
                            lastGcTime = System.currentTimeMillis();
                        }
                    }
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
            }
            return null;
        }
    }
}
