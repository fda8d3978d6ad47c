/*
 * Turns a NotificationObject set by the app into a BefrestMessage flagged as a notification, whose
 * data is the object's Gson JSON, and runs it once through a new NotificationHandler.
 * setBefrestNotification has to be called before prepareToShowNotification, which reads the field.
 */
package bef.rest.befrest.utils;

import android.content.Context;

import bef.rest.befrest.befrest.BefrestMessage;
import bef.rest.befrest.dto.notificationObject.NotificationObject;
import bef.rest.befrest.pipeLine.BefrestPipeLineMessage;
import bef.rest.befrest.pipeLine.befrestPipeWorker.NotificationHandler;

import com.google.gson.Gson;

/**
 * Shows a notification that the app hands in, through the same NotificationHandler that shows
 * notification pushes.
 */
public class BefrestNotificationHandler {
    private final Context context;
    private NotificationObject notification;

    public BefrestNotificationHandler(Context context) {
        this.context = context;
    }

    public void setBefrestNotification(NotificationObject notification) {
        this.notification = notification;
    }

    public void prepareToShowNotification() {
        Gson gson = new Gson();
        BefrestMessage message = new BefrestMessage();
        message.setData(gson.toJson(notification));
        message.setNotification(true);
        NotificationHandler notificationHandler = new NotificationHandler(context, null, null);
        // The handler is given the same Gson instance that produced the message data.
        notificationHandler.setGson(gson);
        notificationHandler.execute(new BefrestPipeLineMessage(message));
    }
}
