package so.nice.pro.Widget.videotype;

public interface VideoTypeListener {
    /**
     * 识别出视频类型
     */
    void onVideoType(VideoTypeResult result);

    /**
     * 识别失败
     */
    void onError(String errInfo);
}
