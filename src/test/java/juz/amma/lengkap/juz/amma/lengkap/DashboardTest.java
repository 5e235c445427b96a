/*
 * Opens the dashboard and checks its list: 24 entries, the names at positions 0 and 6, and that
 * tapping an entry starts the screen class with that name.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void listsEveryScreenAndStartsTheTappedOne() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("Audio304467", list.getAdapter().getItem(0));
        assertEquals("Html85203", list.getAdapter().getItem(6));

        // The tap passes a null view, so only position and id matter; getNextStartedActivity
        // removes the intent it returns, so the second check sees only the second tap.
        list.performItemClick(null, 6, 6);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Html85203.class.getName(), started.getComponent().getClassName());

        list.performItemClick(null, 0, 0);
        assertEquals(Audio304467.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
