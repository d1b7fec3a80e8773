/*
 * Downloads an HLS playlist and its media segments into a cache directory so playback can read a
 * rewritten local.m3u8 from disk. run() calls prepare(), which picks the highest-bandwidth
 * variant, downloads the key, turns each #EXTINF entry into a TsSegment, writes local.m3u8 and
 * fills pendingQueue starting from seekPosition. It then starts threadCount DownloadThread workers
 * that poll that shared queue and resume partial segments through a ".son" byte-counter file.
 * seekToTime and seekToSegment refill the same queue while workers run. readyCount and
 * completedCount are shared counters updated under the cacher's monitor, and for non-live streams
 * a Timer reports progress every 1.5 seconds.
 */
package so.nice.pro.m3u8;

import android.text.TextUtils;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.nice.pro.StringDecoder;
import so.nice.pro.download.DownloadListener;

public class M3u8Cacher extends Thread {

    private static final String LOG_PREFIX = "M3U8Cacher: ";

    /**
     * Created in run(), one worker per threadCount; stopAll and isDownloading walk this array.
     */
    private DownloadThread[] threads;
    private DownloadListener   listener;
    /**
     * Shared work queue, created by the first setTsQueue call in prepare(); the seek methods do
     * nothing while it is still null.
     */
    private LinkedBlockingQueue<TsSegment> pendingQueue;
    private OkHttpClient client;
    private ArrayList<TsSegment> segments;

    private Timer progressTimer;
    private Response response;

    private String baseUrl;
    private String url;
    private String realUrl;
    private String m3u8Code;
    private String cacheDir;

    private Map<String,String> headers;
    /**
     * Time in milliseconds used by prepare() to choose the first queued segment; seekToTime also
     * updates it.
     */
    private long seekPosition;

    private int threadCount = 4;
    /**
     * Number of urgent segments finished since the last queue rebuild; readiness is reported when
     * it equals readyThreshold.
     */
    private volatile int readyCount = 0;
    /**
     * Number of workers that found the queue empty and went idle; non-live downloads complete when
     * it reaches threadCount.
     */
    private int completedCount = 0;
    /**
     * How many leading segments of each newly built queue are marked urgent.
     */
    private int readyThreshold=1;

    private volatile boolean paused = false;
    private boolean checkIntegrity=false;
    private boolean readyPending =true;
    /**
     * Set once a worker has made four integrity re-scans, after which an empty queue counts as
     * finished.
     */
    private boolean integrityRetry=false;
    private boolean live=false;
    private boolean complete=false;
    /**
     * Worker that takes segments from pendingQueue, streams each into its own file in cacheDir and
     * records progress so an interrupted segment can resume.
     */
    private class DownloadThread extends Thread{

        public String segmentName;
        public String segmentUrl;
        /**
         * Set by stopAll; checked at the top of each loop and between reads of a download.
         */
        public boolean stopped = false;

        /**
         * True while this worker is counted in completedCount, so the count is undone exactly once
         * when new work appears.
         */
        private boolean idle = false;
        private boolean highPriority = false;

        /**
         * Integrity re-scans done by this worker; the fourth one sets the shared integrityRetry
         * flag.
         */
        private int retryCount = 0;

        /**
         * Runs from run()'s finally block after every poll, including failed, skipped and null
         * polls. With readyThreshold 1, the first finished urgent segment makes readyCount 1, and
         * the local.m3u8 path is passed to listener.onError once; readyPending then blocks repeats
         * until the next seek.
         */
        public void finishSegment(TsSegment tsInfo){

            if (tsInfo == null){
                System.err.println(LOG_PREFIX+"tsInfo is null object");
                return;
            }

            // Drops the raised priority that was set for an urgent segment.
            if (highPriority) {
                setPriority(Thread.NORM_PRIORITY);
                highPriority = false;
            }

            if (tsInfo.isUrgent()) {
                synchronized (M3u8Cacher.this) {
                    readyCount++;
                }
            }

            if (readyPending && readyCount == readyThreshold && listener!=null){
                File localFile=new File(cacheDir,"local.m3u8");
                listener.onError(localFile.getAbsolutePath());
                System.out.println(LOG_PREFIX+"onReady play "+localFile.getAbsolutePath());
                readyPending=false;
            }

            System.out.println(LOG_PREFIX+"first task finished count "+readyCount);
        }

