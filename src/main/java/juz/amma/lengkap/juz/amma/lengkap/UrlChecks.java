/*
 * Static helpers the WebView screen calls to sort a link by its scheme and to turn it into a dial
 * target or toast text; none keeps state.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display text for the links a WebView screen is asked to open.
 */
public final class UrlChecks {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UrlChecks() {
    }

    /** True only for an app link, andromo://ScreenClassName[/page]. */
    public static boolean isAndromoUri(Uri uri) {
        // The comparison is case-sensitive, so a scheme written ANDROMO doesn't match.
        return "andromo".equals(uri.getScheme());
    }

    /** True for a link the WebView itself shows: a file or content page, or one without a scheme. */
    public static boolean isLocalUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "content".equals(scheme);
    }

    /** The dial target of a tel: link: the bare number, without its visual separators. */
    public static Uri toDialUri(Uri uri) {
        // The scheme-specific part is the text after tel:, so a link for 555-0100 dials 5550100.
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    /** The link as a reader would type it (escapes decoded). */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Text shortened for a toast: at most MAX_DISPLAY_LENGTH characters, cut ones marked by an ellipsis. */
    public static String formatForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // A 61-character text keeps its first 59 characters plus the ellipsis, 60 in all; null and
        // shorter text come back unchanged.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
