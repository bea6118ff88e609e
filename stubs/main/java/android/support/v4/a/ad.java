// Stand-in for the support library's shrunk notification action (ad.a): hands on to Notification.Action.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;

public class ad {
    public static class a {
        public final Notification.Action action;

        public a(int icon, CharSequence title, PendingIntent intent) {
            action = new Notification.Action(icon, title, intent);
        }
    }
}