        @Override
        public void run() {

            while (!stopped){

                // While paused the loop keeps cycling without taking any work.
                if(paused){
                    continue;
                }

                if (pendingQueue==null)
                    return;

                //队列为空时，判断是否全部下载完成
                if (pendingQueue.isEmpty()) {

                    // An already idle worker keeps polling for a refill on live streams and ends
                    // its thread otherwise.
                    if (idle){
                        if (live) continue;
                        else return;
                    }

                    /*
                    * 需要检查完整性时，重新设置队列再确认一次，最多检查4次
                    * */
                    if(checkIntegrity && !integrityRetry){

                        System.out.println(LOG_PREFIX+getName()+" check m3u8 integrity");
                        if(++retryCount == 4)
                            integrityRetry=true;

                        seekToTime(0,false);
                    }
                    else {

                        System.out.println(LOG_PREFIX+getName()+" onSuccess");
                        synchronized (M3u8Cacher.this){
                            completedCount++;
                        }
                        complete=true;

                        retryCount=0;

                        idle = true;

                        // Fires only when every worker has gone idle, then stops the progress
                        // timer.
                        if (!live && completedCount >= threadCount && listener != null){

                            listener.onComplete(true);
                            if (progressTimer!=null)
                                progressTimer.cancel();
                        }
                        continue;
                    }
                }
                else if (idle){
                    // Work appeared again after a seek, so this worker leaves the idle state and
                    // withdraws itself from completedCount.
                    idle = false;

                    synchronized (M3u8Cacher.this){
                        completedCount--;
                    }

                    integrityRetry=false;
                }

                InputStream inputStream = null;
                RandomAccessFile tempRaf =null;
                RandomAccessFile fileRaf = null;

                TsSegment tsInfo =null;

                int countLength = 0;
                File cacheFile=null ,countFile = null;

                try {

                    //从队列中取出头部元素并下载
                    tsInfo = pendingQueue.poll();
                    // Another worker may empty the queue between isEmpty and poll; continue still
                    // passes through finally, where finishSegment logs the null and returns.
                    if (tsInfo == null)
                        continue;

                    // Urgent segments are needed first for playback, so the worker runs at maximum
                    // priority until finishSegment restores it.
                    if (tsInfo.isUrgent()){
                        setPriority(MAX_PRIORITY);
                        highPriority=true;
                    }

                    long startTime = tsInfo.getStartTime();

                    segmentName=tsInfo.getLocalName();
                    segmentUrl=tsInfo.getUrl();

                    System.out.println(LOG_PREFIX+this.getName()+" start download "+segmentName+" url="+segmentUrl);

                    // The ".son" file holds the bytes written so far as a four-byte int at offset
                    // 0.
                    countFile=new File(cacheDir,segmentName +".son");
                    cacheFile=new File(cacheDir,segmentName);

                    /*
                     * 续传：如果缓存文件已经存在，读取记录的已下载字节数并设置断点续传下载
                     */
                    if (cacheFile.exists()) {
                        // A cache file without a counter is a finished segment. It is skipped, but
                        // finally still counts it toward readiness if it is urgent.
                        if (!countFile.exists()){
                            continue;
                        }
                        // 读取上次的文件大小
                        tempRaf=new RandomAccessFile(countFile, "rwd");
                        countLength = tempRaf.readInt();
                    }

                    Request.Builder request = new Request.Builder();
                    request.get();
                    request.url(resolveUrl(baseUrl, segmentUrl));
                    // Resumes from the saved offset: with 300000 bytes stored the header is
                    // "bytes=300000-", and a fresh segment asks for "bytes=0-".
                    request.addHeader("Range","bytes="+countLength+"-");

                    addHeader(request);

                    Response response = client.newCall(request.build()).execute();
                    if (response.isSuccessful()) {

                        if (tempRaf==null)
                            tempRaf=new RandomAccessFile(countFile, "rwd");

                        inputStream = response.body().byteStream();

                        fileRaf = new RandomAccessFile(cacheFile, "rwd");

                        //断点续传，设置每个线程上次下载的位置
                        //因为我们下载的时候文件流写在本地也有一个指针，记录当前本地文件下载位置，下次开始就是从这里开始续传
                        fileRaf.seek(countLength);

                        // Reads in 1 MiB chunks. Both files are opened in "rwd" mode, so content
                        // is written synchronously to storage.
                        byte[] buffer =new byte[1048576];
                        int len;

                        while ((len = inputStream.read(buffer))>=0){

                            if (stopped)
                                break;

                            //最新的位置
                            countLength+=len;
                            // The counter is overwritten at offset 0 with the running total after
                            // every read.
                            tempRaf.seek(0);
                            tempRaf.writeInt(countLength);

                            fileRaf.write(buffer,0,len);
                        }

                        tempRaf.close();
                        fileRaf.close();
                        inputStream.close();

                        // len below zero means the stream ended rather than being stopped.
                        // Deleting the counter marks the segment finished for the exists check
                        // above, while a stopped download keeps its counter for resuming.
                        if (len < 0)
                            countFile.delete();

                        System.out.println(LOG_PREFIX+getName() + " finish download " + segmentName);
                    }
                    else{
                        // On a non-success response an empty cache file and a counter holding the
                        // current offset are left behind, so a later pass retries this segment
                        // instead of skipping it.
                        System.err.println(LOG_PREFIX + getName() +" FileNotFoundException");
                        cacheFile=new File(cacheDir,segmentName);
                        cacheFile.createNewFile();
                        if (tempRaf==null)
                            tempRaf=new RandomAccessFile(countFile, "rwd");
                        tempRaf.seek(0);
                        tempRaf.writeInt(countLength);
                        tempRaf.close();
                    }
                }
                catch (IOException e){
                    // I/O errors are only logged; any partial file and its counter stay in place
                    // for a resume.
                    System.err.println(LOG_PREFIX+getName()+e );
                }
                finally {
                    finishSegment(tsInfo);
                }
            }

            if (stopped && listener!=null && completedCount == threadCount){
                System.out.println(LOG_PREFIX+this.getName()+" isInterrupted");
            }
        }
    }

