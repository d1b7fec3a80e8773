/*
 * Adds pull-up-to-load-more to androidx's pull-to-refresh. dispatchTouchEvent remembers where each
 * gesture starts. In Mode.BOTH, an upward drag past the touch slop while the content is at its
 * bottom fires the load listener once and sets loading. The caller must call setLoading(false)
 * when the load ends, or no further load fires.
 */
package so.nice.pro.Widget.SwipeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Pull to refresh from the top (androidx's SwipeRefreshLayout), and in Mode.BOTH also pull up at
 * the end of the list to load more.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public enum Mode {
        PULL_FROM_START, BOTH
    }

    public interface OnLoadListener {
        void onLoad();
    }

    private Mode mode = Mode.PULL_FROM_START;
    private OnLoadListener loadListener;
    private boolean loading;
    private float downY;
    private final int touchSlop;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mode == Mode.BOTH && !loading
                && loadListener != null && downY - ev.getY() > touchSlop) {
            // the content is the last child: the refresh circle is added first
            View target = getChildAt(getChildCount() - 1);
            // canScrollVertically(1) is false once the content cannot move further down; e.g. with
            // a slop of 24 px, a finger down at y=800 and moved to y=770 gives 30 > 24 and reaches
            // this check.
            if (!target.canScrollVertically(1)) {
                setLoading(true);
                loadListener.onLoad();
            }
        }
        // Every event still goes to the parent, so pull-to-refresh keeps working beside the load
        // check.
        return super.dispatchTouchEvent(ev);
    }
}
