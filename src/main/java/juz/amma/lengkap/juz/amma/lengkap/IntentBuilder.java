/*
 * Both methods hand back the Uri they are given, unchanged, so a link leaves the screen exactly as
 * the page holds it.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.net.Uri;

/**
 * The Uris a WebView screen hands to other apps.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /** The Uri an intent carries for a link: same scheme and target. The tag names the link kind and is not used. */
    public static Uri buildUri(Uri uri, int tag) {
        return uri;
    }

    /** The Uri the browser gets for a link the screen does not show itself. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
