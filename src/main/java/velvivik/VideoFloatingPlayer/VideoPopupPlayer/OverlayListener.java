/*
 * Lets a finished check return its id and answer together.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

public interface OverlayListener {
    //checkResult[0] is the check's id, checkResult[1] its answer
    void onCheckFinished(Object[] checkResult);
}
