/*
 * Robolectric tests that drive ShortVideoFragment with a cached subscription and with pages posted
 * on EventBus. The first test checks that the fast video list turns into chips, that a chip starts
 * PlayerActivity, and that a posted video page fills in the author header. The second test checks
 * that a results page with no links makes the fragment load again, and that this new load reads
 * the subscription afresh. Both tests use the subscription and hosting helpers from TvFragmentTest
 * and the event builder from SearchActivityTest.
 */
package so.nice.pro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import so.nice.pro.Activity.PlayerActivity;
import so.nice.pro.Activity.SearchActivityTest;
import so.nice.pro.R;
import so.nice.pro.Service.DownloadServiceTest;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoFragmentTest {
    @Test
    public void fastVideoListBecomesChipsThatOpenThePlayerAndAVideoPageShowsItsAuthor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nulling EventBus's static default instance makes getDefault build a new bus, so
        // fragments from earlier tests, still registered on the old bus, never receive the pages
        // posted here.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the recommended short videos are searched for on outside hosts: the setting that closes them keeps the run here
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("closeJingyanSv", true).commit();
        // Only fvName is read back, as the chip's text; the same helper also resets the shared
        // SubscribeManager so it sees this list.
        TvFragmentTest.subscribe(context, "fastVideoList", "[{\"fvName\":\"猫咪合集\",\"\":\"http://127.0.0.1:1/cat.mp4\"}]");
        ShortVideoFragment fragment = new ShortVideoFragment();
        // show returns only once the flow parent has a child, or after its polling runs out, so
        // the chip lookup below finds the rendered item.
        AppCompatActivity activity = TvFragmentTest.show(fragment, R.id.fragment_sv_parent);
        View root = fragment.getView();
        TextView chip = root.findViewById(R.id.item_flow_name);
        assertEquals("猫咪合集", chip.getText().toString());
        // The spinner is already off, which shows the load finished without waiting on the closed
        // outside search.
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.fragment_short_video_swipe_layout)).isRefreshing());
        chip.performClick();
        // Robolectric records the intent instead of launching anything, and getNextStartedActivity
        // returns that recorded intent.
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a card's source text is cut at hidden separator literals ("".substring(1) throws), so only the author header shows
        String page = "<div class=\"ident-info-nickname ident-over\">影视小编</div><div class=\"ident-img\" style=\"background:url(http://127.0.0.1:1/a.png)\"></div>"
                + "<div class=\"item-wrap\"><div data-url=\"http://127.0.0.1:1/v.mp4\"><img src=\"http://127.0.0.1:1/v.png\"><span class=\"duration\">03:15</span></div>"
                + "<p class=\"video-abstract spec-desc-elem\">《庆余年》名场面</p><p class=\"item-source-left line-clamp-1\">好看视频 2天前</p></div>";
        // The page event pairs the fragment with a source address and this HTML, and the fragment
        // handles it as a fetched page; the number is passed to the helper as is.
        EventBus.getDefault().post(SearchActivityTest.page(fragment, 571548177, "https://jingyan.baidu.com/video/1", page));
        // Runs the main-thread work the fragment queued in answer to the event, so the header is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("影视小编", ((TextView) root.findViewById(R.id.item_short_video_header_user_name)).getText().toString());
    }

    @Test
    public void aSearchWithNoLinksRetriesTheLoadWithoutTheCookie() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // This entry has only a name, and no setting is stored, so the load takes the cookie path
        // that the note below describes.
        TvFragmentTest.subscribe(context, "fastVideoList", "[{\"fvName\":\"猫咪合集\"}]");
        // with no cookie the load starts with a login in a web view, which loads nothing here
        ShortVideoFragment fragment = new ShortVideoFragment();
        TvFragmentTest.show(fragment, R.id.fragment_sv_parent);
        View root = fragment.getView();
        assertEquals("猫咪合集", ((TextView) root.findViewById(R.id.item_flow_name)).getText().toString());

        // the retry is a new load, which reads the list afresh
        TvFragmentTest.subscribe(context, "fastVideoList", "[{\"fvName\":\"狗狗合集\"}]");
        // A bare results page holds no links, which is the case that makes the fragment retry
        // without the cookie.
        EventBus.getDefault().post(SearchActivityTest.page(fragment, 287445282, "https://www.baidu.com/s?wd=1", "<html></html>"));
        // The reload finishes some time after the post, so this polls until the chip shows the
        // second list's name.
        DownloadServiceTest.waitFor(() -> root.findViewById(R.id.item_flow_name) != null
                && ((TextView) root.findViewById(R.id.item_flow_name)).getText().toString().equals("狗狗合集"));
    }
}
