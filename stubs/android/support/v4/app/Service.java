/*
 * Stand-in, not the support library: no published package holds a class of this name. It is the
 * small base class that KscService extends, with the one member that it calls.
 */
package android.support.v4.app;

import android.app.Notification;

/**
 * A Service that can move itself into the foreground and back, so that the system keeps it
 * running while clients are bound.
 */
public abstract class Service extends android.app.Service {

    private static final int FOREGROUND_ID = 0x4b5343; // any non-zero id

    protected void setForegroundCompat(boolean foreground) {
        if (foreground) {
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                    .build();
            startForeground(FOREGROUND_ID, notification);
        } else {
            stopForeground(true);
        }
    }
}
