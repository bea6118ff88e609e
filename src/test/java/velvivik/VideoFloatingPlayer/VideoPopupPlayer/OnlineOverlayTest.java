/*
 * Tests the online player under Robolectric by playing every outside part by hand: page events
 * through the WebView's registered clients, the system's delivery of notification intents,
 * touches, key events and broadcasts. Each test starts the service on an address, idles the main
 * looper so posted work and layout run, and raises the page start itself. It then checks the
 * overlay's window parameters, views, icons and colours, the notification under id 1 and the
 * broadcasts sent. The static helpers are shared with OfflineOverlayTest.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnlineOverlayTest {
    /**
     * PAGE is an ordinary page. TUBE is treated differently by the background check: it may not
     * play in the background, gets a square minimum size and is pulled back onto the screen.
     */
    static final String PAGE = "https://example.org/video", TUBE = "https://m.youtube.com/watch?v=1";
    Application app = RuntimeEnvironment.getApplication();
    OnlineOverlay service;
    VideoPopupOverlay overlay;
    WebView webView;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);//BackgroundCheckTask answers at once
    }

    /**
     * The start command only calls loadUrl. The page start that drives the background and
     * favourite checks happens only through pageStarted, because no renderer runs here.
     */
    void open(String url) {
        service = Robolectric.buildService(OnlineOverlay.class,
                new Intent(app, OnlineOverlay.class).setData(Uri.parse(url))).create().startCommand(0, 1).get();
        overlay = service.overlay;
        webView = overlay.webView;
        idleMainLooper();
        pageStarted(url);
    }

    //the renderer's part
    void pageStarted(String url) {
        // Calls the WebViewClient the overlay registered, as a renderer would on navigation, and
        // idling then runs whatever the client posted.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        idleMainLooper();
    }

    /**
     * Times are left at 0, and the coordinates are in the view's own space because the event is
     * dispatched straight to the view.
     */
    static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idleMainLooper();
    }

    /**
     * A drag from (100, 100) is one down, one move and one up, so the overlay sees the whole
     * distance in a single step.
     */
    static void drag(View view, int dx, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /**
     * Notification ids are player types: 1 for online, 0 for offline.
     */
    static Notification notification(int id) {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    //the system's part: a notification's intent reaches the service
    static void send(OnlineOverlay service, PendingIntent pendingIntent) {
        // getSavedIntent is the intent the PendingIntent was built with, and startId 2 follows the
        // 1 used when the service was built.
        service.onStartCommand(shadowOf(pendingIntent).getSavedIntent(), 0, 2);
        idleMainLooper();
    }

    /**
     * Returns the actions of every intent broadcast through the application so far, in the order
     * sent.
     */
    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * A button icon is either a bitmap decoded from a resource or a drawable made from one, and
     * both record the resource id they came from.
     */
    static int icon(ImageButton button) {
        if (button.getDrawable() instanceof BitmapDrawable) {
            return shadowOf(((BitmapDrawable) button.getDrawable()).getBitmap()).getCreatedFromResId();
        }
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) overlay.rootLayout.getLayoutParams();
    }

    int toolbarColour() {
        return ((ColorDrawable) overlay.toolbar.getBackground()).getColor();
    }

    boolean keptOnScreen() {
        // Treats x as an offset from the screen centre, so the page fits when twice |x| plus its
        // width is at most the screen width. A 1080 px screen and a 600 px page allow |x| up to
        // 240.
        return Math.abs(overlay.windowParams.x) * 2 + webView.getWidth() <= overlay.screenWidth;
    }

    void broadcast(String action) {
        // Sent through the application so the overlay's registered receivers get it, then idled so
        // they run.
        app.sendBroadcast(new Intent(action));
        idleMainLooper();
    }

    @Test
    public void onlinePlayerLoadsPageAndShowsNotification() {
        open(PAGE);
        assertTrue(overlay.rootLayout.isAttachedToWindow());
        // TYPE_PHONE draws over other apps, and the window starts at the origin, sized by its
        // content.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window().type);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().height);
        assertEquals(0, window().x);
        assertEquals(0, window().y);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        Notification notification = notification(1);
        assertEquals(app.getString(R.string.notificationHeadOnline), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PAGE, notification.extras.getString(Notification.EXTRA_TEXT));
        // Other code relies on this action order by index: 0 is Close, 1 is Recenter and 2 is
        // Media control.
        assertEquals("Close", notification.actions[0].title);
        assertEquals("Recenter", notification.actions[1].title);
        assertEquals("Media control", notification.actions[2].title);

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Below 100 the bar shows the percentage, and at 100 it is removed from layout with GONE.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, overlay.progressBar.getVisibility());
        assertEquals(40, overlay.progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, overlay.progressBar.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertTrue(broadcasts().contains("BGvideo online url loaded"));
        assertTrue(broadcasts().contains("refreshNavigation"));
    }

    @Test
    public void backgroundCheckSetsMinimumSizeAndKeepsYouTubeOnScreen() {
        open(PAGE);
        int toolbarWidth = overlay.toolbar.getWidth();
        assertTrue(overlay.backgroundAllowed);
        // For an ordinary page the minimum comes from the toolbar: a 900 px toolbar gives minWidth
        // 600 and minHeight 400.
        assertEquals(toolbarWidth * 2 / 3, overlay.minWidth);
        assertEquals(overlay.minWidth * 2 / 3, overlay.minHeight);

        // Pushes the window far right so the next check has something to pull back.
        overlay.windowParams.x = 5000;
        pageStarted(TUBE);
        assertFalse(overlay.backgroundAllowed);
        // For TUBE the minimum is square: a 900 px toolbar gives 720 by 720.
        assertEquals(toolbarWidth * 4 / 5, overlay.minWidth);
        assertEquals(overlay.minWidth, overlay.minHeight);
        assertTrue(keptOnScreen());
    }

    @Test
    public void favouriteStarShowsWhetherAddressIsListed() throws Exception {
        // This is the path FavouritesManager reads. Its folder may not exist yet on the fake
        // storage.
        File favourites = new File(Environment.getExternalStorageDirectory(), ".BGvideo/favourites");
        favourites.getParentFile().mkdirs();
        Files.write(favourites.toPath(), List.of("https://example.org/", PAGE));
        open(PAGE);
        assertEquals(R.drawable.ic_favourite_filled, icon(overlay.favouriteButton));
        // The site root is listed but this sub-page is not, so matching is by whole line and not
        // by prefix.
        pageStarted("https://example.org/other");
        assertEquals(R.drawable.ic_favourite_outline, icon(overlay.favouriteButton));
    }

    @Test
    public void favouritesWithoutFileOrAddressAreEmpty() {
        // With no favourites file the read fails and gives false, and a null address gives false
        // without any read.
        assertFalse(new FavouritesManager().isFavourite(PAGE));
        assertFalse(new FavouritesManager().isFavourite(null));
    }

    @Test
    public void draggingKeepsWindowOnScreenUnlessPageMayPlayInBackground() {
        open(TUBE);
        // TUBE may not play in the background, so a drag past the right edge stops with the window
        // touching it: 2x + width equals the screen width.
        drag(overlay.toolbar, 1000, 0);
        assertEquals(overlay.screenWidth, overlay.windowParams.x * 2 + webView.getWidth());

        pageStarted(PAGE);
        // A page that may play in the background can be dragged partly off the screen.
        drag(overlay.toolbar, 1000, 0);
        assertFalse(keptOnScreen());

        // alwaysInScreen keeps even such a page on the screen.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("alwaysInScreen", true).commit();
        overlay.resizeButton.performClick();//shows the move handle
        drag(overlay.moveButton, 0, -1000);
        assertTrue(keptOnScreen());
        // Vertically the controls count too. After a drag past the top, y = -(screenHeight -
        // height - controls) / 2, within 1 for integer rounding.
        assertEquals(overlay.screenHeight, -overlay.windowParams.y * 2 + webView.getHeight() + overlay.controlsLayout.getHeight(), 1);
    }

    @Test
    public void resizeButtonShowsHandlesAndCornerResizesNotBelowMinimum() {
        open(PAGE);
        // The button toggles the handles' alpha between 1 and 0. Once shown, they become INVISIBLE
        // after five idle seconds.
        overlay.resizeButton.performClick();
        assertEquals(1, overlay.bottomRightButton.getAlpha(), 0);
        overlay.resizeButton.performClick();
        assertEquals(0, overlay.bottomRightButton.getAlpha(), 0);
        overlay.resizeButton.performClick();
        idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, overlay.bottomRightButton.getVisibility());

        overlay.resizeButton.performClick();
        int width = webView.getWidth(), height = webView.getHeight();
        // The bottom-right handle grows the page by the drag: 40 wider and 30 higher.
        drag(overlay.bottomRightButton, 40, 30);
        assertEquals(width + 40, webView.getWidth());
        assertEquals(height + 30, webView.getHeight());
        // A 1000 px shrink would go below the minimum, and the size is left exactly as it was
        // rather than set to the minimum.
        drag(overlay.topLeftButton, 1000, 1000);
        assertEquals(width + 40, webView.getWidth());
        assertEquals(height + 30, webView.getHeight());
    }

    @Test
    public void windowWithControlsHiddenMovesAndTapBringsControlsBack() {
        open(PAGE);
        // Hiding the controls hides the toolbar and adds a separate touch overlay window.
        overlay.hideControlsButton.performClick();
        idleMainLooper();
        assertEquals(View.INVISIBLE, overlay.toolbar.getVisibility());
        assertTrue(overlay.touchOverlay.isAttachedToWindow());

        // A drag on the touch overlay moves the player's x and the touch overlay's y together, by
        // (30, 20), and the controls stay hidden.
        drag(overlay.touchOverlay, 30, 20);
        assertEquals(30, overlay.windowParams.x);
        assertEquals(20, overlay.touchOverlayParams.y);
        assertEquals(View.INVISIBLE, overlay.toolbar.getVisibility());

        // A down and up without movement is a tap, which shows the controls and removes the touch
        // overlay.
        touch(overlay.touchOverlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay.touchOverlay, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, overlay.toolbar.getVisibility());
        assertFalse(overlay.touchOverlay.isAttachedToWindow());
    }

    @Test
    public void fullscreenButtonAndBackKey() {
        open(PAGE);
        // Fullscreen removes the toolbar, stretches the window and switches the icon to restore.
        overlay.fullscreenButton.performClick();
        assertEquals(View.GONE, overlay.toolbar.getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, window().width);
        assertEquals(R.drawable.ic_restore, icon(overlay.fullscreenButton));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        overlay.rootLayout.dispatchKeyEvent(back);
        assertEquals(View.VISIBLE, overlay.toolbar.getVisibility());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
        assertEquals(R.drawable.ic_fullscreen, icon(overlay.fullscreenButton));

        // The second back hides the controls.
        overlay.rootLayout.dispatchKeyEvent(back);
        assertFalse(overlay.controlsVisible);

        shadowOf(webView).setCanGoBack(true);
        // With the controls already hidden and page history present, back goes back one page.
        overlay.rootLayout.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void hideToBackgroundAndBringBackFromNotification() {
        open(PAGE);
        // The window is moved off centre so the two ways of bringing it back can be told apart.
        overlay.windowParams.x = 40;
        overlay.backgroundButton.performClick();
        // Hidden to the background, the window shrinks to 0x0 in the bottom-right corner.
        assertEquals(0, window().width);
        assertEquals(0, window().height);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, window().gravity);

        send(service, notification(1).contentIntent);//tap: recenter
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
        assertEquals(0, window().x);

        overlay.windowParams.x = 40;
        overlay.backgroundButton.performClick();
        send(service, notification(1).actions[1].actionIntent);//Recenter: as it was
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
        assertEquals(40, window().x);

        pageStarted(TUBE);
        // Once the page may not play in the background, hiding is refused with a toast and the
        // size stays as it was.
        overlay.backgroundButton.performClick();
        assertEquals(app.getString(R.string.hidingNotAllowed), ShadowToast.getTextOfLatestToast());
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
    }

    @Test
    public void closeButtonRemovesWindowAndStopsService() {
        open(PAGE);
        // Closing unregisters the screen receiver, cancels the notification, broadcasts the close
        // and stops the service.
        overlay.closeButton.performClick();
        idleMainLooper();
        assertFalse(overlay.rootLayout.isAttachedToWindow());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertNull(notification(1));
        assertTrue(broadcasts().contains("BGvideo online player closed"));
        assertEquals(OnlineOverlay.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mediaControlPausesAndResumesPage() {
        open(PAGE);
        send(service, notification(1).actions[2].actionIntent);
        // The shadow records only whether each call ever happened, not their order or how many
        // times.
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void touchOutsideDimsAndAutoHidesControls() {
        open(PAGE);
        // A touch outside dims the toolbar to grey, and a touch near the top-right corner of the
        // controls restores the primary colour.
        touch(overlay.rootLayout, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(android.graphics.Color.GRAY, toolbarColour());
        touch(overlay.controlsLayout, MotionEvent.ACTION_DOWN, overlay.controlsLayout.getWidth() - 1, 1);
        assertEquals(app.getColor(R.color.colorPrimary), toolbarColour());

        touch(overlay.rootLayout, MotionEvent.ACTION_OUTSIDE, 0, 0);
        // With autoHideControls unset, two idle seconds after an outside touch hide the toolbar
        // and add the touch overlay.
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, overlay.toolbar.getVisibility());
        assertTrue(overlay.touchOverlay.isAttachedToWindow());

        // With autoHideControls off, the dimmed toolbar stays visible and no touch overlay is
        // added.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("autoHideControls", false).commit();
        overlay.resetPosition();
        touch(overlay.rootLayout, MotionEvent.ACTION_OUTSIDE, 0, 0);
        idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.toolbar.getVisibility());
        assertEquals(android.graphics.Color.GRAY, toolbarColour());
        assertFalse(overlay.touchOverlay.isAttachedToWindow());
    }

    @Test
    public void systemAndAppBroadcasts() {
        open(TUBE);
        // Screen off pauses the page. Screen on resumes it and, in fullscreen, sets again the
        // fullscreen flag that the system cleared.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        overlay.fullscreenButton.performClick();
        overlay.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);//the system leaves immersive mode
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, overlay.rootLayout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Leaves fullscreen and pushes the window far right so the next broadcast can bring it
        // back.
        overlay.exitFullscreen();
        overlay.windowParams.x = 5000;
        broadcast("BGvideo bring in screen");
        assertTrue(keptOnScreen());
        broadcast("BGvideo hide controls");
        // After this broadcast the toolbar has the primary colour, not the dimmed grey.
        assertEquals(app.getColor(R.color.colorPrimary), toolbarColour());

        pageStarted(PAGE);//may play in the background: the home key may hide it
        // Out of fullscreen the home key leaves the window as it is, and in fullscreen it hides it
        // to width 0.
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, window().width);
        overlay.fullscreenButton.performClick();
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(0, window().width);

        overlay.resume();
        // After resume, with homeButtonHide set, the home key hides the window again.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("homeButtonHide", true).commit();
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        assertEquals(0, window().width);
    }

    @Test
    public void otherSchemesGoToAnotherAppAndErrorsShowInPage() {
        open(PAGE);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // https links stay in the page and return false. Other schemes are handed to another app
        // with ACTION_VIEW and return true.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:someone@example.org", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);//started from a service

        shadowOf(app).checkActivities(true);//no app takes the link
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        // When no app takes the link, the page shows the failedToProcess text followed by details.
        assertTrue(shadowOf(webView).getLastLoadData().data.startsWith(app.getString(R.string.failedToProcess)));

        // A load error replaces the page with the error description and the failing address,
        // joined by a space.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://bad.example/");
        assertEquals("net::ERR_NAME_NOT_RESOLVED https://bad.example/", shadowOf(webView).getLastLoadData().data);
    }
}
