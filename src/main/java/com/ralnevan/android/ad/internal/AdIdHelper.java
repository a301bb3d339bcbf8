/*
 * Fetches the device advertising ID from Google Play Services by reflection on one background
 * thread and keeps the result in a Future. The constructor queues three tasks on a single-thread
 * executor, which runs them in submission order. The first is a manifest meta-data check that sets
 * hasGmsMetaData. The second is the first ID fetch, which reads that flag. The third flushes the
 * listeners. Static callers either take the finished value without blocking or queue an
 * OnCompleteListener, which the executor drains when a fetch ends. Each read also calls
 * refreshAdvertisingId, which starts a new fetch at most every 30 seconds and swaps the result
 * into adIdFuture on a later call; a non-null override bypasses all of this.
 */
package com.ralnevan.android.ad.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ralnevan.android.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AdIdHelper {

    private static final String TAG = "AdIdHelper";

    /**
     * Lazily created singleton. getInstance is called only from the two static synchronized
     * methods, so the class lock guards its creation.
     */
    private static AdIdHelper instance = null;
    /**
     * When non-null, getAdvertisingId returns it and runWhenReady calls its listener at once
     * without touching the executor. It is static, so the constructor's reset to null clears any
     * override set before the first instance existed.
     */
    private static String advertisingIdOverride = null;
    /**
     * Written by the first queued task and read by fetchAdvertisingIdInfo. The single-thread
     * executor finishes that task before it starts the first fetch, so the fetch sees the result
     * of the check.
     */
    private boolean hasGmsMetaData = false;

    /**
     * The most recently adopted fetch. Its value is null when tracking is limited or Play Services
     * could not be queried. refreshAdvertisingId replaces it with refreshFuture once that
     * finishes.
     */
    Future<String> adIdFuture;
    /**
     * A fetch that is running, or finished but not yet adopted; null when no refresh is pending.
     */
    Future<String> refreshFuture;
    ExecutorService executor;
    /**
     * Listeners waiting for a fetch to end; flushListeners drains them on whichever thread calls
     * it.
     */
    ConcurrentLinkedQueue<OnCompleteListener> listeners;

    /**
     * Minimum gap in milliseconds between fetches, measured with SystemClock.elapsedRealtime,
     * which counts from boot and does not jump when the wall clock is changed.
     */
    private static final long ADVERTISING_ID_UPDATE_INTERVAL = 30000;
    /**
     * Set on the executor thread at the end of each fetch, including the first, so the first
     * refresh waits 30 seconds after the initial fetch rather than after boot.
     */
    private long lastRefreshTime = 0;

    private AdIdHelper(final Context context) {

        advertisingIdOverride = null;
        this.listeners = new ConcurrentLinkedQueue<OnCompleteListener>();
        this.executor = Executors.newSingleThreadExecutor();

        // verify availability of Google Play Services metadata
        executor.submit(new Runnable() {
            public final void run() {
                hasGmsMetaData = false;
                final PackageManager pm = context.getPackageManager();
                // Without a package manager, hasGmsMetaData stays false and every later fetch
                // returns null.
                if (pm != null) {
                    final String packageName = context.getPackageName();
                    try {
                        ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        if (info != null && info.metaData != null) {
                            // Only the presence of the key matters; its value is not inspected.
                            Object version = info.metaData.get("com.google.android.gms.version");
                            if (version != null) {
                                hasGmsMetaData = true;
                                Logger.debug(TAG, "Found meta data for Google Play Services");
                            } else {
                                Logger.error(TAG, "Could not find meta data for Google Play Services");
                            }
                        } else {
                            Logger.error(TAG, "Invalid ApplicationInfo or MetaData");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(TAG, "Exception while searching for Google Play Services meta data: " + e.getMessage());
                    }
                }
            }
        });

        // The result is null unless the info object was obtained and limit-ad-tracking reads
        // false. Listeners are flushed inside call(), before the future reports done.
        this.adIdFuture = executor.submit(new Callable<String>() {
            public final String call() throws Exception {
                String adId = null;
                Object advertisingIdInfo = fetchAdvertisingIdInfo(context);
                if (advertisingIdInfo != null) {
                    boolean isLimitAdTrackingEnabled = readLimitAdTracking(advertisingIdInfo);
                    Logger.debug(TAG, "isLimitAdTrackingEnabled is " + isLimitAdTrackingEnabled);
                    if (!isLimitAdTrackingEnabled) {
                        adId = getIdFromInfo(advertisingIdInfo);
                        Logger.debug(TAG, "Advertising ID is " + adId);
                    }
                }
                lastRefreshTime = SystemClock.elapsedRealtime();
                flushListeners();
                return adId;
            }
        });
        // Runs after the fetch future is done. It drains a listener that runWhenReady queued after
        // the fetch's own flush but before isDone turned true, which that caller's recheck would
        // miss.
        executor.submit(new Runnable() {
            public final void run() {
                flushListeners();
            }
        });
    }

    /**
     * Not synchronized itself; its callers hold the class lock. The constructor's tasks keep the
     * first caller's context, and contexts passed later are not used here.
     */
    private static AdIdHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new AdIdHelper(context);
        }

        return instance;
    }

    /**
     * Takes effect on the next getAdvertisingId or runWhenReady call; passing null returns callers
     * to the fetched value.
     */
    public static void setAdvertisingIdOverride(String adId) {
        advertisingIdOverride = adId;
    }

    /**
     * Never blocks, because get() runs only after isDone, so before the first fetch ends this
     * returns null. A failed future is logged and also yields null. Each call without an override
     * lets refreshAdvertisingId start or adopt a refresh, so a new ID shows up only on a call made
     * after that refresh finished.
     */
    public static synchronized String getAdvertisingId(final Context context) {
        String adId = null;
        if (advertisingIdOverride != null) {
            adId = advertisingIdOverride;
        } else {
            AdIdHelper instance = AdIdHelper.getInstance(context);
            if (instance.adIdFuture.isDone()) {
                try {
                    adId = instance.adIdFuture.get();
                } catch (final InterruptedException e) {
                    Logger.debug(TAG, "Unexpected error:", e);
                } catch (final ExecutionException e) {
                    Logger.debug(TAG, "Unexpected error:", e);
                } catch (final CancellationException e) {
                    Logger.debug(TAG, "Unexpected error:", e);
                }
            }
            instance.refreshAdvertisingId(context);
        }
        return adId;
    }

    /**
     * If the fetch is already done, the listener runs at once on the caller's thread; otherwise it
     * is queued and later runs on the executor thread. If the finished future throws, the listener
     * is not called. A null listener does nothing, not even start a refresh.
     */
    public static synchronized void runWhenReady(final Context context, OnCompleteListener completeListener) {
        if (advertisingIdOverride != null) {
            if (completeListener != null) {
                String adId = advertisingIdOverride;
                completeListener.onComplete();
            }
        } else {
            AdIdHelper instance = AdIdHelper.getInstance(context);
            if (completeListener != null) {
                if (instance.adIdFuture.isDone()) {
                    try {
                        instance.adIdFuture.get();
                        completeListener.onComplete();
                    } catch (final InterruptedException e) {
                        Logger.debug(TAG, "Unexpected error:", e);
                    } catch (final ExecutionException e) {
                        Logger.debug(TAG, "Unexpected error:", e);
                    } catch (final CancellationException e) {
                        Logger.debug(TAG, "Unexpected error:", e);
                    }
                } else {
                    instance.addListener(completeListener);
                    // Recheck after queueing: if the fetch finished in the meantime, drain here
                    // instead of relying on a flush that may already have run.
                    if (instance.adIdFuture.isDone()) {
                        instance.flushListeners();
                    }
                }
                instance.refreshAdvertisingId(context);
            }
        }
    }

    /**
     * Works as a two-phase state machine. With no pending refresh, it submits a new fetch once 30
     * seconds have passed: a last fetch at 10,000 ms and a call at 35,000 ms give 25,000 < 30,000,
     * so it skips, while a call at 41,000 ms submits. A finished refresh is adopted, and a running
     * one is left alone.
     */
    private synchronized void refreshAdvertisingId(final Context context) {
        if (!adIdFuture.isDone()) {
            Logger.debug(TAG, "Skip updating.  Initializing is not completed yet...");
        } else {
            long currentTime = SystemClock.elapsedRealtime();
            if (refreshFuture == null) {
                if (executor.isShutdown()) {
                    Logger.debug(TAG, "my executor service is shutdown.");
                } else if (currentTime - lastRefreshTime < ADVERTISING_ID_UPDATE_INTERVAL) {
                    Logger.debug(TAG, "Skip updating. " + lastRefreshTime + ":" + currentTime);
                } else {
                    refreshFuture = executor.submit(new Callable<String>() {
                        public final String call() throws Exception {
                            String adId = null;
                            Object advertisingIdInfo = fetchAdvertisingIdInfo(context);
                            if (advertisingIdInfo != null) {
                                boolean isLimitAdTrackingEnabled = readLimitAdTracking(advertisingIdInfo);
                                Logger.debug(TAG, "isLimitAdTrackingEnabled is " + isLimitAdTrackingEnabled);
                                if (!isLimitAdTrackingEnabled) {
                                    adId = getIdFromInfo(advertisingIdInfo);
                                    Logger.debug(TAG, "Advertising ID is " + adId);
                                }
                            }
                            lastRefreshTime = SystemClock.elapsedRealtime();
                            flushListeners();
                            return adId;
                        }
                    });
                }
            } else if (refreshFuture.isDone()) {
                try {
                    String oldAdId = adIdFuture.get();
                    String newAdId = refreshFuture.get();
                    Logger.debug(TAG, "Refreshing Advertising ID: " + oldAdId + " -> " + newAdId);
                } catch (Exception e) {
                    // only the log message is skipped
                }
                // Adopted even when get() threw, in which case later reads log the error and
                // return null until another refresh is adopted.
                adIdFuture = refreshFuture;
                refreshFuture = null;
            }
        }
    }

    /**
     * Calls the static AdvertisingIdClient.getAdvertisingIdInfo(Context) by reflection, so this
     * class compiles without Play Services on the classpath. It returns null when the meta data
     * was missing or a reflective step failed.
     */
    private Object fetchAdvertisingIdInfo(final Context context) {
        Object advertisingIdInfo = null;
        if (hasGmsMetaData) {
            try {
                advertisingIdInfo = Class
                        .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                Logger.info(TAG, "Successfully retrieved Advertising id client info.");
            } catch (final ClassNotFoundException e) {
                Logger.error(TAG, "A required Google Play Services class was not found: ", e);
            } catch (final NoSuchMethodException e) {
                Logger.error(TAG, "A required Google Play Services method was not found: ", e);
            } catch (final InvocationTargetException e) {
                Logger.error(TAG, "Could not invoke a Google Play Services method: ", e);
            } catch (final IllegalAccessException e) {
                Logger.error(TAG, "Illegal access of Google Play Services exception: ", e);
            }
        } else {
            Logger.error(TAG, "Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
        }

        return advertisingIdInfo;
    }

    /**
     * Calls Info.getId by reflection; returns null for a null argument or a reflection failure.
     */
    private static String getIdFromInfo(Object advertisingIdInfo) {
        String adId = null;
        if (advertisingIdInfo != null) {
            try {
                adId = (String) Class
                        .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info")
                        .getMethod("getId").invoke(advertisingIdInfo);
            } catch (final ClassNotFoundException e) {
                Logger.error(TAG, "A required Google Play Services class was not found: ", e);
            } catch (final NoSuchMethodException e) {
                Logger.error(TAG, "A required Google Play Services method was not found: ", e);
            } catch (final InvocationTargetException e) {
                Logger.error(TAG, "Could not invoke a Google Play Services method: ", e);
            } catch (final IllegalAccessException e) {
                Logger.error(TAG, "Illegal access of Google Play Services exception: ", e);
            }
        }
        return adId;
    }

    private static boolean readLimitAdTracking(Object advertisingIdInfo) {
        // Defaults to true, so a reflection failure counts as limited tracking and the caller
        // keeps the ID null.
        boolean isLimitAdTrackingEnabled = true;
        if (advertisingIdInfo != null) {
            try {
                isLimitAdTrackingEnabled = (Boolean) Class
                        .forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info")
                        .getMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo);
            } catch (final ClassNotFoundException e) {
                Logger.error(TAG, "A required Google Play Services class was not found: ", e);
            } catch (final NoSuchMethodException e) {
                Logger.error(TAG, "A required Google Play Services method was not found: ", e);
            } catch (final InvocationTargetException e) {
                Logger.error(TAG, "Could not invoke a Google Play Services method: ", e);
            } catch (final IllegalAccessException e) {
                Logger.error(TAG, "Illegal access of Google Play Services exception: ", e);
            }
        }
        return isLimitAdTrackingEnabled;
    }

    private synchronized void addListener(OnCompleteListener completeListener) {
        Logger.debug(TAG, "addOnCompleteListener:" + completeListener);
        // ConcurrentLinkedQueue rejects null with NullPointerException, so null listeners are
        // dropped here instead.
        if (completeListener != null) {
            listeners.add(completeListener);
        }
    }

    /**
     * Polls until the queue is empty. Each listener is removed before it runs, so it is called at
     * most once even when the executor and a caller flush at the same time. Listeners run on the
     * calling thread.
     */
    private void flushListeners() {
        while (true) {
            OnCompleteListener completeListener = listeners.poll();
            if (completeListener == null) {
                return;
            }
            Logger.debug(TAG, "flushOnCompleteListeners:" + completeListener);
            completeListener.onComplete();
        }
    }

    /**
     * Signals only that a fetch ended; it carries no ID.
     */
    public interface OnCompleteListener {
        void onComplete();
    }
}
