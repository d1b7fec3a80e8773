package so.nice.pro.Activity;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import so.nice.pro.R;
import so.nice.pro.database.EnshrineDao;
import so.nice.pro.database.HistoryItem;

/**
 * Favourites: the history screen over EnshrineDao. The enshrine table has the history columns, so
 * its rows are carried over as HistoryItem.
 */
public class EnshrineActivity extends HistoryActivity {
    private EnshrineDao enshrineDao;

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.store_actionbar_name)).setText("我的收藏");
        enshrineDao = new EnshrineDao(this);
    }

    @Override
    protected ArrayList<HistoryItem> listItems() {
        // Reads rows 0 to maxId() and copies each into a HistoryItem through JSON, so fields carry
        // over by matching names.
        return new ArrayList<>(JSON.parseArray(JSON.toJSONString(enshrineDao.listRange(0, enshrineDao.maxId())), HistoryItem.class));
    }

    @Override
    protected void deleteItems(Integer[] ids) {
        enshrineDao.deleteByIds(ids);
    }
}
