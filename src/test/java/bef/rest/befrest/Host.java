package bef.rest.befrest;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import bef.rest.befrest.befrest.BefrestContract;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import pushserver.PushServer;

/**
 * The host's part, as Android would do it: gives the device memory, a network, Play services and
 * trust in the stand-in server's certificate, starts WorkManager as an app's start-up provider
 * does, delivers the service intents the library sends through Robolectric's service controller
 * and pumps the main looper. Broadcasts to the app are kept in order.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets tests stream it while the receiver adds to it.
     */
    public final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    public ServiceController<PushService> service;
    private int startId;

    public Host() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 512 MiB, or 536870912 bytes, free. serviceCommands sets this to zero to see a start
        // refused.
        memoryInfo.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        setNetworkConnected(true);
        // With this package installed, Util.isGMSInstalledAndEnabled returns true. A new
        // ApplicationInfo is enabled by default.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        SSLContext trust = PushServer.clientCertificates().sslContext();
        // HttpsURLConnection keeps a default socket factory of its own, so it is set as well as
        // the process default.
        SSLContext.setDefault(trust);
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
        Configuration configuration = new Configuration.Builder().build();
        // This makes WorkManager.getInstance return this instance, built with the default
        // configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        // The receiver runs on the main looper, which runs only while waitFor or advance pumps it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(BefrestContract.ACTION_BEFREST_BROADCAST));
    }

    public void setNetworkConnected(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networkInfo);
    }

    /**
     * Starts, commands and stops the service as Android would for the intents the library sent.
     */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first started intent creates the service. Later intents reuse it, each with a
            // higher startId.
            if (service == null)
                service = Robolectric.buildService(PushService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop destroys the service and clears the field, so the next start creates a new one.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /**
     * Delivers intents and pumps the main looper until the condition holds; fails after ten
     * seconds.
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This is wall-clock time, not the looper clock, because background threads need real time
        // to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            // Lets the connection thread run between checks.
            Thread.sleep(10);
        }
    }

    /**
     * Moves the clock on, so that delayed work such as pings and retries comes due; first gives
     * the connection thread a moment to schedule what it is handling.
     */
    public void advance(long millis) throws InterruptedException {
        // Gives the connection thread time to post its delayed work before the clock moves past
        // it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public long count(int type) {
        return broadcasts.stream().filter(b -> b.getIntExtra(BefrestContract.BROADCAST_TYPE, -1) == type).count();
    }

    /**
     * Ends the service and its connection, as the system does when the test's app goes away.
     */
    public void close() throws InterruptedException {
        // Stops the life-cycle watch before the service is destroyed.
        Befrest.getInstance().unregisterWatchAppLifeCycle();
        if (service != null)
            service.destroy();
        // Two seconds on the looper clock let delayed work left by the destroy run before the next
        // test.
        advance(2000);
    }
}
