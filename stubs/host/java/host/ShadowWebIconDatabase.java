// Robolectric shadow: Robolectric has no WebView provider, so WebIconDatabase.getInstance() gets this
// stand-in, which keeps no icons.
package host;

import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    @Implementation
    protected static WebIconDatabase getInstance() {
        // Returns a new object on every call, unlike the framework, which hands out one shared
        // instance.
        return new WebIconDatabase() {
            public void open(String path) { }
            public void close() { }
            public void removeAllIcons() { }
            public void requestIconForPageUrl(String url, IconListener listener) { }
            public void bulkRequestIconForPageUrl(android.content.ContentResolver cr, String where, IconListener listener) { }
            public void retainIconForPageUrl(String url) { }
            public void releaseIconForPageUrl(String url) { }
        };
    }
}
