/*
 * Runs a floating, draggable and resizable player window drawn over other apps. It shows either a
 * VideoView playing a local file (playerType 0) or a WebView browsing sites (playerType 1). The
 * constructor builds the root window, wires the touch listeners and registers five broadcast
 * receivers, then runs the offline or online setup. Controls move between three states: shown
 * (showControls), dimmed (hideControls, which can start a fade timer) and hidden, where a
 * transparent second window, touchOverlay, takes the touches. windowParams holds the position and
 * flags that every drag, resize and clamp edits and re-applies through updateViewLayout.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.a.ad;
import android.support.v7.app.p;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Serves as the click listener for the toolbar buttons and as the OverlayListener that
 * BackgroundCheckTask reports its results to.
 */
public class VideoPopupOverlay implements View.OnClickListener, OverlayListener {
    /**
     * Runs the site check off the UI thread. doInBackground forwards to runCheck, and
     * onPostExecute forwards to deliverResult, which passes the two-element result to
     * onCheckFinished back on the UI thread.
     */
    public class BackgroundCheckTask extends AsyncTask<Object, Void, Object[]> {
        OverlayListener listener;
        public BackgroundCheckTask() {
            super();
            // The listener is always the enclosing overlay, so every result lands in its
            // onCheckFinished.
            listener = VideoPopupOverlay.this;
        }

        /**
         * The base onPostExecute runs first, then the listener gets the same array that runCheck
         * returned.
         */
        protected void deliverResult(Object[] executionResult) {
            super.onPostExecute(executionResult);
            listener.onCheckFinished(executionResult);
        }

        /**
         * params[0] is a check id and the rest are its arguments. result[0] echoes the id so
         * onCheckFinished can tell which check finished, and result[1] holds the answer. Only id 1
         * is handled: it loads a class from a jar in the app's files directory, builds it with the
         * URL and calls isValidBackgroundSite. Any failure (missing jar, missing class or method,
         * an exception inside the call) stores false, so the site is treated as not allowed in
         * background.
         */
        protected Object[] runCheck(Object... params) {
            //load BGvideoLib.jar which is needed to check whether the url can be played in background
            String libraryPath = context.getFilesDir().getAbsolutePath() + "/.BGvideo/BGvideoLib.jar";
            // The private "dex" directory is the DexClassLoader's output directory. The parent
            // loader is the context's own class loader, so classes the jar refers to can be found
            // in the app.
            File tmpDir = context.getDir("dex", 0);
            Object[] checkResult = new Object[2];
            DexClassLoader loader = new DexClassLoader(libraryPath, tmpDir.getAbsolutePath(), null, context.getClass().getClassLoader());

            // The cast unboxes the Integer passed by execute(1, url). The switch then picks the
            // check; an unknown id leaves both result slots null.
            int checkID = (int) params[0];
            switch(checkID) {
                case 1://checkBackground
                    checkResult[0] = 1;
                    try {
                        Class<?> clsCheckBackgroundable = loader.loadClass("velvivik.VideoFloatingPlayer.VideoPopupPlayerlib.CheckBackgroundable");
                        Constructor<?> ctor = clsCheckBackgroundable.getDeclaredConstructor(String.class);
                        Object bgCheckObject = ctor.newInstance(params[1]);
                        Method checkMethod = clsCheckBackgroundable.getMethod("isValidBackgroundSite");
                        checkResult[1] = checkMethod.invoke(bgCheckObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        checkResult[1] = false;
                    }
                    break;
            }
            return checkResult;
        }

        @Override
        protected Object[] doInBackground(Object[] params) {
            return runCheck(params);
        }

        @Override
        protected void onPostExecute(Object[] object) {
            deliverResult(object);
        }
    }