    /**
     * Uses an already fetched response: getRealM3u8Url reads its body instead of requesting the
     * URL again.
     */
    public M3u8Cacher(Response response, File cacheDir){
        this(response.request().url().toString(), cacheDir);
        this.response=response;
    }

    /**
     * The client is limited to HTTP/1.1, retries on connection failure and has a 15-second connect
     * timeout; the cache directory is created if missing.
     */
    public M3u8Cacher(String url, File cacheDir){
        this.url = url;
        if(!cacheDir.exists()) cacheDir.mkdirs();
        this.cacheDir = cacheDir.getAbsolutePath();

        OkHttpClient.Builder  clientBuild = new OkHttpClient.Builder();
        clientBuild.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        clientBuild.retryOnConnectionFailure(true);
        clientBuild.connectTimeout(15,TimeUnit.SECONDS);
        this.client = clientBuild.build();
    }

    /**
     * Returns the body and the final URL after redirects, or null on a non-success status. Callers
     * index the result directly, so that null becomes a NullPointerException, which prepare()
     * catches.
     */
    private String[] fetch(String requestUrl) throws IOException {

        Request.Builder requestBuild = new Request.Builder();
        requestBuild.get();
        requestBuild.url(requestUrl);

        addHeader(requestBuild);

        Response response = client.newCall(requestBuild.build()).execute();
        if (response.isSuccessful()){
            return new String[]{response.body().string(),response.request().url().toString()};
        }

        return null;

    }

    /**
     * A URL starting with "http" is returned as is. One containing "//" keeps only the part after
     * it, so "//cdn/x.ts" becomes baseUrl + "cdn/x.ts". A leading "/" is appended to baseUrl cut
     * at a slash found after a decoded marker; anything else is appended to baseUrl.
     */
    private String resolveUrl(String baseUrl,String segUrl){

        if(segUrl.startsWith("http"))
            return segUrl;
        if (segUrl.indexOf("//")!=-1){
            int index=segUrl.indexOf("//");
            return baseUrl+segUrl.substring(index+2);
        }

        if (segUrl.startsWith("/"))
            return baseUrl.substring(0,baseUrl.indexOf("/",baseUrl.indexOf(StringDecoder.decode(""))+2))+segUrl;
        else return baseUrl+segUrl;
    }

    private void notifyError(){
        if (listener != null) listener.onComplete(false);
    }

    /**
     * The order is required. getRealM3u8Url sets baseUrl and may fill m3u8Code, saveKey needs
     * both, and parseSegments rewrites m3u8Code before the queue is built. A false result makes
     * run() report onComplete(false).
     */
    private boolean prepare(){

        try {

            realUrl = getRealM3u8Url(url);

            if(m3u8Code ==null)
                m3u8Code = getM3u8Code(realUrl);

            saveKey();

            segments = parseSegments();
            setTsQueueFromTime(seekPosition,segments);

            return true;

        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }

        return  false;
    }

