/*
 * Exercises the DAOs for history, favourites, search words, local files, playback positions and
 * skip times. Each test gives new rows the id maxId() + 1, adds them, then checks them through
 * finders, counts, updates and deletes.
 */
package so.nice.pro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyIsStoredListedCountedAndDeleted() {
        HistoryDao dao = new HistoryDao(context);
        for (String name : new String[]{"a", "b", "c"}) {
            HistoryItem item = new HistoryItem();
            item.setId(dao.maxId() + 1);
            item.setName(name);
            item.setHref("http://127.0.0.1/" + name);
            dao.add(item);
        }
        // Three adds give exactly 3, which assumes the table starts each test empty.
        assertEquals(3, dao.count());
        // listRange takes an offset, then a count: offset 3 - 1 = 2 with count 1 yields only the
        // last row added, c.
        ArrayList<HistoryItem> last = dao.listRange((int) dao.count() - 1, 1);
        assertEquals("c", last.get(0).getName());
        HistoryItem b = dao.findByName("b");
        b.setYear("2020");
        // The changed item is written back under its own id, so a fresh lookup sees the new year.
        dao.updateById(b, b.getId());
        assertEquals("2020", dao.findByName("b").getYear());
        // Ids are looked up by name and passed boxed; deleting two of the three rows leaves 1.
        dao.deleteByIds(new Integer[]{dao.findIdByName("a"), dao.findIdByName("c")});
        assertEquals(1, dao.count());
        assertNull(dao.findByName("a"));
    }

    @Test
    public void favouritesAreStoredAndDeletedByName() {
        EnshrineDao dao = new EnshrineDao(context);
        EnshrineItem item = new EnshrineItem();
        item.setId(dao.maxId() + 1);
        item.setName("x");
        dao.add(item);
        assertEquals(1, dao.count());
        // A count larger than the rows present just returns the rows that exist.
        assertEquals("x", dao.listRange(0, 10).get(0).getName());
        dao.deleteByName("x");
        assertEquals(0, dao.count());
    }

    @Test
    public void searchWordsAreStoredFoundAndDeleted() {
        SearchDao dao = new SearchDao(context);
        SearchHistoryItem item = new SearchHistoryItem();
        item.setId(dao.maxId() + 1);
        item.setInfo("word");
        dao.add(item);
        assertEquals(1, dao.count());
        assertEquals("word", dao.listRange(0, 5).get(0).getInfo());
        dao.deleteByIds(new Integer[]{dao.findIdByInfo("word")});
        assertEquals(0, dao.count());
    }

    @Test
    public void localFilesPositionsAndSkipTimesAreKept() {
        LocalDao local = new LocalDao(context);
        LocalItem file = new LocalItem();
        file.setId(local.maxId() + 1);
        file.setName("n");
        file.setSource("s");
        file.setItem("i");
        local.add(file);
        assertEquals("s", local.findByName("n").getSource());
        local.deleteByName("n");
        assertNull(local.findByName("n"));

        PlayerDao player = new PlayerDao(context);
        PlayerItem position = new PlayerItem();
        position.setId(player.maxId() + 1);
        position.setLabel("n-1");
        position.setPosition(42);
        player.add(position);
        position.setPosition(43);
        // update rewrites the existing row: the count below stays 1 and the stored position
        // becomes 43.
        player.update(position);
        assertEquals(Integer.valueOf(43), player.findPositionByLabel("n-1"));
        // This DAO counts through getCount rather than count.
        assertEquals(1, player.getCount());
        player.deleteByIds(new Integer[]{player.findIdByLabel("n-1")});
        assertEquals(0, player.getCount());

        SkipDao skip = new SkipDao(context);
        SkipItem time = new SkipItem();
        time.setId(skip.maxId() + 1);
        time.setName("n");
        time.setTime(90);
        skip.add(time);
        // The time comes back boxed, as stored: 90.
        assertEquals(Integer.valueOf(90), skip.findTimeByName("n"));
        assertEquals(1, skip.getCount());
    }
}
