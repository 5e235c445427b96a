/*
 * Shows the titles of dashboard_titles in a list, and on a tap loads the class named at the same
 * position of dashboard_classes by reflection. An Activity subclass is started with an explicit
 * intent. Any other class is built with its no-argument constructor, and its runIntent(Context)
 * method is called with this screen. The two string arrays must line up index for index.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists every screen of the app. A tap starts the screen, or runs a market link.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Kept for onItemClick: adapter positions index straight into this array, so it needs at
        // least as many entries as dashboard_titles.
        this.classNames = getResources().getStringArray(R.array.dashboard_classes);
        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> cls = Class.forName(this.classNames[position]);
            if (Activity.class.isAssignableFrom(cls)) {
                startActivity(new Intent(this, cls));
            } else {
                // A non-Activity class needs a public no-argument constructor and a public
                // runIntent(Context) method.
                cls.getMethod("runIntent", android.content.Context.class).invoke(cls.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method, a failed construction, or an exception thrown inside
            // runIntent all land here, and the tap only logs.
            Log.e("Dashboard", "Unable to open " + this.classNames[position], e);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    public String[] getParentClassNamesArray() {
        // Empty: the dashboard has no screen above it.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }
}