    /**
     * The window is added to the WindowManager before the receivers are registered and before the
     * player-specific setup runs, so that setup works on views that are already attached. Every
     * field used by the listeners is set inside this block before any listener can fire, except
     * touchOverlayParams, which is only created when touchOverlay is added.
     */
    VideoPopupOverlay(Context ap_context, int ai_playerType) {
        //initialized variables
        {
            preferences = ap_context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            context = ap_context;
            playerType = ai_playerType;//store player type to know how player will be launched

            // The same window type is reused for touchOverlay and for the fullscreen and hidden
            // layouts, so all of them stay in the same window layer.
            windowType = WindowManager.LayoutParams.TYPE_PHONE;

            // WRAP_CONTENT lets the window take the size of rootLayout, which the resize handles
            // change through its layout params. FLAG_NOT_TOUCH_MODAL passes touches outside the
            // window to whatever is behind it. FLAG_WATCH_OUTSIDE_TOUCH still reports those
            // touches to rootLayout as ACTION_OUTSIDE.
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT
                    , WindowManager.LayoutParams.WRAP_CONTENT
                    , windowType
                    , WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    , PixelFormat.RGBA_8888);

            // With no gravity, x and y are offsets from the screen centre. That is why
            // clampPosition limits them to plus or minus half the free space, and why
            // resetPosition recentres the window with 0,0.
            windowParams.gravity = Gravity.NO_GRAVITY;
            windowParams.windowAnimations = android.R.style.Animation_Toast;

            // windowX and windowY record where the window was when the current gesture began; the
            // drag handlers measure movement against them.
            windowX = windowParams.x;
            windowY = windowParams.y;

            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because it is added into rootLayout below rather than
            // into a window directly.
            overlayView = inflater.inflate(R.layout.player_overlay_layout, null);

            toolbar = overlayView.findViewById(R.id.toolbar);
            // A plain view that only becomes a window when the controls hide. ControlsHideTimer
            // and hideControlsNow add it over the video, and restoreControls, hideWindow and close
            // remove it.
            touchOverlay = new View(context);

            // Drag handler used while the controls are hidden and rootLayout is untouchable. It
            // moves the touchOverlay window and the player window together. A touch released
            // without movement counts as a tap, which removes the overlay and brings the controls
            // back.
            touchOverlay.setOnTouchListener(new View.OnTouchListener() {
                int deltaY;
                int deltaX;
                boolean moved = false;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        windowX = windowParams.x;
                        windowY = windowParams.y;

                        // The offset between the window origin and the finger stops the window
                        // from jumping to the finger. For example, window x 100 with the finger at
                        // raw x 400 gives an offset of -300; when the finger moves to 450 the
                        // window goes to 150.
                        dragOffsetX = windowX - (int) event.getRawX();
                        dragOffsetY = windowY - (int) event.getRawY();
                        moved = false;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // touchOverlayParams was created when touchOverlay was added as a window,
                        // which has to happen before this listener can receive any touch.
                        windowParams.x = touchOverlayParams.x = (int) event.getRawX() + dragOffsetX;
                        windowParams.y = touchOverlayParams.y = (int) event.getRawY() + dragOffsetY;

                        // Clamping applies when background play is not allowed for the current
                        // content, or when the alwaysInScreen preference (default false) asks for
                        // it.
                        if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                            //keep the window inside the screen
                            int[] bounds = clampPosition(windowParams.x, windowParams.y);
                            windowParams.x = touchOverlayParams.x = bounds[0];
                            windowParams.y = touchOverlayParams.y = bounds[1];
                        }

                        // The delta is measured against the position at ACTION_DOWN, so it is the
                        // total drag distance. More than 1 pixel on either axis marks the gesture
                        // as a drag rather than a tap, and the flag then stays set until the next
                        // ACTION_DOWN.
                        deltaX = windowX - windowParams.x;
                        deltaY = windowY - windowParams.y;
                        if (!moved && (
                                Math.abs(deltaX) > 1 || Math.abs(deltaY) > 1
                        )
                        ) {
                            moved = true;
                        }

                        // Both windows are updated on every move so the transparent overlay stays
                        // exactly over the video.
                        windowManager.updateViewLayout(touchOverlay, touchOverlayParams);
                        windowManager.updateViewLayout(rootLayout, windowParams);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A tap removes the overlay window. showControls then makes rootLayout
                        // touchable again by resetting windowParams.flags.
                        if (!moved) {//if not moved, remove touch overlay
                            windowManager.removeView(touchOverlay);
                            showControls();
                        } else {
                            // After a real drag, the window only snaps back inside the screen when
                            // clamping applies; otherwise it is left wherever it was dropped, even
                            // partly off-screen.
                            if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                                //keep the window inside the screen
                                snapToEdge();
                            }
                        }
                    }
                    return false;
                }
            });
            webView = overlayView.findViewById(R.id.webViewActual);
            webViewParams = (LinearLayout.LayoutParams) webView.getLayoutParams();

            {//create rootlayout
                // Overriding dispatchKeyEvent lets Back act on the player, but only while the
                // window is focusable, which is when showControls has left FLAG_NOT_FOCUSABLE off.
                // Offline: leave fullscreen if the toolbar is GONE, otherwise dim the controls.
                // Online: go back in WebView history first, and only when there is no history use
                // the same fullscreen-or-dim choice.
                rootLayout = new RelativeLayout(context) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (playerType == 0) {//offline player
                                if (toolbar.getVisibility() == View.GONE) {
                                    exitFullscreen();
                                } else {
                                    hideControls();
                                }
                            } else if (playerType == 1) {//online player
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                } else {
                                    if (toolbar.getVisibility() == View.GONE) {
                                        exitFullscreen();
                                    } else {
                                        hideControls();
                                    }
                                }
                            }
                        }
                        return false; //returning true means you handled it and no one else needs to
                    }
                };

                rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                rootLayout.addView(overlayView);

                // ACTION_OUTSIDE only arrives because of FLAG_WATCH_OUTSIDE_TOUCH, so touching
                // anywhere else on the screen dims the controls while the window stays put.
                rootLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            hideControls();
                        }
                        return false;
                    }
                });
                // The screen size is read once here, and every later clampPosition call uses these
                // two values.
                Display display = windowManager.getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                screenWidth = screenSize.x;screenHeight = screenSize.y;
            }
            // Dragging the toolbar moves the player window directly, without touchOverlay. On
            // touch-down it also cancels the handle fade, switches the resize handles off and
            // shows the controls.
            toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        cancelHideButtonsTimer();
                        disableResizeHandles();
                        windowX = windowParams.x;
                        windowY = windowParams.y;

                        dragOffsetX = windowX - (int) event.getRawX();
                        dragOffsetY = windowY - (int) event.getRawY();
                        showControls();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        windowParams.x = (int) event.getRawX() + dragOffsetX;
                        windowParams.y = (int) event.getRawY() + dragOffsetY;
                        if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                            //keep the window inside the screen
                            int[] bounds = clampPosition(windowParams.x, windowParams.y);
                            // Unlike the overlay drag, this handler also writes the clamped value
                            // back to windowX and windowY.
                            windowX = windowParams.x = bounds[0];
                            windowY = windowParams.y = bounds[1];
                        }
                        windowManager.updateViewLayout(rootLayout, windowParams);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                            //keep the window inside the screen
                            snapToEdge();
                        }
                    }
                    return false;
                }
            });

            contentView = overlayView.findViewById(R.id.content);
            // Posted so it runs after the first layout pass, when toolbar.getWidth() is no longer
            // 0. For the online player, a toolbar width of 720 gives minWidth 480 and minHeight
            // 320, and the WebView is made as wide as the toolbar.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    toolbarWidth =  toolbar.getWidth();
                    if(playerType==1) {//online player
                        minWidth = (toolbarWidth<<1)/3;//2/3 x width toolbar as minWidth
                        minHeight = minWidth<<1;minHeight = minHeight/3;//2/3 x minWidth as minHeight
                        webView.getLayoutParams().width = toolbarWidth;
                    }
                }
            });
            controlsLayout = overlayView.findViewById(R.id.webViewControls);
            // Any touch on the controls row while the toolbar is visible shows the controls again,
            // which also cancels a pending fade.
            controlsLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(toolbar.getVisibility() == View.VISIBLE){
                        showControls();
                    }
                    return false;
                }
            });

            closeButton = overlayView.findViewById(R.id.close);
            closeButton.setOnClickListener(this);
            resizeButton = overlayView.findViewById(R.id.toResize);
            resizeButton.setOnClickListener(this);
            favouriteButton = overlayView.findViewById(R.id.addFavourite);

            hideControlsButton = overlayView.findViewById(R.id.hide_controls);
            hideControlsButton.setOnClickListener(this);
            backgroundButton = overlayView.findViewById(R.id.backgroundUrl);
            backgroundButton.setOnClickListener(this);
            fullscreenButton = overlayView.findViewById(R.id.fullscreen);
            fullscreenButton.setOnClickListener(this);
            seekBar = overlayView.findViewById(R.id.offlineSeekbar);

            // Added exactly once here. Later code only changes its layout through
            // updateViewLayout, and close removes it only while getWindowToken is non-null.
            windowManager.addView(rootLayout, windowParams);

            // Fires on ACTION_CLOSE_SYSTEM_DIALOGS. The window is hidden when the player is
            // fullscreen (toolbar GONE) or when homeButtonHide (default false) is set. The
            // receiver then unregisters itself, so it acts once until resume() registers it again,
            // and unregisterReceivers copes with it already being gone.
            closeDialogReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (toolbar.getVisibility() == View.GONE) {
                        hideWindow();
                        context.unregisterReceiver(closeDialogReceiver);
                    } else if (preferences.getBoolean("homeButtonHide", false)) {
                        hideWindow();
                        context.unregisterReceiver(closeDialogReceiver);
                    }
                }
            };
            closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(closeDialogReceiver, closeDialogFilter);

            // When the screen goes off, the WebView and all WebView timers are paused unless
            // background play is allowed. The screen-on receiver reverses this under the same
            // condition.
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!backgroundAllowed) {
                        webView.onPause();
                        webView.pauseTimers();
                    }
                }
            };
            screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenOffReceiver, screenOffFilter);

            screenOnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!backgroundAllowed) {
                        webView.onResume();
                        webView.resumeTimers();
                    }
                    // If the screen comes back on while the player is fullscreen and was not
                    // hidden by the user, fullscreen is applied again, including the immersive
                    // system UI flags.
                    if(!hiddenByUser && toolbar.getVisibility() == View.GONE)
                        enterFullscreen();
                }
            };
            screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(screenOnReceiver, screenOnFilter);

            // Custom broadcast that pulls the window back into the clamped area.
            showReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    snapToEdge();
                }
            };
            showFilter = new IntentFilter("BGvideo bring in screen");
            context.registerReceiver(showReceiver, showFilter);

            // Acts only when the controls are already dimmed (controlsVisible false), so it never
            // dims controls the user has open; it just lets the fade timer finish hiding them.
            hideReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!controlsVisible) {
                        hideControls();
                    }
                }
            };
            hideFilter = new IntentFilter("BGvideo hide controls");
            context.registerReceiver(hideReceiver, hideFilter);

            progressBar = overlayView.findViewById(R.id.progressBar);

            topLeftButton = overlayView.findViewById(R.id.resizeTopLeft);
            topRightButton = overlayView.findViewById(R.id.resizeTopRight);
            bottomLeftButton = overlayView.findViewById(R.id.resizeBottomLeft);
            bottomRightButton = overlayView.findViewById(R.id.resizeBottomRight);

            moveButton = overlayView.findViewById(R.id.move_window);

            // Only types 0 and 1 are set up. Each setup sets backgroundAllowed and the four
            // notification intents that updateNotification wraps.
            if(playerType==0){
                setupOfflineLayout();
            }else if(playerType==1){
                setupOnlineLayout();
            }


            // Created last; the online page callbacks read it to choose the favourite icon.
            favouritesStore = new FavouritesManager();
        }
    }

    //variables for timer to hide the buttons after several seconds even user doesn't take any action
    ButtonsHideTimer hideButtonsTimer = null;
    //inner class of ButtonsHideTimer
    class ButtonsHideTimer extends CountDownTimer {
        /**
         * Fades out and then hides the move and corner resize handles. The timer runs for pause
         * plus fade. With the values from startHideButtonsTimer (1000, 1000, 3000) it runs 4000 ms
         * and ticks about once a second. It starts the fade on ticks once 2000 ms have passed, and
         * onFinish makes the handles INVISIBLE at 4000 ms.
         */
        long totalMillis, fadeMillis;
        public ButtonsHideTimer(long pauseMillis, long intervalMillis, long fadeMillis) {
            super(pauseMillis+fadeMillis, intervalMillis);
            this.totalMillis = pauseMillis+fadeMillis;
            this.fadeMillis = fadeMillis;
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is total minus remaining. The fade is started at fadeMillis − 1000
            // elapsed and requested again on each later tick, because nothing records that it has
            // already begun.
            if(totalMillis - millisUntilFinished >= fadeMillis - 1000) {
                moveButton.animate().alpha(0).setDuration(fadeMillis);

                bottomLeftButton.animate().alpha(0).setDuration(fadeMillis);
                bottomRightButton.animate().alpha(0).setDuration(fadeMillis);
                topLeftButton.animate().alpha(0).setDuration(fadeMillis);
                topRightButton.animate().alpha(0).setDuration(fadeMillis);
            }
        }
        @Override
        public void onFinish() {//hide the buttons after finish timer
            // INVISIBLE keeps the handles' layout space, so the video does not move when they
            // disappear.
            moveButton.setVisibility(View.INVISIBLE);

            bottomLeftButton.setVisibility(View.INVISIBLE);
            bottomRightButton.setVisibility(View.INVISIBLE);
            topLeftButton.setVisibility(View.INVISIBLE);
            topRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always restarts: any running timer is cancelled first, so only one countdown acts on the
     * handles.
     */
    void startHideButtonsTimer(){
        if(hideButtonsTimer!=null){
            hideButtonsTimer.cancel();
        }
        hideButtonsTimer = new ButtonsHideTimer(1000, 1000, 3000);
        hideButtonsTimer.start();
    }
    
    /**
     * Clearing the field turns later cancels into no-ops.
     */
    void cancelHideButtonsTimer(){
        if(hideButtonsTimer!=null){
            hideButtonsTimer.cancel();
        }
        hideButtonsTimer = null;
    }
    
    //variables for timer that fades out the toolbar and controls
    ControlsHideTimer hideControlsTimer = null;
    //inner class for ControlHideTimer
    class ControlsHideTimer extends CountDownTimer {
        /**
         * Fades the toolbar and controls row, then hands touch handling to touchOverlay.
         * startHideControlsTimer uses (700, 100, 1000): 1700 ms in total, ticking every 100 ms.
         * The first tick with at most 900 ms left starts a 1000 ms alpha fade, and onFinish at
         * about 1700 ms makes the views INVISIBLE.
         */
        long totalMillis, fadeMillis;
        boolean beginAnimate = false;
        public ControlsHideTimer(long pauseMillis, long intervalMillis, long fadeMillis) {
            super(pauseMillis+fadeMillis, intervalMillis);
            this.totalMillis = pauseMillis + fadeMillis;
            this.fadeMillis = fadeMillis;
            beginAnimate = false;
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // beginAnimate makes this block run only once. A second addView of touchOverlay would
            // fail, because the view would already be attached.
            if(!beginAnimate && millisUntilFinished <= fadeMillis - 100) {
                toolbar.animate().alpha(0).setDuration(fadeMillis);
                controlsLayout.animate().alpha(0).setDuration(fadeMillis);

                // The overlay window is sized to the WebView and placed at the player's position.
                // It is not focusable, so it does not take key events.
                touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(),webView.getHeight(),windowType,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.RGBA_8888);
                touchOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));

                touchOverlayParams.x = windowParams.x;
                touchOverlayParams.y = windowParams.y;

                windowManager.addView(touchOverlay, touchOverlayParams);

                // rootLayout becomes untouchable and non-focusable. Touches over the video reach
                // touchOverlay, and the rest pass to the app behind.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                windowManager.updateViewLayout(rootLayout, windowParams);

                beginAnimate = true;
            }
        }
        @Override
        public void onFinish() {//hide the control after finish timer
            toolbar.setVisibility(View.INVISIBLE);
            controlsLayout.setVisibility(View.INVISIBLE);

            // Clears the field so a later hideControls can start a fresh timer;
            // startHideControlsTimer does not replace a timer that is still set.
            cancelHideControlsTimer();
            disableResizeHandles();
        }
    }
    /**
     * Does nothing while a timer is set, so repeated hideControls calls do not restart the fade.
     */
    void startHideControlsTimer(){
        if(hideControlsTimer==null){
            hideControlsTimer = new ControlsHideTimer(700, 100, 1000);
            hideControlsTimer.start();
        }
    }
    void cancelHideControlsTimer(){
        if(hideControlsTimer!=null){
            hideControlsTimer.cancel();
        }
        hideControlsTimer = null;
    }


    /**
     * True for the offline player; for the online player it is set by the site check. While false,
     * every drag is clamped to the screen, hideWindow refuses, and the WebView pauses when the
     * screen goes off.
     */
    boolean backgroundAllowed = false;
    SharedPreferences preferences;
    Context context;
    /**
     * 0 means the offline VideoView player and 1 the online WebView player. The value is also the
     * notification id.
     */
    int playerType = 1;
    /**
     * windowParams is the one layout shared by every drag, resize, clamp and flag change. windowX
     * and windowY keep the position from the start of the current gesture.
     */
    int windowType;WindowManager.LayoutParams windowParams;int windowX, windowY;WindowManager windowManager;
    View overlayView;
    Toolbar toolbar;
    int toolbarWidth = 0;
    int minHeight = 200;
    int minWidth = 200;
    /**
     * Difference between the window origin and the raw finger position, set on touch-down by the
     * drag handlers.
     */
    int dragOffsetX = 0, dragOffsetY = 0;
    /**
     * Raw finger coordinates at touch-down on a resize handle; each resize listener measures its
     * drag from them.
     */
    int startX, startY;
    View touchOverlay;
    LinearLayout.LayoutParams webViewParams;
    WebView webView;
    RelativeLayout rootLayout;
    /**
     * Display size read once in the constructor and used by clampPosition.
     */
    int screenWidth,screenHeight;
    View contentView;
    RelativeLayout controlsLayout;
    ImageButton closeButton, resizeButton, favouriteButton, hideControlsButton;
    Button backgroundButton;
    ImageButton fullscreenButton;
    SeekBar seekBar;
    BroadcastReceiver closeDialogReceiver,screenOffReceiver,screenOnReceiver,showReceiver,hideReceiver;
    IntentFilter closeDialogFilter,screenOffFilter,screenOnFilter,showFilter,hideFilter;
    ProgressBar progressBar;
    ImageButton topLeftButton, topRightButton, bottomLeftButton, bottomRightButton, moveButton;
    /**
     * Set to the URL when a page starts loading, then to the page title once it arrives; shown in
     * the notification.
     */
    String notificationTitle = "";
    Bitmap pageIcon = null;
    FavouritesManager favouritesStore;
    String currentUrl = "";
    /**
     * Created again each time touchOverlay is added as a window, with the WebView's current size.
     */
    WindowManager.LayoutParams touchOverlayParams;
    /**
     * Each unregister has its own try, so one failure does not skip the rest. closeDialogReceiver,
     * for example, may already have unregistered itself.
     */
    void unregisterReceivers() {
        try {
            if (closeDialogReceiver != null)
                context.unregisterReceiver(closeDialogReceiver);
        }
        catch (Exception e) { }
        try {
            if (screenOffReceiver != null)
                context.unregisterReceiver(screenOffReceiver);
        }
        catch (Exception e) { }
        try {
            if (screenOnReceiver != null)
                context.unregisterReceiver(screenOnReceiver);
        }
        catch (Exception e) { }
        try {
            if (showReceiver != null)
                context.unregisterReceiver(showReceiver);
        }
        catch (Exception e) { }
        try {
            if (hideReceiver != null)
                context.unregisterReceiver(hideReceiver);
        }
        catch (Exception e) { }
    }

    /**
     * seekPosition and videoDuration are in milliseconds. tickInterval sets how often the progress
     * bar is updated.
     */
    long seekPosition = 0;long videoDuration = 0;long tickInterval = 50;
    ProgressTimer progressTimer = null;
    //inner class of ProgressTimer
    class ProgressTimer extends CountDownTimer {

        /**
         * Counts down the remaining play time instead of asking the player for its position; each
         * tick works out seekPosition from the time left. Example: a 60000 ms video started at
         * 15000 gets a 45000 ms timer, and a tick with 30000 left gives seekPosition 30000 and
         * progress 50.
         */
        public ProgressTimer(long millisInFuture, long tickInterval) {
            super(millisInFuture, tickInterval);
        }
        @Override
        public void onFinish() {
            // At the end of the countdown the position resets to 0 and the field is cleared, so
            // startProgressTimer will begin a full-length timer.
            seekPosition = 0;
            progressTimer = null;
        }
        @Override
        public void onTick(long timeRemains) {
            seekPosition = videoDuration - timeRemains;
            // An integer percentage from 0 to 100, the same scale that onProgressChanged converts
            // back into milliseconds.
            int progress = (int)((seekPosition*1.0/videoDuration)*100);
            seekBar.setProgress(progress);
        }

    }
    /**
     * Restarts from seekPosition, so callers set it first. loadMedia sets it to 0, and the seek
     * bar sets it from the thumb.
     */
    void startProgressTimer(){
        if(progressTimer!=null){
            progressTimer.cancel();
        }
        progressTimer = new ProgressTimer(videoDuration - seekPosition, tickInterval);
        progressTimer.start();
    }
    void cancelProgressTimer(){
        if(progressTimer!=null){
            progressTimer.cancel();
        }
        progressTimer = null;
    }
    VideoView videoView = null;
    RelativeLayout videoContainer = null;

    Intent recenterIntent,resumeIntent,closeIntent, mediaIntent;

    /**
     * Offline setup. Background play is always allowed. A VideoView is wrapped in a black, centred
     * container that loadMedia later places inside the WebView, and tapping the video toggles
     * playback while the controls are shown.
     */
    void setupOfflineLayout(){
        backgroundAllowed = true;
        progressBar.setVisibility(View.GONE);

        // The container is not attached here; loadMedia adds it to the WebView once the video size
        // is known.
        videoContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams vclp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoContainer.setLayoutParams(vclp);
        videoContainer.setGravity(Gravity.CENTER);
        videoContainer.setBackgroundColor(Color.BLACK);

        videoView = new VideoView(context);
        videoContainer.addView(videoView);
        RelativeLayout.LayoutParams vvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(vvlp);
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only while the controls are shown. Pausing cancels the progress timer and
                // playing restarts it from seekPosition, so the bar stays in step. The
                // notification is then refreshed so its play/pause icon matches.
                if(event.getAction() == MotionEvent.ACTION_DOWN && controlsVisible) {
                    if(videoView.isPlaying()) {
                        videoView.pause();
                        cancelProgressTimer();
                    }else {
                        videoView.start();
                        startProgressTimer();
                    }
                    updateNotification(false);
                }
                return false;
            }
        });
        // When the video ends, the player closes unless the autoClose preference (default true) is
        // turned off.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //close player if preference autoClose is set
                if(preferences.getBoolean("autoClose", true))
                    close();
            }
        });

        favouriteButton.setVisibility(View.GONE);
        overlayView.findViewById(R.id.onlineControls).setVisibility(View.GONE);
        seekBar.setVisibility(View.VISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when ProgressTimer calls setProgress, not only for user drags, so
                // seekPosition is recalculated from whole percent values. Example: progress 25 on
                // a 60000 ms video gives 15000.
                seekPosition = (long) (progress / 100.0 * videoDuration);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is applied only when the thumb is released, and the timer then restarts
                // from the new position.
                videoView.seekTo((int) seekPosition);
                startProgressTimer();
            }
        });

        // Each intent targets the OfflineOverlay service with an integer stored under the
        // R.string.action key: 2, 3, 0 or 5. updateNotification wraps them in PendingIntents for
        // the notification actions.
        recenterIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 2);
        resumeIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 3);
        closeIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 0);
        mediaIntent = new Intent(context, OfflineOverlay.class).putExtra(context.getString(R.string.action), 5);


        // Media in the page may start without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setOnTouchListener(new View.OnTouchListener() {//show controls on touch webview
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (toolbar.getVisibility() != View.GONE) {
                    showControls();
                }
                return false;
            }
        });
    }
    /**
     * Online setup. Background play starts out not allowed until the site check says otherwise.
     * JavaScript and DOM storage are enabled, and the page callbacks keep the title, icon,
     * favourite state, progress bar and notification up to date.
     */
    void setupOnlineLayout(){
        backgroundAllowed = false;
        recenterIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 2);
        resumeIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 3);
        closeIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 0);
        mediaIntent = new Intent(context, OnlineOverlay.class).putExtra(context.getString(R.string.action), 5);

        // Page icons are stored in the app's private "icons" directory.
        WebIconDatabase.getInstance()
                .open(context.getDir("icons", Context.MODE_PRIVATE).getPath());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                context.sendBroadcast(new Intent("refreshNavigation"));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page resets per-page state. The favourite icon shows whether the URL is
                // stored. The title falls back to the URL until onReceivedTitle and the icon to a
                // default until onReceivedIcon. A new background check starts, and its answer
                // later sets backgroundAllowed and the minimum size.
                currentUrl = url;
                if (favouritesStore.isFavourite(currentUrl)) {
                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                } else {
                    favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                }

                setTitle(url);
                pageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_online_video);

                /*************************check whether website can be played as background or not****************************/
                new BackgroundCheckTask().execute(1, url);

                // false clears only the in-memory cache and leaves cached disk files in place.
                webView.clearCache(false);

                updateNotification(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failed page with plain text showing the error description and the
                // failing URL.
                webView.loadData(description+" "+failingUrl, "text", "UTF-8");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                // http and https links stay in the WebView; any other scheme is handed to an
                // outside app through ACTION_VIEW, and returning true stops the WebView from
                // loading it.
                if (url.startsWith("http:") || url.startsWith("https:")) {//open link normally
                    result = false;
                }else {
                    try {//let another app handle links that are not http(s)
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                        // that is not an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result = true;
                    } catch (Exception e) {
                        // If no app accepts the link, the page is cleared and the error text is
                        // shown instead.
                        webView.loadUrl("about:blank");
                        webView.loadData(context.getString(R.string.failedToProcess)+" "+e.getMessage(), "text", "utf-8");
                        result = true;
                    }
                }
                return result;
            }

        });

        // Handles fullscreen HTML5 content and reports load progress, title and icon.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                // Removes the view that onShowCustomView added and restores the translucent
                // background.
                webView.removeView(customView);
                overlayView.setBackgroundColor(contentView.getResources().getColor(R.color.translucent));
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    // Once fully loaded, currentUrl switches to the page's original URL and the
                    // favourite icon is checked again against it.
                    currentUrl = webView.getOriginalUrl();
                    if (favouritesStore.isFavourite(currentUrl)) {
                        favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_filled));
                    } else {
                        favouriteButton.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_favourite_outline));
                    }
                    // The broadcasts here and for the icon and title tell other components that
                    // per-page state has changed.
                    context.sendBroadcast(new Intent("BGvideo online url loaded"));
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                pageIcon = icon;
                context.sendBroadcast(new Intent("BGvideo online icon received"));
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                setTitle(title);
                context.sendBroadcast(new Intent("BGvideo online title received"));
                updateNotification(false);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The custom view is placed inside the WebView, over a black background, rather
                // than in a window of its own.
                super.onShowCustomView(view, callback);
                overlayView.setBackgroundColor(Color.BLACK);
                customView = view;
                webView.addView(view);
            }
        });


        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setOnTouchListener(new View.OnTouchListener() {//show controls on touch webview
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (toolbar.getVisibility() != View.GONE) {
                    showControls();
                }
                return false;
            }
        });

    }

    /**
     * Offline: flips the VideoView between playing and paused, starting or cancelling the progress
     * timer with it, and refreshes the notification.
     */
    void togglePlayback(){
        if(playerType==0){
            if(videoView.isPlaying()){
                videoView.pause();
                cancelProgressTimer();
            }else{
                videoView.start();
                startProgressTimer();
            }
            updateNotification(false);
        }else{
            // Online: pauses and then at once resumes the WebView and its timers.
            webView.onPause();
            webView.pauseTimers();
            webView.onResume();
            webView.resumeTimers();
        }
    }

    void setTitle(String title){
        notificationTitle = title;
    }
    /**
     * Reads the video's size and duration with MediaMetadataRetriever, then sizes the WebView to
     * the toolbar width and fits the VideoView container into it. isUri chooses between a file
     * path and a content URI. A failure at either stage shows cantPlay and closes the player.
     */
    void loadMedia(final String path, boolean isUri){
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            webView.clearHistory();
            if(!isUri)
                retriever.setDataSource(path);
            else
                retriever.setDataSource(context, Uri.parse(path));

            showControls();
            // Posted so getMeasuredWidth returns the laid-out toolbar width. The retriever stays
            // open until this runs and is released in its finally.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        videoView.setVideoPath(path);

                        int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int containerWidth = toolbar.getMeasuredWidth();

                        // Landscape example: a 1920x1080 video in a 720-pixel container gets
                        // 720*1080/1920 = 405 pixels of height.
                        if(videoHeight < videoWidth){//landscape
                            videoHeight = containerWidth * videoHeight / videoWidth;
                        }else{
                            // Portrait example: 1080x1920 in 720 gives widthScale ceil(1.5) = 2,
                            // so the height is 960. widthScale is 0 only when videoWidth is 0, and
                            // the check avoids dividing by it.
                            int widthScale = (int)Math.ceil(videoWidth*1./containerWidth);
                            if(widthScale > 0)
                                videoHeight/=widthScale;
                        }

                        // The new params set the WebView size, and webViewParams keeps them so
                        // exitFullscreen can restore this size.
                        webView.setLayoutParams(new LinearLayout.LayoutParams(containerWidth, videoHeight));
                        webViewParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
                        webView.removeAllViews();
                        // The VideoView container becomes the WebView's only child.
                        webView.addView(videoContainer);

                        minWidth = (containerWidth << 1) / 3;//2/3x
                        // getHeight still reports the last laid-out height, because the new params
                        // only take effect on the next layout pass.
                        minHeight = webView.getHeight()/3;

                        // Duration in milliseconds. If the metadata is missing, parseInt throws
                        // and the catch below closes the player.
                        videoDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        videoView.start();
                        seekPosition = 0;
                        startProgressTimer();

                        // true forces the pause icon, since playback has only just been started.
                        updateNotification(true);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context,context.getString(R.string.cantPlay),Toast.LENGTH_SHORT).show();
                        close();
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            try {
                retriever.release();
            } catch (Exception releaseError) {
            }
            Toast.makeText(context,context.getString(R.string.cantPlay),Toast.LENGTH_SHORT).show();
            close();
        }
    }
    /**
     * Builds the notification again and posts it under id playerType on every call, replacing the
     * previous one; cancelNotification removes it by the same id.
     */
    void updateNotification(boolean play){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        p.b builder = new p.b(context);

        p.h mediaStyle = new p.h();
        mediaStyle.a(0,1,2);
        builder.a(mediaStyle);
        builder.a(R.drawable.ic_notification_icon);
        if(playerType==0){
            builder.a(context.getString(R.string.notificationHeadOffline));
        }else if(playerType==1) {
            builder.a(context.getString(R.string.notificationHeadOnline));
        }
        builder.b(notificationTitle);

        // Distinct request codes 1 to 4 keep the four PendingIntents apart. Intents that differ
        // only in their extras would otherwise match and share one PendingIntent.
        PendingIntent recenterPi = PendingIntent.getService(context, 1, recenterIntent, 0);
        PendingIntent resumePi = PendingIntent.getService(context, 2, resumeIntent, 0);
        PendingIntent closePi = PendingIntent.getService(context, 3, closeIntent, 0);
        PendingIntent mediaPi = PendingIntent.getService(context, 4, mediaIntent, 0);

        builder.a(recenterPi).a(true);

        ad.a recenterAction = new ad.a(R.drawable.ic_recenter, "Recenter", resumePi);

        ad.a mediaControl = null;
        if(playerType==0) {
            // When play is true, the pause icon is used without asking the VideoView; otherwise
            // the icon follows isPlaying.
            if(play){
                mediaControl = new ad.a(R.drawable.ic_player_pause, "Media control", mediaPi);
            }else{
                if(videoView.isPlaying()){
                    mediaControl = new ad.a(R.drawable.ic_player_pause, "Media control", mediaPi);
                }else{
                    mediaControl = new ad.a(R.drawable.ic_player_resume, "Media control", mediaPi);
                }
            }
        }else
            mediaControl = new ad.a(R.drawable.ic_play_pause, "Media control", mediaPi);

        builder.a(new ad.a(R.drawable.ic_cancel, "Close", closePi));
        builder.a(recenterAction);
        builder.a(mediaControl);
        notificationManager.notify(playerType, builder.a());
    }
    boolean controlsVisible = true;
    boolean hiddenByUser = false;
    /**
     * Runs on the UI thread through deliverResult. If background play is not allowed, the window
     * snaps into the screen and the minimum size becomes a square 4/5 of the toolbar width (720
     * gives 576x576). If it is allowed, the minimum width is 2/3 of the toolbar and the height 2/3
     * of that (720 gives 480x320).
     */
    @Override
    public void onCheckFinished(Object[] checkResult) {
        int checkID = (int) checkResult[0];
        switch(checkID) {
            case 1://checkBackground
                backgroundAllowed = (boolean) checkResult[1];

                if(!backgroundAllowed) {
                    snapToEdge();
                    minWidth =(toolbarWidth << 2) / 5;//4/5
                    minHeight = minWidth;
                }else {
                    minWidth = (toolbarWidth << 1) / 3;//2/3 x width toolbar as minWidth
                    minHeight = minWidth << 1;
                    minHeight = minHeight/3;//2/3 x minWidth as minHeight
                }
                break;
        }
    }

    /**
     * Takes the window size to be the WebView width by the WebView height plus the controls row
     * height. Because the position is measured from the centre, each axis may range over plus or
     * minus (screen − size)/2. Example: a screen 1080 wide and a WebView 600 wide give dx 240, so
     * x 300 becomes 240, x −500 becomes −240, and values inside the range pass through unchanged.
     */
    int[] clampPosition(int x, int y){
        int[] newPos = new int[2];
        //handle if window about to be dragged outside from screen boundary
        {
            int wRoot = webView.getWidth()
                    ,hRoot = webView.getHeight() + controlsLayout.getHeight();
            int dx = (screenWidth - wRoot)/2;
            int dy = (screenHeight - hRoot)/2;
            newPos[0] = x;
            if(Math.abs(x) > dx) {
                newPos[0] = (x>=0?1:-1) * dx;
            }
            newPos[1] = y;
            if(Math.abs(y) > dy) {
                newPos[1] = (y>=0?1:-1) * dy;
            }
        }
        return newPos;
    }

    /**
     * Removes the touchOverlay window only if it is attached, since removing an unattached view
     * fails. It then stops any fades and makes the toolbar and controls fully visible. It does not
     * change windowParams.flags; showControls does that.
     */
    void restoreControls(){
        if (touchOverlay.getWindowToken() != null){
            windowManager.removeView(touchOverlay);
        }
        toolbar.clearAnimation();
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setAlpha(1);
        controlsLayout.clearAnimation();
        controlsLayout.setVisibility(View.VISIBLE);
        controlsLayout.setAlpha(1);
    }
    /**
     * Stops the handle fades, shows the handles fully opaque and installs new touch listeners.
     * disableResizeHandles removes the listeners, so the handles only respond between these two
     * calls.
     */
    void showResizeHandles(){
        moveButton.animate().cancel();
        moveButton.setVisibility(View.VISIBLE);
        moveButton.setAlpha(1f);

        bottomLeftButton.animate().cancel();
        bottomLeftButton.setVisibility(View.VISIBLE);
        bottomLeftButton.setAlpha(1f);
        bottomRightButton.animate().cancel();
        bottomRightButton.setVisibility(View.VISIBLE);
        bottomRightButton.setAlpha(1f);
        topLeftButton.animate().cancel();
        topLeftButton.setVisibility(View.VISIBLE);
        topLeftButton.setAlpha(1f);
        topRightButton.animate().cancel();
        topRightButton.setVisibility(View.VISIBLE);
        topRightButton.setAlpha(1f);

        // Dragging the top-left handle left or up makes the window bigger. Each move applies only
        // the change since the last event (dx − deltaX), and deltaX records what has been taken.
        // Because the window is centre-positioned, it shifts by half the change, which keeps the
        // right and bottom edges still. Example: moving the finger 20 px left widens the window by
        // 20 and moves x by −10.
        topLeftButton.setOnTouchListener(new View.OnTouchListener() {
            int deltaX, deltaY;
            int wRoot, hRoot;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    windowX = windowParams.x;
                    windowY = windowParams.y;

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();

                    deltaX = deltaY = 0;

                    cancelHideButtonsTimer();
                    showResizeHandles();
                    showControls();
                }else if(event.getAction()==MotionEvent.ACTION_MOVE) {
                    int dx = startX - (int) event.getRawX();
                    wRoot = rootLayout.getWidth() + (dx - deltaX);
                    int wWeb = webView.getWidth() + (dx - deltaX);
                    // The width changes only if both the root and the WebView stay at least
                    // minWidth. deltaX is updated even when the change is refused, so the refused
                    // part is dropped rather than applied later.
                    if (wRoot >= minWidth && wWeb >= minWidth) {
                        rootLayout.getLayoutParams().width = wRoot;
                        webView.getLayoutParams().width = wWeb;
                        windowParams.x -= (dx - deltaX) / 2;
                    }
                    deltaX = dx;

                    int dy = startY - (int) event.getRawY();
                    hRoot = rootLayout.getHeight() + (dy - deltaY);
                    int hWebView = webView.getHeight() + (dy - deltaY);
                    // Only the WebView height is checked against minHeight; the root grows or
                    // shrinks by the same amount.
                    if (hWebView >= minHeight) {
                        rootLayout.getLayoutParams().height = hRoot;
                        webView.getLayoutParams().height = hWebView;
                        windowParams.y -= (dy - deltaY) / 2;
                    }
                    deltaY = dy;

                    windowManager.updateViewLayout(rootLayout, windowParams);
                }else if(event.getAction()==MotionEvent.ACTION_UP) {
                    startHideButtonsTimer();
                }
                return false;
            }
        });
        // Mirror of the top-left handle for width: dragging right makes it wider and moves the
        // window right by half the change. Height works as for top-left.
        topRightButton.setOnTouchListener(new View.OnTouchListener() {
            int deltaX, deltaY;
            int wRoot, hRoot;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    windowX = windowParams.x;
                    windowY = windowParams.y;

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();

                    deltaX = deltaY = 0;

                    showControls();
                    cancelHideButtonsTimer();
                }else if(event.getAction()==MotionEvent.ACTION_MOVE) {
                    int dx = (int) event.getRawX() - startX;
                    wRoot = rootLayout.getWidth() + (dx - deltaX);
                    int wWeb = webView.getWidth() + (dx - deltaX);
                    if (wRoot >= minWidth && wWeb >= minWidth) {
                        rootLayout.getLayoutParams().width = wRoot;
                        webView.getLayoutParams().width = wWeb;
                        windowParams.x += (dx - deltaX) / 2;
                    }
                    deltaX = dx;

                    int dy = startY - (int) event.getRawY();
                    hRoot = rootLayout.getHeight() + (dy - deltaY);
                    int hWebView = webView.getHeight() + (dy - deltaY);
                    if (hWebView >= minHeight) {
                        rootLayout.getLayoutParams().height = hRoot;
                        webView.getLayoutParams().height = hWebView;
                        windowParams.y -= (dy - deltaY) / 2;
                    }
                    deltaY = dy;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }else if(event.getAction()==MotionEvent.ACTION_UP) {
                    startHideButtonsTimer();
                }
                return false;
            }
        });
        // Width works as for top-left. For height, dragging down makes it taller and moves the
        // window down by half the change, keeping the top edge still.
        bottomLeftButton.setOnTouchListener(new View.OnTouchListener() {
            int deltaX, deltaY;
            int wRoot, hRoot;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    windowX = windowParams.x;
                    windowY = windowParams.y;

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();

                    deltaX = deltaY = 0;

                    showControls();
                    cancelHideButtonsTimer();
                    showResizeHandles();
                }else if(event.getAction()==MotionEvent.ACTION_MOVE) {
                    int dx = startX - (int) event.getRawX();
                    wRoot = rootLayout.getWidth() + (dx - deltaX);
                    int wWeb = webView.getWidth() + (dx - deltaX);
                    if (wRoot >= minWidth && wWeb >= minWidth) {
                        rootLayout.getLayoutParams().width = wRoot;
                        webView.getLayoutParams().width = wWeb;
                        windowParams.x -= (dx - deltaX) / 2;
                    }
                    deltaX = dx;

                    int dy = (int) event.getRawY() - startY;
                    hRoot = rootLayout.getHeight() + (dy - deltaY);
                    int hWebView = webView.getHeight() + (dy - deltaY);
                    if (hWebView >= minHeight) {
                        rootLayout.getLayoutParams().height = hRoot;
                        webView.getLayoutParams().height = hWebView;
                        windowParams.y += (dy - deltaY) / 2;
                    }
                    deltaY = dy;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }else if(event.getAction()==MotionEvent.ACTION_UP) {
                    startHideButtonsTimer();
                }
                return false;
            }
        });
        // Dragging right or down makes the window bigger, and it moves right and down by half the
        // change, so the top-left corner stays still.
        bottomRightButton.setOnTouchListener(new View.OnTouchListener() {
            int deltaX, deltaY;
            int wRoot, hRoot;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    windowX = windowParams.x;
                    windowY = windowParams.y;

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();

                    deltaX = deltaY = 0;

                    showControls();
                    cancelHideButtonsTimer();
                    showResizeHandles();
                }else if(event.getAction()==MotionEvent.ACTION_MOVE) {
                    int dx = (int) event.getRawX() - startX;
                    wRoot = rootLayout.getWidth() + (dx - deltaX);
                    int wWeb = webView.getWidth() + (dx - deltaX);
                    if (wRoot >= minWidth && wWeb >= minWidth) {
                        rootLayout.getLayoutParams().width = wRoot;
                        webView.getLayoutParams().width = wWeb;
                        windowParams.x += (dx - deltaX) / 2;
                    }
                    deltaX = dx;

                    int dy = (int) event.getRawY() - startY;
                    hRoot = rootLayout.getHeight() + (dy - deltaY);
                    int hWebView = webView.getHeight() + (dy - deltaY);
                    if (hWebView >= minHeight) {
                        rootLayout.getLayoutParams().height = hRoot;
                        webView.getLayoutParams().height = hWebView;
                        windowParams.y += (dy - deltaY) / 2;
                    }
                    deltaY = dy;
                    windowManager.updateViewLayout(rootLayout, windowParams);
                }else if(event.getAction()==MotionEvent.ACTION_UP) {
                    startHideButtonsTimer();
                }
                return false;
            }
        });
        // Works like the toolbar drag: it clamps while moving when clamping applies and snaps on
        // release. On release it also restarts the handle fade.
        moveButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelHideButtonsTimer();
                    showResizeHandles();
                    windowX = windowParams.x;
                    windowY = windowParams.y;

                    dragOffsetX = windowX - (int) event.getRawX();
                    dragOffsetY = windowY - (int) event.getRawY();
                    showControls();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    windowParams.x = (int) event.getRawX() + dragOffsetX;
                    windowParams.y = (int) event.getRawY() + dragOffsetY;

                    if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                        //keep the window inside the screen
                        int[] bounds = clampPosition(windowParams.x, windowParams.y);
                        windowX = windowParams.x = bounds[0];
                        windowY = windowParams.y = bounds[1];
                    }
                    windowManager.updateViewLayout(rootLayout, windowParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!backgroundAllowed || preferences.getBoolean("alwaysInScreen", false)) {
                        //keep the window inside the screen
                        snapToEdge();
                    }
                    startHideButtonsTimer();
                }
                return false;
            }
        });
    }
    /**
     * Leaves the handles VISIBLE but fully transparent and without listeners. The resize button
     * reads the handles' alpha to tell whether they are on.
     */
    void disableResizeHandles(){

        moveButton.setAlpha(0f);
        moveButton.setVisibility(View.VISIBLE);
        moveButton.setOnTouchListener(null);

        bottomLeftButton.setAlpha(0f);
        bottomLeftButton.setVisibility(View.VISIBLE);
        bottomLeftButton.setOnTouchListener(null);
        bottomRightButton.setAlpha(0f);
        bottomRightButton.setVisibility(View.VISIBLE);
        bottomRightButton.setOnTouchListener(null);
        topLeftButton.setAlpha(0f);
        topLeftButton.setVisibility(View.VISIBLE);
        topLeftButton.setOnTouchListener(null);
        topRightButton.setAlpha(0f);
        topRightButton.setVisibility(View.VISIBLE);
        topRightButton.setOnTouchListener(null);
    }
    /**
     * Does at once what ControlsHideTimer does on its first fade tick, and also switches the
     * handles off. It adds touchOverlay without checking, so it relies on the overlay not being
     * attached already.
     */
    void hideControlsNow(){
        touchOverlayParams = new WindowManager.LayoutParams(webView.getWidth(),webView.getHeight(),windowType,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.RGBA_8888);
        touchOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));

        touchOverlayParams.x = windowParams.x;
        touchOverlayParams.y = windowParams.y;

        windowManager.addView(touchOverlay, touchOverlayParams);

        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        windowManager.updateViewLayout(rootLayout, windowParams);

        toolbar.setAlpha(0);
        controlsLayout.setAlpha(0);
        disableResizeHandles();
        cancelHideButtonsTimer();
        toolbar.setVisibility(View.INVISIBLE);
        controlsLayout.setVisibility(View.INVISIBLE);
    }
    /**
     * GONE takes the handles out of the layout during fullscreen; showResizeHandles makes them
     * VISIBLE again.
     */
    void hideResizeHandles(){
        moveButton.setVisibility(View.GONE);
        bottomLeftButton.setVisibility(View.GONE);
        bottomRightButton.setVisibility(View.GONE);
        topLeftButton.setVisibility(View.GONE);
        topRightButton.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; favouriteButton gets no click listener here, so it
        // never reaches this switch.
        switch (v.getId()) {
            case R.id.close:
                close();
                break;
            case R.id.hide_controls:
                hideControlsNow();
                break;
            case R.id.toResize:
                showControls();
                // Alpha below .5 means the handles are switched off or faded, so the button turns
                // them on; otherwise it turns them off.
                if (bottomRightButton.getAlpha()<.5) {
                    showResizeHandles();
                    startHideButtonsTimer();
                }else{
                    cancelHideButtonsTimer();
                    disableResizeHandles();
                }
                break;
            case R.id.backgroundUrl:
                hideWindow();
                break;
            case R.id.fullscreen:
                if(toolbar.getVisibility() == View.VISIBLE){
                    enterFullscreen();
                }else {
                    exitFullscreen();
                }
				break;
            default:
                break;
        }
    }

    /**
     * Stops the timers and playback, removes both windows if attached, unregisters the receivers,
     * cancels the notification, sends the closed broadcast for this player type and stops the
     * service. An exception at any step silently skips the steps after it.
     */
    void close(){
        cancelHideControlsTimer();
        try {
            if(playerType == 0) {
                cancelProgressTimer();
                if(videoContainer!=null ) {
                    videoContainer.removeAllViews();
                    videoContainer.invalidate();
                }
                if(videoView!=null){
                    videoView.stopPlayback();
                    videoView.invalidate();
                }
            }

            webView.invalidate();
            // Checking the window token makes close safe to reach more than once, for example from
            // both the catch path and the completion listener.
            if(rootLayout.getWindowToken() != null){
                windowManager.removeView(rootLayout);
            }

            if(touchOverlay.getWindowToken() != null){
                windowManager.removeView(touchOverlay);
            }
            unregisterReceivers();
            cancelNotification();
            if(playerType==1) {
                context.sendBroadcast(new Intent("BGvideo online player closed"));
            }else{
                context.sendBroadcast(new Intent("BGvideo offline player closed"));
            }
            // Stops the service whose class is the context's own runtime class, so this works only
            // when context is that service.
            context.stopService(new Intent(context, context.getClass()));
        } catch (Exception e) {
        }
    }

    void cancelNotification(){
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(playerType);
        }
        catch (Exception e) {
        }
    }
    /**
     * Registers closeDialogReceiver again, since it unregisters itself after hiding the window.
     * exitFullscreen ends in showControls, which re-applies windowParams and so brings back the
     * size and position that hideWindow replaced.
     */
    void resume(){
        exitFullscreen();
        context.registerReceiver(closeDialogReceiver, closeDialogFilter);
        hiddenByUser = false;
    }

    View customView = null;

    /**
     * Cancels both timers, switches the handles off and removes touchOverlay.
     */
    void hideWindow(){

        cancelHideControlsTimer();
        cancelHideButtonsTimer();

        disableResizeHandles();

        if (touchOverlay.getWindowToken() != null){
            windowManager.removeView(touchOverlay);
        }

        // When allowed, the window shrinks to 0x0 at the bottom-right, untouchable and
        // non-focusable. rootLayout stays attached, so playback goes on. windowParams is left
        // unchanged so resume can restore it. Otherwise only a toast appears.
        if(backgroundAllowed) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    0,
                    0,
                    windowType,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSPARENT
            );
            lp.windowAnimations = android.R.style.Animation_Toast;
            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            windowManager.updateViewLayout(rootLayout, lp);

            updateNotification(false);
            hiddenByUser = true;
        }else{
            Toast.makeText(context, context.getString(R.string.hidingNotAllowed), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Recentres the window by setting the offsets to zero. The new position takes effect through
     * the updateViewLayout call inside showControls.
     */
    void resetPosition(){
        cancelHideButtonsTimer();
        disableResizeHandles();

        windowParams.x = windowX = 0;
        windowParams.y = windowY = 0;

        showControls();
        hiddenByUser = false;
    }
    /**
     * Applies a separate MATCH_PARENT, FLAG_FULLSCREEN layout, hides the toolbar and handles, and
     * sets immersive system UI flags. windowParams is not changed, so exitFullscreen's
     * showControls puts the floating layout back.
     */
    void enterFullscreen(){
        cancelHideControlsTimer();
        cancelHideButtonsTimer();
        hideResizeHandles();
        restoreControls();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.RGBA_8888
        );
        lp.windowAnimations = android.R.style.Animation_Toast;

        controlsLayout.setBackgroundColor(Color.BLACK);
        toolbar.setVisibility(View.GONE);

        // The height is the display height plus the toolbar height minus the controls height;
        // toolbar.getHeight() still returns its last laid-out value right after GONE. Example:
        // 1920 + 112 − 150 = 1882. Weight 1 lets the WebView fill what is left.
        LinearLayout.LayoutParams wvlp = new LinearLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, Resources.getSystem().getDisplayMetrics().heightPixels+
                toolbar.getHeight()-
                controlsLayout.getHeight(), 1);

        webView.setLayoutParams(wvlp);

        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        fullscreenButton.setImageResource(R.drawable.ic_restore);

        windowManager.updateViewLayout(rootLayout, lp);
    }
    /**
     * Restores the WebView params saved from the inflated layout or from loadMedia, shows the
     * toolbar again, clears the system UI flags and swaps the button icon back. showControls then
     * re-applies windowParams.
     */
    void exitFullscreen(){
        cancelHideButtonsTimer();

        disableResizeHandles();
        controlsLayout.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));

        toolbar.setVisibility(View.VISIBLE);

        webView.setLayoutParams(webViewParams);

        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        fullscreenButton.setImageResource(R.drawable.ic_fullscreen);

        showControls();
    }

    /**
     * Leaves FLAG_NOT_FOCUSABLE off so Back reaches rootLayout's dispatchKeyEvent, and restores
     * the normal colours. controlsVisible becomes true, which enables tap-to-play on the video.
     */
    void showControls(){
        restoreControls();
        cancelHideControlsTimer();

        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        overlayView.findViewById(R.id.topRightControls).setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        controlsLayout.setBackgroundColor(context.getResources().getColor(R.color.lightOrange));

        windowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        windowManager.updateViewLayout(rootLayout, windowParams);
        controlsVisible = true;
    }
    /**
     * Dims the controls to gray and makes the window non-focusable, so key events go to other
     * windows. With autoHideControls (default true) it starts the fade to fully hidden; otherwise
     * the controls stay opaque. controlsVisible becomes false.
     */
    void hideControls(){
        cancelHideButtonsTimer();
        disableResizeHandles();
        if(preferences.getBoolean("autoHideControls", true)) {
            // Skipped when the controls row is already INVISIBLE from an earlier fade, so
            // touchOverlay is not added twice.
            if(controlsLayout.getVisibility()==View.VISIBLE){
                startHideControlsTimer();
            }
        }else{
            cancelHideControlsTimer();
            restoreControls();
        }
        windowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        toolbar.setBackgroundColor(Color.GRAY);
        overlayView.findViewById(R.id.topRightControls).setBackgroundColor(Color.GRAY);
        controlsLayout.setBackgroundColor(Color.GRAY);

        windowManager.updateViewLayout(rootLayout, windowParams);
        controlsVisible = false;
    }

    /**
     * Clamps the current position, records it in windowX and windowY, and applies it to the
     * window.
     */
    void snapToEdge(){
        int[] bounds = clampPosition(windowParams.x, windowParams.y);
        windowParams.x = windowX = bounds[0];
        windowParams.y = windowY = bounds[1];
        windowManager.updateViewLayout(rootLayout, windowParams);
    }
}
