/*
 * A report with an int type and an ordered list of notification ids that may contain duplicates.
 * The type should match one of the constants, 0 for delivered or 2 for opened, but the constructor
 * does not check it.
 */
package bef.rest.befrest.models;

import java.util.ArrayList;
import java.util.List;

public class NotificationReport extends Report {
    private int type;
    private List<String> notificationIds;

    public NotificationReport(int type) {
        this.type = type;
        notificationIds = new ArrayList<>();
    }

    public void addNotificationId(String id) {
        notificationIds.add(id);
    }

    public int getType() {
        return type;
    }

    public List<String> getNotificationIds() {
        return notificationIds;
    }

    public static final int NOTIFICATION_REPORT_DELIVERED_TYPE = 0;
    public static final int NOTIFICATION_REPORT_OPENED_TYPE = 2;

}
