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
                context.startActivity(viewIntent(context, fallbackUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
