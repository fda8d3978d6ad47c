/*
 * Runs the library end to end under Robolectric against a local push server. It reads the push
 * lines, points the library's connection at the server and starts Befrest, then sends each push
 * and prints the frame the app writes back. It then sends one purchase event, stops the library
 * and prints every broadcast and notification the app received. Each wait on the Host keeps the
 * steps in order, so the next push goes out only after the previous one has produced a broadcast.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import bef.rest.befrest.Befrest;
import bef.rest.befrest.Host;
import bef.rest.befrest.befrest.BefrestContract;
import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.eventTracker.PurchaseEvent;
import bef.rest.befrest.utils.UrlConnection;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

/**
 * The library's start, under Robolectric as the host: an app initialises Befrest, starts it,
 * receives the pushes that the stand-in push server sends (one text frame a line of the file
 * given as -Dpushes), sends a tracked event and stops. It prints what the app and the server got.
 *
 * mvn -q test -Dtest=PushExample -Dpushes=example/pushes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        // Without -Dpushes the file example/pushes.txt is read; each line becomes one push.
        List<String> pushes = Files.readAllLines(Paths.get(System.getProperty("pushes", "example/pushes.txt")));
        Host host = new Host();
        // The try-with-resources closes the server even when a wait or an assertion throws.
        try (PushServer server = new PushServer(7, "shop", "secret", true)) {
            // Host and port are set before start, so the service's first connection already goes
            // to the local server.
            UrlConnection.getInstance().setHost("127.0.0.1");
            UrlConnection.getInstance().setPort(server.getPort());
            Befrest.getInstance().init(host.app, 7, "shop", "secret", "news").start();
            // Waits for a type 3 broadcast (connected, in BefrestContract's list) and an open
            // server side before any push is sent.
            host.waitFor(() -> host.count(3) > 0 && server.isOpen());
            for (String push : pushes) {
                // The broadcast count is taken before pushing, so the wait below ends only on a
                // broadcast that came after this push.
                int seen = host.broadcasts.size();
                server.push(push);
                String frame = server.nextFrame();
                System.out.println("server got: " + frame);
                host.waitFor(() -> host.broadcasts.size() > seen);
            }
            Befrest.getInstance().sendEvent(new PurchaseEvent().putItemName("shoes").putItemPrice(42.0));
            host.deliver();
            System.out.println("server got: " + server.nextFrame());
            Befrest.getInstance().stop();
            host.waitFor(() -> host.service == null);
            host.advance(2000);
            for (Intent broadcast : host.broadcasts)
                System.out.println("app got: " + describe(broadcast));
            NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(manager).getAllNotifications())
                System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.get(Notification.EXTRA_TEXT) + ", buttons: " + notification.actions.length);
        }
    }

    private static String describe(Intent broadcast) {
        // A broadcast without a type extra shows as "type -1".
        StringBuilder text = new StringBuilder("type " + broadcast.getIntExtra(BefrestContract.BROADCAST_TYPE, -1));
        // The extra holds either an array of BefrestMessage or another value; a type 0 broadcast
        // with two messages prints as "type 0 [id1: text1] [id2: text2]".
        Object passed = broadcast.getExtras().get("KEY_MESSAGE_PASSED");
        if (passed instanceof Parcelable[]) {
            for (Parcelable message : (Parcelable[]) passed)
                text.append(" [").append(((BefrestMessage) message).getMsgId()).append(": ")
                        .append(((BefrestMessage) message).getData()).append("]");
        } else if (passed != null) {
            text.append(" ").append(passed);
        }
        return text.toString();
    }
}
