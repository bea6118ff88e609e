package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

//the offline player: same actions as the online one, plays a video file
public class OfflineOverlay extends OnlineOverlay {
    @Override
    VideoPopupOverlay createOverlay() {
        return new VideoPopupOverlay(this, 0);//offline player
    }

    @Override
    void open(Uri data) {
        if (ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
            String name = data.getLastPathSegment();
            try (Cursor cursor = getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
            overlay.setTitle(name);
            overlay.loadMedia(data.toString(), true);
        } else {
            overlay.setTitle(data.getLastPathSegment());
            overlay.loadMedia(data.getPath(), false);
        }
    }
}
