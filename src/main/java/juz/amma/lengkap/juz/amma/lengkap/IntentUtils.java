package juz.amma.lengkap.juz.amma.lengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents the screens start: market links and the links their pages hold.
 */
public final class IntentUtils {

    private static final String PACKAGE_PREFIX = "juz.amma.lengkap.juz.amma.lengkap.";

    private IntentUtils() {
    }

    /** This build is published on Play: it is neither the Amazon store's nor an alternate store's. */
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /** The Amazon product id for a Play sublink such as details?id=pkg: android?p=pkg, or "" when it names none. */
    public static String getAmazonProductId(String sublink) {
        // "details?id=pkg.name" gives "android?p=pkg.name"; a bare "details?id=", null or any
        // other form gives "".
        if (sublink != null && sublink.startsWith("details?id=") && sublink.length() > "details?id=".length()) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        return "";
    }

    /** No alternate store serves this build. */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        return null;
    }

    /** Opens primaryUri; when no app takes it, fallbackUrl; when none takes that either, a toast. */
    public static void openMarketLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, primaryUri));
        } catch (ActivityNotFoundException e) {
            try {
                // Reached only when no app handles primaryUri; the toast is the last resort when
                // fallbackUrl has no handler either.
                context.startActivity(viewIntent(context, fallbackUrl));
            } catch (ActivityNotFoundException fallbackNotFound) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens an app link, andromo://ScreenClassName[/page]: starts that screen of this app, handing the page on as
     * the NAVIGATION_PAGE extra. False when the link names no screen or the screen cannot be started.
     */
    public static boolean openAndromoUri(Context context, Uri uri) {
        try {
            Class<?> screen = Class.forName(PACKAGE_PREFIX + uri.getHost());
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            Intent intent = new Intent(context, screen);
            String page = uri.getPath();
            if (page != null && !page.equals("")) {
                intent.putExtra(PACKAGE_PREFIX + "NAVIGATION_PAGE", page);
            }
            context.startActivity(intent);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that hands an sms:/smsto: link to a messaging app. */
    public static Intent createIntent(Uri uri, String scheme) {
        // The Uri is passed whole, so the scheme it already carries decides which apps match.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Shows url in the browser; throws ActivityNotFoundException when no app views it. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
