/*
 * Frame layout that lets the user swipe its content away to the right. onInterceptTouchEvent takes
 * over a gesture once it is a rightward move past the touch slop that is wider than it is tall.
 * onTouchEvent then moves the layout with the finger and, on release, calls the close listener
 * past a quarter of the width, or animates back otherwise.
 */
package so.nice.pro.Widget.SwipeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout that follows a swipe to the right and calls its close listener when the swipe ends
 * past a quarter of its width; a shorter swipe springs back.
 */
public class SwipeForExitLayout extends FrameLayout {

    public interface OnLayoutCloseListener {
        void onLayoutClose();
    }

    private OnLayoutCloseListener closeListener;
    private float downX;
    private float downY;
    private boolean dragging;
    /**
     * System touch slop in pixels: how far a finger must move before the gesture counts as a
     * swipe.
     */
    private final int touchSlop;

    public SwipeForExitLayout(Context context) {
        this(context, null);
    }

    public SwipeForExitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLayoutCloseListener(OnLayoutCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Re-evaluated on every move; e.g. with a slop of 16, dx 40 and dy 10 starts
                // dragging, while dx 40 and dy 50 does not.
                dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Leftward offsets clamp to 0, so the layout never moves left of its place.
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A cancel always springs back. For an up event with a width of 1080, dx must
                // exceed 270 to close.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 4f && closeListener != null) {
                    closeListener.onLayoutClose();
                } else {
                    animate().translationX(0).start();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
