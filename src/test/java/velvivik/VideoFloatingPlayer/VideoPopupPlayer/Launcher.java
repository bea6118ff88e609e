/*
 * Drives one player by hand under Robolectric and prints what it shows, without asserting
 * anything. The video property picks the mode: without it, OnlineOverlay opens the url property;
 * with it, OfflineOverlay plays that file. The test fakes what a device would supply, meaning page
 * events or decoder metadata, and registers metadata before the service starts because the overlay
 * reads it while opening. It then prints the window, background, favourite and notification state
 * and draws the overlay into a PNG.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

/**
 * Starts a player the way the program does, playing the host's part under Robolectric:
 * mvn test -Dtest=Launcher -Durl=https://example.org/
 * mvn test -Dtest=Launcher -Dvideo=/sdcard/Movies/clip.mp4 -Dwidth=1280 -Dheight=720 -Dduration=60000
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // AsyncTask work runs on the calling thread, so background checks have answered before the
        // reads below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        String url = System.getProperty("url"), video = System.getProperty("video");
        OnlineOverlay service;
        // Without -Dvideo the online player is used, so -Durl must be given.
        if (video == null) {
            Intent intent = new Intent(context, OnlineOverlay.class).setData(Uri.parse(url));
            // create runs onCreate, which builds the overlay. startCommand(0, 1) then delivers an
            // intent with no action extra, which reaches the default branch and opens the data.
            service = Robolectric.buildService(OnlineOverlay.class, intent).create().startCommand(0, 1).get();
            //the renderer's part: the page starts and loads
            WebView webView = service.overlay.webView;
            // Page start comes first because the overlay's page checks run there. Progress 100
            // then removes the loading bar.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        } else {
            //the device decoder's part: the video's metadata
            DataSource source = DataSource.toDataSource(video);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, System.getProperty("width"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, System.getProperty("height"));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, System.getProperty("duration"));
            Intent intent = new Intent(context, OfflineOverlay.class).setData(Uri.fromFile(new java.io.File(video)));
            service = Robolectric.buildService(OfflineOverlay.class, intent).create().startCommand(0, 1).get();
        }
        // Runs the layout and other work posted during start, so the sizes and window state
        // printed below are settled.
        ShadowLooper.idleMainLooper();

        VideoPopupOverlay overlay = service.overlay;
        View root = overlay.rootLayout;
        System.out.println("window added: " + root.isAttachedToWindow());
        // x and y are the overlay's own window parameters, while the size is the root's after
        // layout.
        System.out.println("position: " + overlay.windowParams.x + "," + overlay.windowParams.y
                + " size: " + root.getWidth() + "x" + root.getHeight());
        System.out.println("may play in the background: " + overlay.backgroundAllowed);
        if (video == null) {
            // Native graphics mode gives real pixels, so sameAs compares the shown star with the
            // decoded filled star, and any other image is reported as the outline.
            Bitmap star = ((BitmapDrawable) overlay.favouriteButton.getDrawable()).getBitmap();
            boolean filled = star.sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
            System.out.println("favourite icon: " + (filled ? "ic_favourite_filled" : "ic_favourite_outline"));
        }
        // The notification id is the player type: the tests find the online notification under 1
        // and the offline one under 0.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(overlay.playerType);
        // The notification is null when nothing is posted under that id, as after the player has
        // closed.
        if (notification != null) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) {
                System.out.println("  action: " + action.title);
            }
        }
        // createBitmap fails on a zero size, so a root that layout left at 0x0 still gives a
        // one-pixel image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root when this is run
        // through mvn test.
        try (FileOutputStream out = new FileOutputStream("target/overlay.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/overlay.png");
    }
}
