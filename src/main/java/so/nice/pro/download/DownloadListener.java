/*
 * Receives progress percentages and the final success or failure of a download.
 */
package so.nice.pro.download;

public interface DownloadListener {
    void onProgress(float progress);
    void onError(String err);

    void onComplete(boolean success);
}
