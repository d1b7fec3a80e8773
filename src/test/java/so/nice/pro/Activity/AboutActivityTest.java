/*
 * Checks that the about screen's text block joins the app name, the version line and the home page
 * address, one per line.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import so.nice.pro.R;
import so.nice.pro.theme.AppLinks;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void aboutShowsNameVersionAndHomePage() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The home page comes from AppLinks, so the expected text follows whatever address it
        // returns.
        assertEquals(activity.getString(R.string.app_name) + "\n版本 1.0\n" + AppLinks.getHomeUrl(),
                ((TextView) activity.findViewById(R.id.about_text)).getText().toString());
    }
}
