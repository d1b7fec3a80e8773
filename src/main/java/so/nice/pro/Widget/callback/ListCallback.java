/*
 * Receives VideoTask entries one at a time and a completion signal.
 */
package so.nice.pro.Widget.callback;

import so.nice.pro.Widget.match.VideoTask;

public interface ListCallback {
    void onDone();

    void onEntry(VideoTask task);
}
