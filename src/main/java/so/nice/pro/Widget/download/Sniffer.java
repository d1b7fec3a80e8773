/*
 * Works through a queue of intercepted requests on its own thread. Each request taken is tested by
 * a VideoTypeGetter, and every video type it reports becomes a SniffResult posted to the default
 * EventBus. Errors post nothing.
 */
package so.nice.pro.Widget.download;

import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;

import so.nice.pro.Widget.videotype.VideoTypeGetter;
import so.nice.pro.Widget.videotype.VideoTypeListener;
import so.nice.pro.Widget.videotype.VideoTypeResult;

/**
 * 嗅探线程：从队列取出 WebView 拦截到的请求，由 VideoTypeGetter 按 SnifferRule 的后缀或 Content-Type
 * 判断是否视频，是视频则在 EventBus 上发出 SniffResult（tag 为所属的 VideoSniffer）
 */
public class Sniffer extends Thread {
    private final VideoSniffer owner;
    private final LinkedBlockingQueue<SniffRequest> queue;
    /**
     * Volatile so the loop sees a stop set by stopWorkers from another thread.
     */
    private volatile boolean stopped;

    public Sniffer(VideoSniffer owner, LinkedBlockingQueue<SniffRequest> queue) {
        this.owner = owner;
        this.queue = queue;
    }

    @Override
    public void run() {
        while (!stopped) {
            SniffRequest request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            new VideoTypeGetter(request.getUrl(), new VideoTypeListener() {
                @Override
                public void onError(String message) {
                }

                @Override
                public void onVideoType(VideoTypeResult result) {
                    SniffResult sniffResult = new SniffResult(owner, "", result.getType(), result.getUrl(), request.getHeaders());
                    sniffResult.setResponse(result.getResponse());
                    EventBus.getDefault().post(sniffResult);
                }
            }).run();
        }
    }

    public void stopWorkers() {
        // The flag alone would end the loop only after the next request arrives; the interrupt
        // also wakes a blocked take().
        stopped = true;
        interrupt();
    }
}
