/*
 * Plays a local video file or content item by reusing the online service's start-up and
 * notification actions, and changes only which player is built and how an opened item reaches it.
 */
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
        boolean isUri = ContentResolver.SCHEME_CONTENT.equals(data.getScheme());
        // For a file address the last path segment is the file name, so clip.mp4 for a file in
        // Movies, and it stays the title when the provider gives no row.
        String name = data.getLastPathSegment();
        if (isUri) {//a content URI names its file in its provider
            try (Cursor cursor = getContentResolver().query(data, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        overlay.setTitle(name);
        // A content URI is passed whole and flagged as a URI, and a file is passed as its plain
        // path.
        overlay.loadMedia(isUri ? data.toString() : data.getPath(), isUri);
    }
}