    /**
     * 下载key并将URI重写为本地key文件的uri
     */
    public void saveKey() throws IOException {
        if(TextUtils.isEmpty(m3u8Code))
            throw new NullPointerException("getAndSaveKey"+" m3u8Code=null");

        System.out.println(LOG_PREFIX+"getAndSaveKey");

        // Only the first URI attribute is used; the greedy group runs to the last quote on that
        // line.
        Pattern pattern = Pattern.compile("URI=\"(.*)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(m3u8Code);
        if (matcher.find()) {

            System.out.println(LOG_PREFIX+"key is "+matcher.group(1));
            String keyUrl=matcher.group(1);

            File keyFile= new File(cacheDir,"key.key");
            // An existing key.key is reused without downloading, but the playlist text is still
            // rewritten.
            if (!keyFile.exists()){

                Request.Builder requestBuild = new Request.Builder();
                requestBuild.get();
                requestBuild.url(resolveUrl(baseUrl,keyUrl));

                addHeader(requestBuild);

                Response response=client.newCall(requestBuild.build()).execute();
                if (response.isSuccessful()){

                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream fos = new FileOutputStream(keyFile);

                    byte[] buffer =new byte[1048576];
                    int len;

                    while ((len=inputStream.read(buffer))!=-1){
                        fos.write(buffer,0,len);
                    }

                    fos.flush();
                    fos.close();

                    // Replaces the key URI text with a decoded string; parseSegments later writes
                    // local.m3u8 again with the segment renames.
                    m3u8Code =m3u8Code.replace(keyUrl,StringDecoder.decode(""));

                    writeLocalM3u8(m3u8Code);
                }
                else{
                    // A failed key download reports onComplete(false), but prepare() still goes on
                    // to parse the segments.
                    notifyError();
                }
            }
            else m3u8Code =m3u8Code.replace(keyUrl,StringDecoder.decode(""));
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * 获取.m3u8文件内容
     */
    public String getM3u8Code(String aimUrl) throws IOException {

        if(TextUtils.isEmpty(aimUrl))
            throw new NullPointerException("getM3U8Code realUrl=null");

        System.out.println(LOG_PREFIX+"getM3U8Code "+aimUrl);

        String[] resultInfo=fetch(aimUrl);

        String responseBody=resultInfo[0];

        baseUrl = resultInfo[1].substring(0, resultInfo[1].lastIndexOf("/") + 1);
        return responseBody;
    }

    /**
     * 返回含码率url列表中码率最高的url
     */
    public String getRealM3u8Url(String aimUrl) throws IOException {

        if(TextUtils.isEmpty(aimUrl))
            throw new NullPointerException("getRealM3U8Url aimUrl=null");

        System.out.println(LOG_PREFIX+"getRealM3U8Url "+aimUrl);

        String responseBody;

        String realUrl=null;

        if (response !=null){
            responseBody = response.body().string();
        }
        else {

            String[] resultInfo=fetch(aimUrl);
            responseBody=resultInfo[0];

            aimUrl=resultInfo[1];

            url=aimUrl;
        }

        String urlPrefix = aimUrl.substring(0, aimUrl.lastIndexOf("/") + 1);

        // Each variant line needs PROGRAM-ID before BANDWIDTH, and its URI is on the next line.
        // Because of >=, a tie takes the later entry; with 800000 and 1500000 the second URI wins.
        Pattern p = Pattern.compile("#EXT-X-STREAM-INF:PROGRAM-ID=.*\\s?,\\s?BANDWIDTH=(\\d*)(\\s?,\\s?RESOLUTION=\\d*x\\d*)?\r?\n(.*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(responseBody);

        int maxBandWidth = 0;
        while (m.find()) {

            System.out.println(LOG_PREFIX+"getRealM3U8Url find");
            int bandWidth = Integer.parseInt(m.group(1));
            if (bandWidth >= maxBandWidth) {
                realUrl = m.group(3);
                maxBandWidth = bandWidth;
            }
        }

        // A page that redirects through window.location.href overrides any variant choice.
        Matcher matcher=Pattern.compile("window.location.href =\"(.*)\";")
                    .matcher(responseBody);
        if (matcher.find()){
            realUrl=resolveUrl(urlPrefix,matcher.group(1));
        }

        if (realUrl != null){
            realUrl=resolveUrl(urlPrefix,realUrl);
        }
        else {
            // With no variant or redirect, the body is the media playlist itself and is kept, so
            // prepare() skips a second fetch.
            m3u8Code = responseBody;
            baseUrl = aimUrl.substring(0, aimUrl.lastIndexOf(StringDecoder.decode("")) + 1);
            realUrl=aimUrl;
        }
        return realUrl;
    }

    /**
     * 写到本地的m3u8文件
     * @throws IOException
     */
    private void writeLocalM3u8(String m3u8Code) throws IOException {
        File localM3u8File =new File(cacheDir,"local.m3u8");

        localM3u8File.createNewFile();

        FileOutputStream fos = new FileOutputStream(localM3u8File);

        /*
        *把.m3u8文件中的路径全部去掉前缀，改为本地相对路径
        * */
        m3u8Code = m3u8Code.replaceAll("http(s)?://(.*/)*", "")
                .replaceAll("(/.*)*/", "");

        fos.write(m3u8Code.getBytes());
        fos.flush();
        fos.close();
    }

    public ArrayList<TsSegment> getSegments() {
        return segments;
    }

    /**
     * 解析m3u8文件，获取ts列表
     */
    private ArrayList<TsSegment> parseSegments() throws IOException {

        if(TextUtils.isEmpty(m3u8Code))
            throw new NullPointerException("analysisM3U8 m3u8Code=null");

        System.out.println(LOG_PREFIX+"analysisM3U8");
        String codeLines[] = m3u8Code.split("\n");

        long startTime=0L;
        ArrayList<TsSegment> tsList = new ArrayList<>();
        int tsIndex=0;
        for (String line:codeLines){

             if (line.matches("#EXTINF:(\\d*\\.?\\d*)\\s?,")){
                 Pattern pattern = Pattern.compile("#EXTINF:(\\d*\\.?\\d*)\\s?,", Pattern.CASE_INSENSITIVE);
                 Matcher matcher = pattern.matcher(line);
                 if (matcher.find()){
                     float sec=Float.parseFloat(matcher.group(1));
                     DecimalFormat decimalFormat=new DecimalFormat(".000", DecimalFormatSymbols.getInstance(Locale.US));
                     startTime=startTime+Long.parseLong(decimalFormat.format(sec).replace(".", ""));
                 }
             }
             else if (!line.startsWith("#") && !line.equals("") && !line.matches("\\s*")) {

                 String segUrl=line;

                 String localSegName = "rename"+tsIndex+".ts";
                 tsList.add(new TsSegment(segUrl,localSegName,startTime));

                 tsIndex=tsIndex+1;

                 // Renames the first whole line equal to the URL. A URL listed twice therefore
                 // receives a new local name at each occurrence in order.
                 m3u8Code=m3u8Code.replaceFirst("(?m)^"+Pattern.quote(segUrl)+"(?=\n|$)",localSegName);
             }

        }

        writeLocalM3u8(m3u8Code);

        return tsList;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setCheckIntegrity(boolean checkIntegrity) {
        this.checkIntegrity = checkIntegrity;
    }

    public void addHeader(Request.Builder requestBuild) {
        if (headers!=null){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuild.addHeader(entry.getKey(),entry.getValue());
            }
        }
    }

    /**
     * 清除缓存目录
     */
    public void clearCache(String url) {
        // Deletes only the top-level files, then the directory itself; the url argument is not
        // read.
        File saveDir = new File(cacheDir);

        if(saveDir.isDirectory()){
            File[] files = saveDir.listFiles();
            for(File file:files){
                file.delete();
            }

            saveDir.delete();
        }

    }

    /**
     * Stops workers from taking new segments; a download already streaming keeps running.
     */
    public void pause(){
        paused=true;
    }

    public void resumeDownload(){
       paused=false;
    }

    public void setThreadCount(int threadCount){
        this.threadCount = threadCount;
    }

    /**
     * True only while the count is exactly at the threshold.
     */
    public boolean isReady(){
        return readyCount == readyThreshold;
    }

    /**
     * Resets the ready count and rebuilds the queue from the given time. Because stored times are
     * end times, seeking to 15000 with the example above starts at rename1 (19500), the segment
     * that covers 15 seconds.
     */
    public void seekToTime(long timeStampMsec,boolean readyPending) {

        if (pendingQueue==null)
            return;

        this.seekPosition=timeStampMsec;

        this.readyPending=readyPending;
        synchronized (this){
            readyCount=0;
        }

        synchronized (pendingQueue){
            setTsQueueFromTime(timeStampMsec,segments);
            System.out.println(LOG_PREFIX+"seekTo "+timeStampMsec);
        }
    }

    /**
     * The queue starts at the first segment in list order whose local name contains the given
     * text, and everything after it follows.
     */
    public void seekToSegment(String segmentName,boolean readyPending){

        if (pendingQueue==null)
            return;

        this.readyPending=readyPending;
        synchronized (this){
            readyCount=0;
        }

        synchronized (pendingQueue){
            setTsQueueFromName(segmentName,segments);
            System.out.println(LOG_PREFIX+"seekTo "+segmentName);
        }
    }

    /**
     * 设置任务队列
     *
     * @throws NullPointerException
     */
    private void setTsQueueFromTime(long seekTime, ArrayList<TsSegment> tsList) {

        if(tsList==null)
            throw new NullPointerException("setTsQueue tsList=null");

        this.complete=false;

        if(pendingQueue==null)
            pendingQueue=new LinkedBlockingQueue<>();
        else
            pendingQueue.clear();

        int i=0;
        while (i<tsList.size()){
                if (tsList.get(i).getStartTime() >= seekTime) {
                    if(pendingQueue.size() < readyThreshold){
                        tsList.get(i).setUrgent(true);
                    }

                    pendingQueue.add(tsList.get(i));
                }
                ++i;
        }
    }

    /**
     * Unlike the time variant, a null list just returns, and an unmatched name leaves the queue
     * empty.
     */
    private void setTsQueueFromName(String tsName, ArrayList<TsSegment> tsList){

        if(tsList == null)
            return;

        System.out.println(LOG_PREFIX+"setTsQueue "+tsName);
        this.complete=false;

        boolean hasSeek=false;

        if (pendingQueue==null)
            pendingQueue=new LinkedBlockingQueue<>();
        else
            pendingQueue.clear();

        int i=0;
        while (i<tsList.size()){

            if (tsList.get(i).getLocalName().contains(tsName))
                hasSeek=true;

            if (hasSeek){

                if(pendingQueue.size() < readyThreshold){
                    tsList.get(i).setUrgent(true);
                }

                pendingQueue.add(tsList.get(i));
            }

            ++i;
        }
    }

    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

    public void setHeaders(Map<String, String> headers){
        this.headers = headers;
    }

    public void setLive(boolean live){
        this.live=live;
    }

    /**
     * Only sets flags; each worker exits at its next loop check or between reads of its current
     * download.
     */
    public void stopAll(){

        if (progressTimer!=null)
            progressTimer.cancel();

        if (threads !=null){
            for (int i = 0; i < threads.length; i++){
                threads[i].stopped = true;
            }
        }
    }

    /**
     * Matches by substring of each worker's current or last segment name.
     */
    public boolean isDownloading(String segment){

        for (DownloadThread thread:threads){
            if (thread.segmentName != null && thread.segmentName.contains(segment))return true;
        }
        return false;
    }

    /**
     * Polled segments count as done, including ones still downloading. With 40 segments and 10
     * pending the value is 75, rounded to at most two decimals.
     */
    private void reportProgress(){

        NumberFormat nf =NumberFormat.getInstance(Locale.US);

        nf.setMaximumFractionDigits(2);

        String percentText=nf.format( ((float) segments.size() - pendingQueue.size()) / segments.size() * 100);
        Float percent=Float.parseFloat(percentText);
        if (listener!=null)
            listener.onProgress(percent);

        System.out.println(LOG_PREFIX+percentText+"%");
    }

    /**
     * Resets the counters before starting workers. When prepare() fails, no workers start and
     * onComplete(false) is reported; the progress timer first fires after 1.5 seconds.
     */
    @Override
    public void run() {
        if (prepare()){

            this.readyPending =true;
            this.readyCount = 0;
            this.completedCount = 0;

            threads = new DownloadThread[threadCount];

            for (int i = 0; i < threads.length; i++){
                threads[i] = new DownloadThread();
                threads[i].setName("DownloadThread:"+i);
                threads[i].start();
            }

            if (!live){
                progressTimer=new Timer();
                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reportProgress();
                    }
                },1500,1500);
            }
        }
        else {
            this.complete=false;
            if (listener!=null)
                listener.onComplete(false);
        }
    }
}
