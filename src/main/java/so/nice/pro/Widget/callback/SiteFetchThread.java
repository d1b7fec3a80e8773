/*
 * Worker thread that runs a subclass's fetch on its own thread and receives WebCodeGetter results
 * over the default EventBus. Result events are delivered on the main thread, and only those whose
 * data is this instance reach onSuccess or onFailure. cancelFetch stops that delivery and
 * interrupts the thread.
 */
package so.nice.pro.Widget.callback;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import so.nice.pro.event.WebCodeFailure;
import so.nice.pro.event.WebCodeGetter;
import so.nice.pro.event.WebCodeSuccess;

public abstract class SiteFetchThread extends Thread {
    private WebCodeGetter helper;

    public SiteFetchThread(Context context) {
        // Registers at construction, before start() can be called, so no result posted once
        // fetching begins is missed.
        EventBus.getDefault().register(this);
        helper = new WebCodeGetter(this,context);
    }

    @Override
    public void run() {
        super.run();
        fetch(helper);
    }

    protected abstract void fetch(WebCodeGetter helper);

    protected abstract void onSuccess(WebCodeSuccess event);

    protected abstract void onFailure(WebCodeFailure event);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(WebCodeSuccess event) {
        // events are broadcast; only handle the ones issued for this thread
        if (event.getData() != SiteFetchThread.this)
            return;
        onSuccess(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(WebCodeFailure event) {
        if (event.getData() != SiteFetchThread.this)
            return;
        onFailure(event);
    }

    /**
     * Unregisters first, so no further result reaches this object, then interrupts the thread.
     */
    public void cancelFetch() {
        EventBus.getDefault().unregister(this);
        interrupt();
    }
}
