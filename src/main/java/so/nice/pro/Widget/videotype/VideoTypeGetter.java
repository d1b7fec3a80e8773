package so.nice.pro.Widget.videotype;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.download.SnifferRule;
import so.nice.pro.event.WebCodeGetter;

/**
 * 视频类型获取
 * <p>
 * 单独开启了线程进行检测
 * {@link VideoTypeGetter#getTypeTag(String)}获取文件后缀
 */
public class VideoTypeGetter extends Thread {
    private String TAG = "VideoTypeGetter";
    private final String url;
    private final VideoTypeListener listener;
    private OkHttpClient client;
    private ArrayList<SnifferRule> formats = new ArrayList<>();


    public VideoTypeGetter(String url, VideoTypeListener listener) {
        this.url = url;
        this.listener = listener;
        //okhttp实例
        client = WebCodeGetter.newClient(); //只使用 Http1

        //初始化各格式的Mime
        //必须用小写
        String[] mp4 = {"video/mp4", "application/mp4", "video/h264", "video/mpeg4", "application/octet-stream", "binary/octet-stream"};
        String[] m3u8 = {"application/vnd.apple.mpegurl", "application/mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl", "text/plain"};
        String[] flv = {"video/x-flv"};
        String[] avi = {"video/avi", "video/x-msvideo"};
        formats.add(new SnifferRule("m3u8", m3u8));
        formats.add(new SnifferRule("mp4", mp4));
        formats.add(new SnifferRule("flv", flv));
        formats.add(new SnifferRule("avi", avi));
    }

    /**
     * 检测视频类型
     *
     * @param videoUrl 视频地址
     */
    private void detectType(String videoUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);

        if (extension != null && !extension.equals("") && videoUrl.contains(extension)) {
            //url中有明显的后缀，使用后缀判断，不进行网络连接
            for (SnifferRule snifferRule : formats) {
                if (extension.toLowerCase().equals(snifferRule.getExtension())) {
                    StringDecoder.decode("");
                    listener.onVideoType(new VideoTypeResult(videoUrl, snifferRule.getExtension(), null));
                    return;
                }
            }
            //后缀不在支持列表中且不是php时，不再检测
            if (!TextUtils.isEmpty(extension) && !extension.equals("php")) {
                return;
            }
        }

        //无后缀或后缀为php，请求网络并根据Mime判断
        try {
            Request.Builder builder = new Request.Builder();
            builder.get();
            builder.url(videoUrl);
            Response response = client.newCall(builder.build()).execute();
            if (response.isSuccessful()) {
                MediaType mediaType = response.body().contentType();
                if (mediaType != null) {
                    String mimeType = mediaType.toString().toLowerCase();
                    String mimeInfo = "URLConnection mime=" + mimeType + StringDecoder.decode("") + videoUrl;
                    for (SnifferRule format : formats) {
                        for (String mime : format.getMimeTypes()) {
                            if (mimeType.equals(mime) || mimeType.contains(mime) && mimeType.contains("charset=utf-8")) {
                                StringDecoder.decode("");
                                listener.onVideoType(new VideoTypeResult(videoUrl, format.getExtension(), response));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            listener.onError("判断失败！");
            return;
        }
        listener.onError("无法判断视频类型！");
    }

    /**
     * 如果url中带有视频后缀
     * 获取视频后缀名
     *
     * @param url 网址
     * @return 有带后缀则返回后缀名
     */
    public static String getTypeTag(String url) {
        String tag;
        if (url.contains(".m3u8") || url.contains(".M3U8")) {
            tag = "PlwbUQ==";
        } else if (url.contains(".mp4") || url.contains(".MP4")) {
            tag = "Ph9a";
        } else if (url.contains(".avi") || url.contains(".AVI")) {
            tag = "MhkH";
        } else if (url.contains(".flv") || url.contains(".FLV")) {
            tag = "NQMY";
        } else {
            return null;
        }
        return StringDecoder.decode(tag);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        formats.clear();
        client.dispatcher();
    }

    @Override
    public void run() {
        super.run();
        detectType(url);
    }


}
