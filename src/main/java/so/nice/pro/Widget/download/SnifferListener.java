package so.nice.pro.Widget.download;

public interface SnifferListener {
    void onSniffStart();

    void onSniffed(SniffResult2 result);

    /**
     * 嗅探失败或超时的提示
     */
    void onUrl(String message);
}
