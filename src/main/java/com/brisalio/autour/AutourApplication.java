package com.brisalio.autour;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.collect.Sets;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Debug;
import com.brisalio.util.FileCache;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;

/**
 * Application singleton that publishes itself through getInstance() in onCreate and tracks the
 * current foreground activity through its own lifecycle callbacks.
 */
public class AutourApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static AutourApplication instance;

    private FileCache fileCache = null;

    /**
     * Held weakly, so registering does not keep a listener alive. Every entry is dropped after one
     * notification pass.
     */
    private static final Set<WeakReference<ForegroundActivityListener>> listeners = Sets.newHashSet();

    private IAutourApp app;

    private Activity foregroundActivity;

    public static AutourApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;

        // determine if we are a debug build or not.
        Debug.isDebugBuild(this);

        // initialize global logging.
        TristanLogger.enableLoggerTargets(this);

        // Register activity lifecycle callbacks.
        registerActivityLifecycleCallbacks(this);

        // Initializes the file cache and drops expired entries.
        fileCache = new FileCache(this);
        fileCache.removeExpired();

        // Create the IAutourApp by reflection.
        try {
            // The concrete app class is looked up by name at runtime. On any failure the error is
            // only logged and app stays null, so getApp() returns null.
            Class<?> autourAppClass = AutourActivityBase.class.getClassLoader().loadClass("com.brisalio.autour.AutourApp");
            app = (IAutourApp) autourAppClass.newInstance();
            app.onInit(this);
        } catch (Exception e) {
            TristanLogger.error(e, "Could not create AutourApp object; you have done something wrong.");
        }

        // Add a device id to TristanLogger, if possible
        TristanLogger.set("TRISTAN_DEVICE_ID", Platform.getDeviceID());

        // Initialize link to data storage on phone
        Datastore.start();

        // Start up the connection manager
        WebConnectionManager.start();

        // Start the loader
        LoaderMediator.create(LoaderMediator.KLoaderStart.BOOTSTRAP);

        // If we have an active snapshot, configure the app
        if (Datastore.get_active_snapshot() != null)
            app.onConfigure(this);

        super.onCreate();
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    public IAutourApp getApp() {
        return app;
    }

    /**
     * Causes a complete rebirth of the system, rather like a soft reboot. DO NOT use this frivolously, as this method kills all threads, including actively syncing
     * ones, so resources will be unpredictable on the subsequent startup.
     */
    public static void triggerRebirth(Context context) {
        // Queues a fresh launch task, then ends the whole process with status 0. Every thread
        // stops without cleanup.
        context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent()));
        Runtime.getRuntime().exit(0);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Debug.print("onActivity create: " + activity.getLocalClassName());
        // Created and started only fill an empty slot. Resumed always overwrites it, so the most
        // recently resumed activity wins.
        if (foregroundActivity == null) {
            foregroundActivity = activity;
        }
        notifyListeners();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Debug.print("onActivity start: " + activity.getLocalClassName());
        TristanLogger.onStartActivity(activity);

        if (foregroundActivity == null) {
            foregroundActivity = activity;
        }
        notifyListeners();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Debug.print("onActivity resume: " + activity.getLocalClassName());
        foregroundActivity = activity;
        notifyListeners();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Debug.print("onActivity pause: " + activity.getLocalClassName());
        // Clears the slot only when it holds this activity. A late pause of an older activity
        // therefore leaves a newer resumed one in place.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Debug.print("onActivity stop: " + activity.getLocalClassName());
        TristanLogger.onStopActivity(activity);

        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Debug.print("onActivity destroy: " + activity.getLocalClassName());
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    private void notifyListeners() {
        // Always runs with a non-null foregroundActivity: every caller sets it or checks it first.
        // Each listener is called at most once.
        for (Iterator<WeakReference<ForegroundActivityListener>> it = listeners.iterator(); it.hasNext();) {
            WeakReference<ForegroundActivityListener> listenerRef = it.next();
            ForegroundActivityListener listener = listenerRef.get();
            if (listener != null) {
                listener.foregroundActivityIsAvailable(foregroundActivity);
            }
            // The entry is removed even when its listener was already collected, so the set
            // empties on every pass.
            it.remove();
        }
    }

    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * A random user interface component might get ready for action very early on in the application's lifecycle. Sometimes it is necessary for said component to be
     * notified of when the foreground activity becomes available. Use this facility to get in on the action.
     *
     * @param listener A listener to know when the activity becomes available.
     */
    public void registerOneTimeForegroundActivityListener(ForegroundActivityListener listener) {
        // With no foreground activity yet, the listener waits for the next created, started or
        // resumed callback.
        listeners.add(new WeakReference<ForegroundActivityListener>(listener));

        // If there is currently an activity, go ahead and notify immediately.
        if (foregroundActivity != null) {
            notifyListeners();
        }
    }

    public interface ForegroundActivityListener {
        public void foregroundActivityIsAvailable(Context activity);
    }
}
