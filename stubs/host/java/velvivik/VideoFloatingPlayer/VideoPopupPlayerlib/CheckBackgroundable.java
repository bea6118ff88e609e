// Stand-in for BGvideoLib.jar, which the player loads from its private files folder: tells whether a page may play
// in the background. YouTube's player must stay visible on screen; any other page may play hidden.
package velvivik.VideoFloatingPlayer.VideoPopupPlayerlib;

import android.net.Uri;

public class CheckBackgroundable {
    final String url;

    public CheckBackgroundable(String url) {
        this.url = url;
    }

    public boolean isValidBackgroundSite() {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return true;
        }
        host = host.toLowerCase();
        for (String site : new String[]{"youtube.com", "youtu.be"}) {
            if (host.equals(site) || host.endsWith("." + site)) {
                return false;
            }
        }
        return true;
    }
}
