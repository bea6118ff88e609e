/*
 * Tests the offline player end to end under Robolectric. Each test registers fake decoder metadata
 * for a path or URI, starts OfflineOverlay on it and idles the main looper, then checks the video
 * view, window size, seek bar, the notification under id 0 and closing. The helpers for reading
 * notifications and delivering their intents come from OnlineOverlayTest, so both test classes
 * play the system's part in the same way.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static velvivik.VideoFloatingPlayer.VideoPopupPlayer.OnlineOverlayTest.notification;
import static velvivik.VideoFloatingPlayer.VideoPopupPlayer.OnlineOverlayTest.send;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfflineOverlayTest {
    static final String VIDEO = "/sdcard/Movies/clip.mp4";
    Application app = RuntimeEnvironment.getApplication();
    OfflineOverlay service;
    VideoPopupOverlay overlay;

    //the device decoder's part: what it reports of the video
    static void metadata(DataSource source, String width, String height, String duration) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
    }

    /**
     * Metadata must be registered before this call, because the overlay reads it while handling
     * the start command, as the unreadable-file test shows by closing at once.
     */
    void open(Uri data) {
        service = Robolectric.buildService(OfflineOverlay.class,
                new Intent(app, OfflineOverlay.class).setData(data)).create().startCommand(0, 1).get();
        overlay = service.overlay;
        idleMainLooper();
    }

    void openVideo() {
        // The video is 1280x720 and 10000 ms long, so on a 0 to 100 seek bar each second is 10
        // steps.
        metadata(DataSource.toDataSource(VIDEO), "1280", "720", "10000");
        open(Uri.parse("file://" + VIDEO));
    }

    int mediaIcon() {
        // actions[2] is the media control, whose icon shows pause while the video plays and resume
        // while it is paused.
        return notification(0).actions[2].getIcon().getResId();
    }

    @Test
    public void offlinePlayerPlaysVideoSizedToItsAspect() {
        openVideo();
        assertEquals(VIDEO, shadowOf(overlay.videoView).getVideoPath());
        assertTrue(overlay.videoView.isPlaying());
        // The page area takes the toolbar's width and a height from the aspect ratio. For a 1000
        // px toolbar that is 1000 * 720 / 1280 = 562 with integer division.
        int width = overlay.toolbar.getMeasuredWidth();
        assertEquals(width, overlay.webView.getWidth());
        assertEquals(width * 720 / 1280, overlay.webView.getHeight());
        assertEquals(View.VISIBLE, overlay.seekBar.getVisibility());
        // Five simulated seconds of a ten-second video give progress 50, with a tolerance of 1 for
        // timer steps.
        idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(50, overlay.seekBar.getProgress(), 1);

        Notification notification = notification(0);
        assertEquals(app.getString(R.string.notificationHeadOffline), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("clip.mp4", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_player_pause, mediaIcon());
    }

    @Test
    public void contentUriIsPlayedAsUri() {
        Uri uri = Uri.parse("content://media/external/video/media/7");
        // A content URI is keyed by application and URI rather than by path, and 480x640 is taller
        // than it is wide.
        metadata(DataSource.toDataSource(app, uri), "480", "640", "1000");
        open(uri);
        // The full URI string is passed, because the player hands over toString() for content
        // schemes.
        assertEquals(uri.toString(), shadowOf(overlay.videoView).getVideoPath());
        assertTrue(overlay.webView.getHeight() > overlay.webView.getWidth());//portrait stays portrait
    }

    @Test
    public void unreadableFileShowsCantPlayAndCloses() {
        // An exception in place of metadata means the decoder cannot read the file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(VIDEO), new IllegalArgumentException());
        open(Uri.parse("file://" + VIDEO));
        assertEquals(app.getString(R.string.cantPlay), ShadowToast.getTextOfLatestToast());
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        // The player stopped its own service.
        assertEquals(OfflineOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        //a sound file: it has a duration but no video size
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/sdcard/Music/song.mp3"), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        open(Uri.parse("file:///sdcard/Music/song.mp3"));
        // A second toast is shown, since the first refused open already made one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        assertEquals(OfflineOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mediaControlTapAndSeekBarControlPlayback() {
        openVideo();
        // Sends the media action's saved intent back through onStartCommand, which pauses
        // playback.
        send(service, notification(0).actions[2].actionIntent);
        assertFalse(overlay.videoView.isPlaying());
        assertEquals(R.drawable.ic_player_resume, mediaIcon());
        int progress = overlay.seekBar.getProgress();
        // While paused, the seek bar does not move during two simulated seconds.
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(progress, overlay.seekBar.getProgress());

        OnlineOverlayTest.touch(overlay.videoView, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(overlay.videoView.isPlaying());
        assertEquals(R.drawable.ic_player_pause, mediaIcon());

        SeekBar.OnSeekBarChangeListener seek = shadowOf(overlay.seekBar).getOnSeekBarChangeListener();
        // fromUser is true, as in a real drag. After the stop, 75 of 100 maps to 75 * 10000 / 100
        // = 7500 ms.
        seek.onProgressChanged(overlay.seekBar, 75, true);
        seek.onStopTrackingTouch(overlay.seekBar);
        assertEquals(7500, overlay.videoView.getCurrentPosition());
        // One more second of playback adds 10 steps: 75 + 10 = 85.
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(85, overlay.seekBar.getProgress(), 1);
    }

    @Test
    public void videoEndClosesPlayerOnlyWithAutoClose() {
        openVideo();
        // commit writes synchronously, so the completion handler sees the flag.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("autoClose", false).commit();
        // Fires completion through the listener the overlay registered, and null is accepted as
        // the player argument here.
        shadowOf(overlay.videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(overlay.rootLayout.isAttachedToWindow());

        app.getSharedPreferences("preferences", 0).edit().putBoolean("autoClose", true).commit();
        shadowOf(overlay.videoView).getOnCompletionListener().onCompletion(null);
        idleMainLooper();
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        // Closing cancels the notification under id 0.
        assertNull(notification(0));
        assertEquals(OfflineOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationCloseActionClosesPlayer() {
        openVideo();
        // actions[0] is Close, which reaches case 0 in onStartCommand.
        send(service, notification(0).actions[0].actionIntent);
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        // Closing announces itself with this broadcast action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "BGvideo offline player closed".equals(i.getAction())));
    }
}
