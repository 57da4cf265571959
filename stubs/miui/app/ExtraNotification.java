// Stand-in for the vendor framework's extra notification fields: the flag that the app's own
// large icon replaces the system's icon, kept in the notification's extras.
package miui.app;

import android.app.Notification;

public final class ExtraNotification {
    public static final String EXTRA_CUSTOMIZED_ICON = "miui.customizedIcon";

    private ExtraNotification() {
    }

    public static void setCustomizedIcon(Notification notification, boolean customized) {
        notification.extras.putBoolean(EXTRA_CUSTOMIZED_ICON, customized);
    }
}
