/*
 * Checks that WrapRecyclerView keeps the right order when a header is removed. Two headers, a and
 * b, sit above a three-item adapter; after a is removed, b must be the first laid-out child.
 */
package so.nice.pro.Widget;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapRecyclerViewTest {
    @Test
    public void removedHeaderLeavesTheOtherOnTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WrapRecyclerView list = new WrapRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }
            public int getItemCount() {
                return 3;
            }
        });
        TextView a = new TextView(activity), b = new TextView(activity);
        list.addHeaderView(a);
        list.addHeaderView(b);
        // Idling the main looper runs the pending layout so the headers become children; the
        // second idle lays out again after the removal.
        shadowOf(Looper.getMainLooper()).idle();
        list.removeHeaderView(a);
        shadowOf(Looper.getMainLooper()).idle();
        // With a LinearLayoutManager and no scroll, child 0 is the topmost row.
        assertSame(b, list.getChildAt(0));
    }
}
