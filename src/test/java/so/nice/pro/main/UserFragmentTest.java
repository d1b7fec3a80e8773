/*
 * Robolectric tests of UserFragment. The first test seeds one history row, two download folders,
 * two player rows, two skip rows and a cached file. It then checks the three counts, the menu
 * items that open EnshrineActivity and SettingActivity, the share text placed on the clipboard,
 * and a clear-cache that empties the player and skip tables and the cache directory. The second
 * test calls showUpdateDialog directly with a version far above the app's own and checks that the
 * upgrade dialog appears.
 */
package so.nice.pro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import so.nice.pro.Activity.EnshrineActivity;
import so.nice.pro.Activity.SettingActivity;
import so.nice.pro.R;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;
import so.nice.pro.database.PlayerDao;
import so.nice.pro.database.PlayerItem;
import so.nice.pro.database.SkipDao;
import so.nice.pro.database.SkipItem;
import so.nice.pro.event.WebCodeGetterTest;
import lib.codec.base64.Base64Util;
import so.nice.pro.theme.AppLinks;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {
    @Test
    public void showsTheCountsOpensMenuScreensCopiesTheShareTextAndClearCacheEmptiesCachesAndThePlayerAndSkipTables() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A single history row is what makes the history count read "1".
        HistoryItem history = new HistoryItem();
        history.setId(1);
        history.setName("片");
        new HistoryDao(context).add(history);
        // The download count comes from folders under the 下载 external dir; these two episode
        // folders under one title and source give "2".
        new File(context.getExternalFilesDir("下载"), "片/源/1").mkdirs();
        new File(context.getExternalFilesDir("下载"), "片/源/2").mkdirs();
        PlayerDao playerDao = new PlayerDao(context);
        SkipDao skipDao = new SkipDao(context);
        // Two rows in each table let the clear be seen dropping both counts from 2 to 0.
        for (int id = 1; id <= 2; id++) {
            PlayerItem player = new PlayerItem();
            player.setId(id);
            player.setLabel("p" + id);
            player.setPosition(id);
            playerDao.add(player);
            SkipItem skip = new SkipItem();
            skip.setId(id);
            skip.setName("s" + id);
            skip.setTime(id);
            skipDao.add(skip);
        }
        // The file sits in a subfolder of the cache dir, so its deletion shows that the clear
        // reaches nested files.
        File cached = new File(context.getCacheDir(), "img/1.png");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        UserFragment fragment = new UserFragment();
        AppCompatActivity activity = TvFragmentTest.show(fragment, R.id.fragment_user_menu_layout);
        View root = fragment.getView();
        assertEquals("1", ((TextView) root.findViewById(R.id.fragment_user_history_count)).getText().toString());
        // No favourites are seeded, so the count is "0".
        assertEquals("0", ((TextView) root.findViewById(R.id.fragment_user_enshrine_count)).getText().toString());
        assertEquals("2", ((TextView) root.findViewById(R.id.fragment_user_download_count)).getText().toString());

        root.findViewById(R.id.fragment_user_enshrine).performClick();
        assertEquals(EnshrineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.user_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // share: the app's package address comes from the config note (its cache here) and goes to the clipboard
        WebCodeGetterTest.cache(context, AppLinks.getDecodedValue(), "{\"update\":{\"url\":\"https://pkg.example/app.apk\"}}");
        root.findViewById(R.id.user_shared).performClick();
        String shared = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // Only the text before the first '&' is compared: the share page address with download=
        // set to the Base64 of the package url. Anything after it is not checked.
        assertEquals("https://share.example/index/share.html?download=" + Base64Util.encode("https://pkg.example/app.apk"), shared.substring(0, shared.indexOf('&')));

        root.findViewById(R.id.user_clear_cache).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the clearing work queued on the main looper finish before the counts are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, playerDao.getCount());
        assertEquals(0, skipDao.getCount());
        assertFalse(cached.exists());
    }

    @Test
    public void aNewerVersionMarkedVisibleOpensTheUpdateDialog() throws Exception {
        UserFragment fragment = new UserFragment();
        TvFragmentTest.show(fragment, R.id.fragment_user_menu_layout);
        // 99.0 is taken to be above the installed version, and visible is true, which together are
        // the case that opens the dialog.
        fragment.showUpdateDialog(new JSONObject().put("version", "99.0").put("visible", true).put("info", "修复播放").put("url", "https://pkg.example/app.apk").put("title", "新版本"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button carries the upgrade label 升级.
        assertEquals("升级", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
