/*
 * Singleton entry point that the app drives. init stores the application context, topics and
 * client data, and it must come first, because start, stop, refresh and sendEvent all use that
 * context. Every command becomes an Intent to PushService, and an optional KEY_EVENT extra says
 * what to do. start also registers an activity counter, so an app that comes back to the
 * foreground restarts the service once it has been marked started. stop undoes both the
 * registration and the background work.
 */
package bef.rest.befrest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bef.rest.befrest.befrest.BefrestAppDelegate;
import bef.rest.befrest.befrest.BefrestClientData;
import bef.rest.befrest.befrest.BefrestConnectionMode;
import bef.rest.befrest.eventTracker.BaseEventTracker;
import bef.rest.befrest.utils.BefrestLog;
import bef.rest.befrest.utils.Util;

import java.util.Arrays;
import java.util.List;

/**
 * The library's entry: the app initialises it with its client data and topics, then starts and
 * stops the push connection, refreshes it and sends tracked events through it.
 */
public final class Befrest {
    private static final String TAG = "Befrest";
    private static final int BUILD_NUMBER = 1;

    private Context context;
    /**
     * Stays an empty list until init replaces it.
     */
    private List<String> topics = Arrays.asList();
    /**
     * The three volatile flags are set through the public setters, possibly from threads other
     * than the caller of start and stop.
     */
    private volatile boolean serviceRunning;
    private volatile boolean befrestStarted;
    private volatile BefrestConnectionMode connectionMode;
    private AppLifeCycleWatch appLifeCycleWatch;

    private final BefrestAppDelegate appDelegate = new BefrestAppDelegate() {
        @Override
        public void onAppForeground() {
            // Only restarts the service after something has called setBefrestStarted(true); before
            // that, a foreground switch does nothing.
            if (isBefrestStarted())
                startService(null);
        }

        @Override
        public void onAppBackground() {
            BefrestLog.v(TAG, "app went to background");
        }
    };

    private Befrest() {
    }

    public static Befrest getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class builds the instance on first use of getInstance, and class initialisation
     * makes that thread-safe without locks.
     */
    private static class SingletonHolder {
        private static final Befrest instance = new Befrest();
    }

    public Befrest init(Context context, long aid, String chId, String auth, String... topics) {
        // The application context is kept rather than the caller's, and start casts it to
        // Application to register lifecycle callbacks.
        this.context = context.getApplicationContext();
        this.topics = Arrays.asList(topics);
        BefrestClientData.getInstance().setClientData(aid, chId, auth);
        return this;
    }

    public void start() {
        startService(null);
        // The null check keeps repeated start calls from registering the watch twice;
        // unregisterWatchAppLifeCycle resets it so a later start registers again.
        if (appLifeCycleWatch == null) {
            appLifeCycleWatch = new AppLifeCycleWatch(appDelegate);
            ((Application) context).registerActivityLifecycleCallbacks(appLifeCycleWatch);
        }
        BackgroundWorker.enqueueWork(context);
    }

    public void stop() {
        context.stopService(new Intent(context, PushService.class));
        unregisterWatchAppLifeCycle();
        BackgroundWorker.stopWork(context);
    }

    public void refresh() {
        startService("REFRESH");
    }

    public void sendEvent(BaseEventTracker event) {
        // Sends the event object itself as the "DATA" extra, with the EVENT marker.
        context.startService(serviceIntent("EVENT").putExtra("DATA", event));
    }

    public void startService(String event) {
        context.startService(serviceIntent(event));
    }

    /**
     * A null event gives an Intent with no KEY_EVENT extra, which is what a plain start sends.
     */
    private Intent serviceIntent(String event) {
        Intent intent = new Intent(context, PushService.class);
        if (event != null)
            intent.putExtra(Util.KEY_EVENT, event);
        return intent;
    }

    public void unregisterWatchAppLifeCycle() {
        if (appLifeCycleWatch != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(appLifeCycleWatch);
            appLifeCycleWatch = null;
        }
    }

    public boolean isBefrestInitialized() {
        return context != null;
    }

    public Context getContext() {
        return context;
    }

    public List<String> getTopics() {
        return topics;
    }

    public int getBuildNumber() {
        return BUILD_NUMBER;
    }

    public void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }

    public boolean isBefrestStarted() {
        return befrestStarted;
    }

    public void setBefrestStarted(boolean befrestStarted) {
        this.befrestStarted = befrestStarted;
    }

    public void setBefrestConnectionMode(BefrestConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    /**
     * Counts the app's started activities, telling the delegate when the first one starts and the
     * last one stops.
     */
    private static class AppLifeCycleWatch implements Application.ActivityLifecycleCallbacks {
        private final BefrestAppDelegate delegate;
        /**
         * Counts activities between start and stop, so it is 0 when the app has nothing visible.
         */
        private int startedActivities;

        AppLifeCycleWatch(BefrestAppDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment fires on the move from 0 to 1: if A starts (0 to 1, foreground), then
            // B starts (1 to 2), then A stops (2 to 1), then B stops (1 to 0), background fires
            // only at that last stop.
            if (startedActivities++ == 0)
                delegate.onAppForeground();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities == 0)
                delegate.onAppBackground();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
