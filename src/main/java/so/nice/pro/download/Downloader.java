/*
 * Downloads one URL into saveDir/fileName with OkHttp. When the length is unknown it reads the
 * body as a single stream; otherwise it splits the file into byte ranges that parallel
 * DownloadThread workers write into one preallocated file. start() makes the first request on a
 * background thread, and a Timer reports the shared downloadedLength as a percentage every 1.5 s.
 * Each worker keeps its byte count in an "<index>.son" file beside the download, so a later
 * start() on the same directory resumes each range. The last worker to finish deletes those files,
 * calls onComplete(true) and cancels the timer. Set the listener, headers and thread count before
 * calling start().
 */
package so.nice.pro.download;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Downloader {

    private static final String TAG_PREFIX = "Downloader：";
    /**
     * Number of range workers; start() may replace it with a count derived from the files already
     * in saveDir.
     */
    private int threadCount = 4;        //线程数
    private DownloadThread[] threads;        //线程数组
    private String url;         //下载的路径url
    private File saveDir;          //保存文件目录
    /**
     * Each worker that ends its range normally adds one to this under a lock; it goes back to zero
     * once all have finished.
     */
    private int finishedCount = 0;        //当前下载完成的线程个数
    /**
     * Denominator for progress; it holds Integer.MIN_VALUE when the server gives no content
     * length.
     */
    private long totalLength = 0;   //文件总大小
    /**
     * Bytes written so far by all workers together, including bytes restored from the progress
     * files; the progress timer reads it.
     */
    private long downloadedLength = 0;          //当前已经完成的总大小
    /**
     * Marked volatile so a flag set by pause() on another thread is seen by the workers' write
     * loops.
     */
    private volatile boolean paused = false;         //下载暂停的标志
    private DownloadListener listener;
    private Map<String, String> headers;
    private String fileName;
    private OkHttpClient client;
    /**
     * If the caller passes a response, start() reuses it instead of making the first request.
     */
    private Response response;
    private Timer timer;

    public Downloader(Response response, String url, File saveDir, String fileName) {
        this(url, saveDir, fileName);
        this.response = response;
    }

    public Downloader(String url, File saveDir, String fileName) {
        this.url = url;
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
        this.fileName = fileName;
        this.saveDir = saveDir;

        // One client serves the first request and every range request: HTTP/1.1 only, retry on
        // connection failure, 15-second connect timeout.
        OkHttpClient.Builder aBuilder = new OkHttpClient.Builder();
        aBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        aBuilder.retryOnConnectionFailure(true);
        // 设置超时时间
        aBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        client = aBuilder.build();
    }

    /**
     * Turns downloadedLength/totalLength into a percentage with at most two decimals; for example
     * 512 of 2048 bytes formats as "25" and is passed on as 25.0. A parse failure is printed and
     * that tick is skipped.
     */
    private void reportProgress() {
        try {
            NumberFormat numFormat = NumberFormat.getInstance(Locale.US);
            numFormat.setMaximumFractionDigits(2);
            // NumberFormat output is parsed back to a float, so it is written with a decimal point
            // whatever the device's locale.
            String progressString = numFormat.format((float) downloadedLength / (float) totalLength * 100);
            float progress = Float.parseFloat(progressString);
            if (listener != null) {
                listener.onProgress(progress);
            }
            System.out.println(TAG_PREFIX + progressString + "%");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the download as failed by stopping the progress timer and reporting onComplete(false);
     * start() must already have created the timer.
     */
    private void notifyFailure() {
        timer.cancel();
        if (listener != null) {
            listener.onComplete(false);
        }
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }


    public void start() {
        // The directory should hold the target file plus one ".son" file per worker. Any other
        // non-empty count than threadCount+1 is taken as left by an earlier run, so 3 entries with
        // threadCount 4 set threadCount to 2 and the saved ranges line up.
        File[] oldFiles = saveDir.listFiles();
        int oldLength = oldFiles.length;
        //根据目录中已有的进度文件恢复上次下载使用的线程数
        if (oldLength != threadCount + 1 && oldLength != 1 && oldLength != 0) {
            threadCount = oldLength - 1;
        }

        // Progress ticks begin 1.5 s after start() and repeat every 1.5 s until a completion or
        // failure path cancels the timer.
        timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportProgress();
            }
        }, 1500, 1500);

        // The first request and the range split run off the caller's thread because execute()
        // blocks.
        new Thread() {

            @Override
            public void run() {
                try {
                    if (response==null){
                        Request.Builder aBuilder = new Request.Builder();
                        aBuilder.get();
                        aBuilder.url(url);
                        applyHeaders(aBuilder);
                        response = client.newCall(aBuilder.build()).execute();
                        if (!response.isSuccessful()) {
                            notifyFailure();
                            return;
                        }
                    }

                    // After redirects the response's request URL is the final one, so range
                    // requests go there directly.
                    url = response.request().url().toString();
                    long length = response.body().contentLength();

                    // contentLength() is -1 when unknown; ranges can't be computed then, so the
                    // body is streamed whole.
                    if (0 >= length) {
                        totalLength = Integer.MIN_VALUE;
                        downloadSingle(response);
                    } else {
                        totalLength = length;


                        downloadMultiple(totalLength);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    notifyFailure();
                }
            }
        }.start();
    }

    /**
     * Cancels the timer and tells each worker to leave its loop and stop. A stopped worker returns
     * without deleting its progress file, so a later start() resumes from it. The loop ends at the
     * first null slot.
     */
    public void stop() {
        if (timer!=null){
            timer.cancel();
        }

        if (threads != null) {
            for (DownloadThread aThread : threads) {
                if (aThread == null) {
                    return;
                }
                aThread.running = false;
                aThread.interrupt();
            }

        }
    }

    /**
     * Copies the whole body into saveDir/fileName in 1 MiB chunks, replacing any existing file,
     * and adds each chunk to downloadedLength for the timer. It then reports success and cancels
     * the timer. No resume data is kept on this path.
     */
    public void downloadSingle(Response response) throws IOException {
        File file = new File(saveDir + File.separator + fileName);
        InputStream inputStream = response.body().byteStream();

        FileOutputStream fos = new FileOutputStream(file);
        byte[] bytes = new byte[1024 * 1024];
        int len;

        while ((len = inputStream.read(bytes)) != -1) {
            fos.write(bytes, 0, len);
            downloadedLength += len;
        }
        fos.flush();
        fos.close();
        inputStream.close();

        if (listener != null) {
            listener.onComplete(true);
        }
        timer.cancel();
    }

    /**
     * Both the first request and every range request pass through here, so they all carry the same
     * caller headers.
     */
    public void applyHeaders(Request.Builder aBuilder) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                aBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Setting the length first lets each worker seek to its own offset and write in any order into
     * the same file. The handle is closed because each worker opens its own.
     */
    public void downloadMultiple(long fileLength) throws IOException {
        RandomAccessFile threadfile;
        //创建一个大小和下载文件一样大小的文件
        File file = new File(saveDir + File.separator + fileName);
        threadfile = new RandomAccessFile(file, "rwd");
        threadfile.setLength(fileLength);
        threadfile.close();

        // The ranges are equal blocks, with the last worker also taking the remainder: 10 bytes
        // over 4 workers gives block 2 and ranges 0-1, 2-3, 4-5, 6-9. The ends are inclusive, as
        // the HTTP Range header expects.
        long block = fileLength / threadCount;
        threads = new DownloadThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            long startPosition = i * block;
            long endPosition = (i + 1) * block - 1;
            if (i == (threadCount - 1)) {
                endPosition = fileLength - 1;
            }
            threads[i] = new DownloadThread(startPosition, endPosition, i);
            threads[i].start();
        }
    }

    /**
     * Workers see the flag before writing their next buffer and spin until resume() clears it; the
     * progress timer keeps running meanwhile.
     */
    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void setListener(DownloadListener downloadListener) {
        listener = downloadListener;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * One worker fetches the inclusive byte range rangeStart..rangeEnd with a Range request and
     * writes it at the same offset in the target file.
     */
    class DownloadThread extends Thread {

        long rangeStart;
        long rangeEnd;
        int index;
        /**
         * Bytes this worker has written across runs, mirrored into its progress file as a single
         * int at offset 0.
         */
        private int downloaded;
        private RandomAccessFile progressFile;
        /**
         * stop() clears this so the read loop exits and the worker ends without counting as
         * finished.
         */
        public boolean running = true;

        //构造方法
        public DownloadThread(long rangeStart, long rangeEnd, int id) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.index = id;
        }

        /**
         * 下载文件的每一部分
         */
        @Override
        public void run() {
            try {
                /* 记录配置文件的内容 */
                File progressFilePath = new File(saveDir + File.separator + index + ".son");
                // A saved count means the range was partly written before, so the start moves past
                // those bytes. For example, range 0-99 with 40 saved resumes at 40, and both
                // counters include the 40 so progress carries on from there.
                if (progressFilePath.exists()) {
                    progressFile = new RandomAccessFile(progressFilePath, "rwd");
                    int saved = progressFile.readInt();
                    downloaded += saved;
                    downloadedLength += saved;
                    rangeStart += saved;
                }

                System.out.println("线程" + index + "的下载区间是：" + rangeStart + "---" + rangeEnd);

                Request.Builder aBuilder = new Request.Builder();
                aBuilder.get();
                aBuilder.url(url);
                aBuilder.addHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd);
                applyHeaders(aBuilder);
                // A range finished before the interruption needs no request: it reads as empty.
                Response response = rangeStart > rangeEnd ? null : client.newCall(aBuilder.build()).execute();
                // A null response means nothing is left to fetch; it takes the same path as a
                // success and counts as finished.
                if (response == null || response.isSuccessful()) {
                    //获取InputStream对象inputStream
                    InputStream inputStream = response == null ? new ByteArrayInputStream(new byte[0]) : response.body().byteStream();
                    byte[] buffer = new byte[1024];
                    File file = new File(saveDir + File.separator + fileName);
                    // In "rwd" mode each content write reaches storage synchronously, and the data
                    // is written before the count that records it.
                    RandomAccessFile threadFile = new RandomAccessFile(file, "rwd");
                    if (progressFile == null) {
                        progressFile = new RandomAccessFile(progressFilePath, "rwd");
                    }
                    threadFile.seek(rangeStart);
                    int len;
                    while ((len = inputStream.read(buffer)) != -1 && running) {
                        //在循环读取数据时判断是否暂停或者有其他异常，有的话退出线程
                        while (paused) {
                            //paused表示暂停了
                        }
                        threadFile.write(buffer, 0, len);     //写入文件
                        downloaded += len;
                        progressFile.seek(0);           //将下载文件进度记录到配置文件中
                        progressFile.writeInt(downloaded);
                        downloadedLength += len;
                    }

                    /* 关闭IO */
                    progressFile.close();
                    threadFile.close();
                    // A stopped worker leaves its progress file in place and skips the finish
                    // count.
                    if (!running) {
                        return;
                    }
                    System.out.println("线程" + index + "下载完毕");
                    //当前线程下载完毕，finishedCount加1
                    synchronized (url) {
                        // Only the last worker to finish deletes every progress file and reports
                        // success, so onComplete(true) fires for the whole download rather than
                        // per range.
                        finishedCount++;
                        if (finishedCount == threadCount) {
                            //删除配置文件
                            for (int i = 0; i < threadCount; i++) {
                                File f = new File(saveDir + File.separator + i + ".son");
                                f.delete();
                            }
                            finishedCount = 0;//所有线程下载完成，当前完成的线程数置为零，方便下次重新下载文件
                            if (listener != null) {
                                listener.onComplete(true);
                            }
                            timer.cancel();
                        }
                    }
                } else {
                    // A range response that is not successful fails the whole download.
                    notifyFailure();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException after stop() has cleared running is treated as part of stopping,
                // not as a failure.
                if (running) {
                    notifyFailure();
                }
            }
        }

    }
}
