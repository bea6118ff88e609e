/*
 * Answers whether a web address is a favourite by reading the favourites file line by line on
 * every call, with nothing cached, so changes to the file count at the next check.
 */
package velvivik.VideoFloatingPlayer.VideoPopupPlayer;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FavouritesManager {
    //plain text file in .BGvideo on external storage, one address a line
    File favouritesFile = new File(Environment.getExternalStorageDirectory(), ".BGvideo/favourites");

    boolean isFavourite(String url) {
        if (url == null) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(favouritesFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only whole lines match exactly, so a listed address does not cover its longer
                // sub-pages or other spellings.
                if (line.equals(url)) {
                    return true;
                }
            }
        } catch (IOException e) {//no favourites file yet
        }
        return false;
    }
}
