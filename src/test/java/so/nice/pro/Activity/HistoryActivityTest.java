/*
 * Robolectric tests of the history and favourites lists: rows are added through the DAOs, the
 * screen is built, and the test reads rows straight from the list adapter and clicks their views.
 * The two screens share one layout, so the same ids and helpers serve both. Each case counts rows
 * from zero, so it relies on starting with empty tables.
 */
package so.nice.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import so.nice.pro.R;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.EnshrineItem;
import so.nice.pro.database.HistoryDao;
import so.nice.pro.database.HistoryItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private final HistoryDao historyDao = new HistoryDao(RuntimeEnvironment.getApplication());

    private void addHistory(String name, String href) {
        HistoryItem item = new HistoryItem();
        // maxId plus one gives each added row a fresh id.
        item.setId(historyDao.maxId() + 1);
        item.setName(name);
        item.setHref(href);
        // The picture address points at the local machine, so any image load stays off the
        // network.
        item.setSrc("http://127.0.0.1:9/" + name + ".jpg");
        item.setYear("2020");
        historyDao.add(item);
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.store_listview);
        // Builds a new row view from the adapter on each call, so it reflects the data after a
        // change.
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.item_data_name)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Long-presses a row and confirms the delete dialog. */
    private static void longPressDelete(View row) {
        row.findViewById(R.id.item_data_href).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion that the dialog posted to the main thread before the caller counts
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsAreNewestFirstAndOpenTheirPageOrASearch() {
        addHistory("a", "");
        addHistory("b", "http://127.0.0.1/b");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // b was added last, so it heads the newest-first list.
        assertEquals("b", name(row(activity, 0)));

        row(activity, 0).findViewById(R.id.item_data_href).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b", page.getStringExtra("url"));
        assertEquals("b", page.getStringExtra("title"));
        assertEquals("http://127.0.0.1:9/b.jpg", page.getStringExtra("src"));
        assertEquals("2020", page.getStringExtra("year"));

        // Row a has an empty address, so clicking it searches for its name instead of opening a
        // page.
        row(activity, 1).findViewById(R.id.item_data_href).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("a", search.getStringExtra("searchName"));
    }

    @Test
    public void editModeDeletesCheckedRowsAndALongPressDeletesOne() {
        for (String name : new String[]{"a", "b", "c", "d"}) addHistory(name, "");
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The first press of the remove button enters edit mode; a later press deletes the checked
        // rows.
        click(activity, R.id.store_remove);
        click(activity, R.id.store_all_check);
        // Two presses select everything and then nothing, so the label reads "全选" again.
        click(activity, R.id.store_all_check);
        assertEquals("全选", ((TextView) activity.findViewById(R.id.store_all_check)).getText().toString());
        ((CheckBox) row(activity, 1).findViewById(R.id.item_data_checkbox)).setChecked(true);
        click(activity, R.id.store_remove);
        // The list is d, c, b, a; checking row 1 removes c, so b moves up to row 1.
        assertEquals(3, historyDao.count());
        assertEquals("b", name(row(activity, 1)));

        longPressDelete(row(activity, 0));
        assertEquals(2, historyDao.count());
        // The long press removed d from the top, leaving b first.
        assertEquals("b", name(row(activity, 0)));

        click(activity, R.id.store_remove);
        click(activity, R.id.store_all_check);
        click(activity, R.id.store_remove);
        assertEquals(0, historyDao.count());
        // With no rows left, the empty-state view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.store_have_not).getVisibility());
    }

    @Test
    public void favouritesListOpenAndDeleteTheirOwnRows() {
        addHistory("history", "");
        EnshrineDao enshrineDao = new EnshrineDao(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"x", "y"}) {
            EnshrineItem item = new EnshrineItem();
            item.setId(enshrineDao.maxId() + 1);
            item.setName(name);
            item.setHref("http://127.0.0.1/" + name);
            enshrineDao.add(item);
        }
        EnshrineActivity activity = Robolectric.buildActivity(EnshrineActivity.class).setup().get();
        assertEquals("我的收藏", ((TextView) activity.findViewById(R.id.store_actionbar_name)).getText().toString());
        // Favourites are newest first too: y comes before x.
        assertEquals("y", name(row(activity, 0)));
        row(activity, 1).findViewById(R.id.item_data_href).performClick();
        // A favourite row with an address opens its page, passing the address as the "url" extra.
        assertEquals("http://127.0.0.1/x", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        longPressDelete(row(activity, 0));
        assertEquals(1, enshrineDao.count());
        assertEquals("x", enshrineDao.listRange(0, 1).get(0).getName());
        // Deleting a favourite leaves the history table untouched.
        assertEquals(1, historyDao.count());
    }
}
