/*
 * Launches the Dashboard activity under Robolectric and prints a text outline of its visible
 * window. main runs the nested Launch test through JUnitCore, prints each failure's stack trace to
 * standard error and exits with 0 on success or 1 otherwise. The test walks the view tree depth
 * first.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: launches the Dashboard under Robolectric and prints what the
 * screen shows. Run with the README's start command.
 */
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * setupActivity needs Robolectric's Android environment. JUnitCore only provides it because of
     * this runner annotation.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
            print(dashboard.getWindow().getDecorView(), "");
        }

        /**
         * Writes one line for each shown view worth describing. Children get the same indent as
         * their parent, so the outline comes out flat.
         */
        private static void print(View view, String indent) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Toolbars and lists print a summary and return without descending, so their inner
            // views are not printed a second time.
            if (view instanceof Toolbar) {
                System.out.println(indent + "[toolbar] " + ((Toolbar) view).getTitle());
                return;
            }
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                // A list whose adapter holds 3 items prints "[list of 3]", then lines "1." to "3."
                // with each item's toString.
                System.out.println(indent + "[list of " + list.getAdapter().getCount() + "]");
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    System.out.println(indent + "  " + (i + 1) + ". " + list.getAdapter().getItem(i));
                }
                return;
            }
            // TextViews with empty text print nothing. An image prints only when it has a
            // drawable, labelled with its content description, which can be null.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                System.out.println(indent + "[image " + view.getContentDescription() + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent);
                }
            }
        }
    }
}
