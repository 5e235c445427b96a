/*
 * Checks the HTML screens under Robolectric: that each one opens from the dashboard and loads its
 * own index.html, how the WebView client handles page loads, refresh and the back key, and how
 * each link scheme reaches an outside app, another screen or a toast. open turns a started intent
 * into a running activity of the class it names. page reads the asset behind a loaded URL, so page
 * content is checked without a real WebView rendering it.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {

    /**
     * Loaded URLs begin with this prefix, and page strips it to get the asset path.
     */
    private static final String ASSETS = "file:///android_asset/";

    private static Activity open(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume with the given intent, so
        // extras such as the navigation page reach it.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /** The page's text, read from the app's assets as the WebView would load it. */
    private static String page(Activity screen, String url) throws Exception {
        try (InputStream in = screen.getAssets().open(url.substring(ASSETS.length()))) {
            // With \A, the start of input, as delimiter, next returns the whole stream as one
            // token; an empty asset would make next throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void everyScreenOpensFromTheDashboardAndLoadsItsPage() throws Exception {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        String[] classes = dashboard.getResources().getStringArray(R.array.dashboard_classes);
        int screens = 0;
        for (int i = 0; i < classes.length; i++) {
            // Only dashboard entries whose class name contains ".Html" are HTML screens; 16 are
            // expected.
            if (!classes[i].contains(".Html")) {
                continue;
            }
            list.performItemClick(null, i, i);
            Activity screen = open(shadowOf(dashboard).getNextStartedActivity());
            // The simple class name, such as Html85203, names both the asset folder and the
            // expected title.
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            String url = shadowOf(webView(screen)).getLastLoadedUrl();
            assertEquals(ASSETS + name + "/index.html", url);
            assertTrue(name, page(screen, url).contains("<title>" + name + "</title>"));
            assertEquals(name, screen.getTitle().toString());
            screens++;
        }
        assertEquals(16, screens);
    }

    @Test
    public void refreshReloadsWithASpinnerAndBackWalksHistory() throws Exception {
        Html85203 screen = Robolectric.setupActivity(Html85203.class);
        WebView view = webView(screen);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();

        // The page's own link stays in the WebView, which then holds two pages.
        String index = web.getLastLoadedUrl();
        String page2 = ASSETS + "Html85203/page2.html";
        // False means the WebView loads the link itself; calling page also fails the test if
        // page2.html is not among the assets.
        assertFalse(client.shouldOverrideUrlLoading(view, page2));
        page(screen, page2);
        // History holds index then page2, so the first back has a page to return to.
        web.pushEntryToHistory(index);
        web.pushEntryToHistory(page2);

        // Starting a page load expands the refresh item's action view as a spinner, and finishing
        // collapses it.
        client.onPageStarted(view, page2, null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(view, page2);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());

        // Back counts only as a down and up pair; the first goes back to index without finishing,
        // the second, with no history left, finishes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(index, view.getUrl());
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachLinkKindReachesItsAppOrItsToast() throws Exception {
        // The third column is null where the sent data equals the link; the tel row shows the
        // dashes being dropped, so tel:+1-555-0100 is sent as tel:+15550100.
        String[][] links = {
                // link, action, data, toast when no app takes it
                {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100", "No dialer is available."},
                {"mailto:info@example.com", Intent.ACTION_VIEW, null, "No email client is configured."},
                {"geo:0,0?q=Mecca", Intent.ACTION_VIEW, null, "No app found to open the map location."},
                {"sms:+15550100", Intent.ACTION_SENDTO, null, "No app found to open the link."},
                {"market://details?id=juz.amma.lengkap.juz.amma.lengkap", Intent.ACTION_VIEW, null, "No app found to open the market link."},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, null, "No app found to open the link."},
        };
        Html85203 screen = Robolectric.setupActivity(Html85203.class);
        WebView view = webView(screen);
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            Intent sent = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[1], sent.getAction());
            assertEquals(link[2] != null ? link[2] : link[0], sent.getDataString());
        }
        // about:blank replays the last app link.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("vnd.youtube:abc", shadowOf(screen).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an activity that nothing resolves throws, so each link
        // below falls back to its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());
        }
        // A link to an unknown screen is still consumed, shows the failure toast and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "andromo://NoSuchScreen/page2.html"));
        assertEquals("Failed to open andromo://NoSuchScreen/page2.html", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void andromoLinkOpensTheNamedScreenAtItsPage() throws Exception {
        Html85558 screen = Robolectric.setupActivity(Html85558.class);
        WebView view = webView(screen);
        // The link tested here is the one the shipped page actually contains.
        assertTrue(page(screen, shadowOf(view).getLastLoadedUrl()).contains("href=\"andromo://Html85203/page2.html\""));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "andromo://Html85203/page2.html"));

        Intent sent = shadowOf(screen).getNextStartedActivity();
        // The extra carries the path part of the link, and the target screen joins it to its own
        // folder, giving Html85203/page2.html.
        assertEquals("/page2.html", sent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE"));
        Activity target = open(sent);
        String url = shadowOf(webView(target)).getLastLoadedUrl();
        assertEquals(ASSETS + "Html85203/page2.html", url);
        assertTrue(page(target, url).contains("Html85203, page 2"));
    }
}
