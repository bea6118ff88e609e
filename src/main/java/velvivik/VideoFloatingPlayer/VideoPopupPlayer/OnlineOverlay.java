/*
 * Runs the floating player as a started service that never binds. onCreate builds the overlay once
 * through createOverlay, which subclasses override, and every later start command either carries a
 * notification action id or an address to open. Because open uses the overlay, it relies on
 * onCreate having run first.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class OnlineOverlay extends Service {
    VideoPopupOverlay overlay;

    VideoPopupOverlay createOverlay() {
        return new VideoPopupOverlay(this, 1);//online player
    }

    //web address to load into the player
    void open(Uri data) {
        overlay.webView.loadUrl(data.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = createOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            //actions sent by the notification
            switch (intent.getIntExtra(getString(R.string.action), -1)) {
                case 0:
                    overlay.close();
                    break;
                case 2:
                    overlay.resetPosition();
                    break;
                case 3:
                    overlay.resume();
                    break;
                case 5:
                    overlay.togglePlayback();
                    break;
                default:
                    if (intent.getData() != null) {
                        open(intent.getData());
                    }
                    break;
            }
        }
        // After being killed the service is not restarted, so a lost player stays closed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
