/*
 * Receives a readiness signal and VideoTask items passed one at a time.
 */
package so.nice.pro.Widget.callback;

import so.nice.pro.Widget.match.VideoTask;

public interface ItemCallback {
    void onReady();

    void onItem(VideoTask item);
}
