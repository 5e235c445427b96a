/*
 * Works the same way as Market243905 but reads the Market244239_sublink resource. It picks an
 * Amazon, alternate-store or Play market link from the store type, then passes a native link plus
 * a web fallback to IntentUtils.openMarketLink. An empty Amazon product id gives a toast, and an
 * empty alternate-store URL does nothing.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.Context;
import android.widget.Toast;

public class Market244239 {
    public Market244239() {
    }

    public void runIntent(final Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market244239_sublink);
        if (IntentUtils.isAmazonStore()) {
            String productId = IntentUtils.getAmazonProductId(sublink);
            if (productId.length() > 0) {
                IntentUtils.openMarketLink(context, "amzn://apps/"+productId, "http://www.amazon.com/gp/mas/dl/"+productId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentUtils.isAlternateStore()) {
            String launchUrl = IntentUtils.getAlternateStoreUrl(context, sublink);
            if (launchUrl != null && !launchUrl.equals("")) {
                IntentUtils.openMarketLink(context, launchUrl, launchUrl);
            }
        }
        else {
            String marketLink = "market://"+sublink;
            String webLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + sublink;
            }
            else if (sublink.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + sublink;
            }
            else {
                webLink = "http://play.google.com/store/" + sublink;
            }
            IntentUtils.openMarketLink(context, marketLink, webLink);
        }
    }
}
