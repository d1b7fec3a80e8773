/*
 * Callbacks for a sniff's start, each found video, and its failure.
 */
package so.nice.pro.Widget.download;

public interface SnifferListener {
    void onSniffStart();

    void onSniffed(SniffedVideo result);

    /**
     * 嗅探失败或超时的提示
     */
    void onSniffFailed(String message);
}
