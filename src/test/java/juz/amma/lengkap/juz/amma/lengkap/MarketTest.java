/*
 * Checks where the two market entries at the end of the dashboard lead. Each uses its market: link
 * when an app handles that scheme, the Play web page as a fallback, and a toast when neither can
 * be opened. handle registers a stand-alone activity with a VIEW/DEFAULT filter for one scheme, so
 * the package manager resolves such intents to it.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * These fields are set when JUnit creates the test instance, which it does for each test, so
     * every test gets a fresh dashboard.
     */
    private final Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
    private final ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);

    private Intent tap(int position) {
        list.performItemClick(null, position, position);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private void handle(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName handler = new ComponentName("store.app", "store.app." + scheme);
        shadowOf(dashboard.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(dashboard.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void marketEntriesOpenTheirMarketLink() {
        handle("market");
        assertEquals("market://details?id=juz.amma.lengkap.juz.amma.lengkap", tap(22).getDataString());
        assertEquals("market://developer?id=juz.amma.lengkap", tap(23).getDataString());
    }

    @Test
    public void playWebPageIsTheFallbackThenAToast() {
        // With checkActivities on, an unresolved market: intent throws, and with only http
        // handled, entry 22 opens the Play web page instead.
        shadowOf(dashboard.getApplication()).checkActivities(true);
        handle("http");
        assertEquals("http://play.google.com/store/apps/details?id=juz.amma.lengkap.juz.amma.lengkap",
                tap(22).getDataString());

        // With the http handler removed nothing resolves, so tap 23 starts nothing and shows the
        // unable_to_open_market_link toast.
        shadowOf(dashboard.getPackageManager()).removeActivity(new ComponentName("store.app", "store.app.http"));
        assertNull(tap(23));
        assertEquals(dashboard.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
