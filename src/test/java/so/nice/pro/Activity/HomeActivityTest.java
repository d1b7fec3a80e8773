/*
 * Robolectric tests of the main screen. One walks its bottom bar, shortcut buttons and the
 * scan-to-subscribe path. The other runs every tab and a trip to another screen and back, checking
 * that nothing fails. Started screens are read from Robolectric's record of launched intents
 * rather than run, except where a case builds one itself.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.yzq.zxinglibrary.android.CaptureActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import so.nice.pro.APPAplication;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadServiceTest;
import so.nice.pro.Widget.note.WebCodeLoader;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Pops the next recorded launch and returns its target class name.
     */
    private static String next(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsTheBottomBarTabsSwitchPagesButtonsOpenScreensAndAScannedSubscriptionOpensSubscribe() {
        Context context = RuntimeEnvironment.getApplication();
        // the quick-view tab fetches from outside hosts: the setting that closes it keeps the run here
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("closeSpeedPlay", true).commit();
        // Both permissions are granted before the screen is built, so setup sees them as already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work that setup posted to the main thread before the bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout bar = activity.findViewById(R.id.home_bottombar_parent);
        String[] titles = {"首页", "直播", "我的"};
        assertEquals(titles.length, bar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) bar.getChildAt(i).findViewById(R.id.item_buttombar_text)).getText().toString());
        }
        ViewPager pager = activity.findViewById(R.id.home_viewpager);
        assertEquals(0, pager.getCurrentItem());
        bar.getChildAt(2).findViewById(R.id.item_buttombar_layout).performClick();
        assertEquals(2, pager.getCurrentItem());

        ShadowActivity shadow = shadowOf(activity);
        // Drops launches made during setup, so each next() below returns the screen that its own
        // click opened.
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.main_download).performClick();
        assertEquals(DownloadActivity.class.getName(), next(shadow));
        activity.findViewById(R.id.main_history).performClick();
        assertEquals(HistoryActivity.class.getName(), next(shadow));
        activity.findViewById(R.id.actionbar_search_bar).performClick();
        assertEquals(SearchActivity.class.getName(), next(shadow));

        activity.findViewById(R.id.action_bar_scan).performClick();
        // The scan screen is started for a result, so it is taken from the for-result record.
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Feeds back a scan result as the scanner would, with the text under "codedContent".
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "SonicePro://aGVsbG8="));
        Intent subscribe = shadow.getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        // The scanned text reaches the subscribe screen unchanged.
        assertEquals("SonicePro://aGVsbG8=", subscribe.getStringExtra("subscribe"));
    }

    @Test
    public void asLaunchedEveryTabACategoryAndAScreenOpenedAndLeftRunWithoutAnError() throws Exception {
        // a new start: no note loader, subscriber or retry flag left from the other case
        APPAplication.serverSwitchTried = false;
        // With the default bus cleared, the next EventBus.getDefault() builds a new one, so
        // subscribers registered in the other case are gone.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(WebCodeLoader.class, "instance", null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        // the config note can't be had here: its failure builds the home tab's category pages
        LinearLayout pages = activity.findViewById(R.id.fragment_main_pages_bar);
        // Waits for the bar to hold more than one page rather than checking right after setup.
        DownloadServiceTest.waitFor(() -> pages.getChildCount() > 1);
        LinearLayout bar = activity.findViewById(R.id.home_bottombar_parent);
        ViewPager pager = activity.findViewById(R.id.home_viewpager);
        // Clicks the tabs from last to first, idling after each so its page is built, and ends on
        // the first tab.
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            bar.getChildAt(i).findViewById(R.id.item_buttombar_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
        // Presses the button on the second category page.
        pages.getChildAt(1).findViewById(R.id.tips_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.main_history).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        // Stops the home screen and runs the history screen through its whole life, as when the
        // user opens it and backs out.
        home.pause().stop();
        Robolectric.buildActivity(HistoryActivity.class, history).setup().pause().stop().destroy();
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // On returning, the pager is still on the first tab.
        assertEquals(0, pager.getCurrentItem());
    }
}
