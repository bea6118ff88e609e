// Stand-in for the support library's shrunk notification classes (p.b: the builder, p.h: the media style):
// they hand on to the framework's Notification.Builder and Notification.MediaStyle.
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.a.ad;

/**
 * Passes builder and media-style settings straight to the framework Notification.Builder and
 * Notification.MediaStyle, so, unlike the support library, it has no fallback for platform
 * versions without them.
 */
public class p {
    public static class b {
        final Notification.Builder builder;

        public b(Context context) {
            builder = new Notification.Builder(context);
        }

        public b a(h style) {
            builder.setStyle(style.style);
            return this;
        }

        public b a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public b a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b a(ad.a action) {
            builder.addAction(action.action);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }

    public static class h {
        final Notification.MediaStyle style = new Notification.MediaStyle();

        public h a(int... compactActions) {
            style.setShowActionsInCompactView(compactActions);
            return this;
        }
    }
}
