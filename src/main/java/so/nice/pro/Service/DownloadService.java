/*
 * Runs a foreground service that queues video downloads, saves each unfinished one as an entry in
 * a JSON array in shared preferences, and drives either an M3u8Cacher or a Downloader per task.
 * Saved entries are restored in onCreate through enqueueTask, while DownloadBinder.addTask adds
 * new ones, first probing the type of the URL when it is "undetermined". Each DownloadTask listens
 * to its downloader and updates its list row. When a download succeeds, the task removes itself
 * and starts the next one. The tasks list, activeCount, the taskCount limit and the taskJson
 * mirror are shared by all of these. The one binder instance is not returned from onBind; it is
 * posted over EventBus with a command number set just before each post.
 */
package so.nice.pro.Service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import okhttp3.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.nice.pro.Activity.DownloadActivity;
import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.download.DownloadListener;
import so.nice.pro.download.Downloader;
import so.nice.pro.m3u8.M3u8Cacher;
import so.nice.pro.m3u8.TsSegment;
import so.nice.pro.util.NetworkUtil;
import so.nice.pro.util.UrlHashUtil;
import so.nice.pro.util.VideoFileUtil;
import so.nice.pro.Widget.videotype.VideoTypeGetter;
import so.nice.pro.Widget.videotype.VideoTypeListener;
import so.nice.pro.Widget.videotype.VideoTypeResult;

public class DownloadService extends Service {
    private final static String logTag = "DownloadService";
    private final String channelId = "SONICEPRO";
    {
        StringDecoder.decode("ACAgICAgcAI9");
    }
    private final String subText = "VIP看看";
    private final String title = "下载服务运行中";
    private final String contentText = "点按即可进入下载管理";
    /**
     * One instance for the life of the service; every post reuses it, so subscribers must read
     * getCommand before a later setCommand overwrites it.
     */
    private DownloadBinder binder=new DownloadBinder();
    private ArrayList<DownloadTask>tasks;
    /**
     * Upper limit on tasks downloading at once; the default of 2 is replaced by the "taskCount"
     * setting in onCreate.
     */
    private int taskCount=2;
    /**
     * Threads given to each downloader; replaced by the "singleTaskThreadCount" setting in
     * onCreate and reused by retry().
     */
    private int threadCount = 12;
    /**
     * Raised by start() and resume(), lowered by pause(), cancel() and onComplete(); it is
     * compared against taskCount before starting more work.
     */
    private int activeCount=0;
    /**
     * Held false while a type probe from addTask is running, so the empty-queue checks do not stop
     * the service before the probed task is enqueued.
     */
    private boolean stopWhenEmpty = true;
    private boolean autoMerge;
    /**
     * One object per unfinished task with type, source, name, item, url and an optional header,
     * written to the "json" key of "downloadTaskJson".
     */
    private JSONArray taskJson;
    private DownloadService instance;
    private File downloadDir;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields nothing; callers reach the binder only through the EventBus posts.
        return null;
    }

    // Called when DownloadService is created
    @Override
    public void onCreate() {
        // Prevent re-creating the service if it's already running
        if (instance!=null){
            return;
        }
        super.onCreate();
        instance=this;
        StringDecoder.decode("PAEtGwYEVDVITzUGHBoXRU8+MR02DhoM");
        // Register this service to receive event messages
        EventBus.getDefault().register(this);

        Intent notificationIntent = new Intent(this, DownloadActivity.class); // Show DownloadActivity when the notification is clicked
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so the tap
        // always opens DownloadActivity with the current flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.O) {
            // For Android API >= 26, use NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
            // Notification id 123 keeps the service in the foreground; it is removed together with
            // the service, so onDestroy cancels only the older-platform notification.
            startForeground(123 , new Notification.Builder(this, channelId)
                .setSmallIcon(R.drawable.logo_sonice_pro)
                .setContentText(contentText)
                .setSubText(subText)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.logo_sonice_pro))
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .build());
        } else {
            mNotificationManager = (NotificationManager) getSystemService(StringDecoder.decode("PQAaAAUMQzEGBjwB"));
            Notification ongoingNotification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.logo_sonice_pro)
                .setContentText(contentText)
                .setSubText(subText)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.logo_sonice_pro))
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .build();
            // Before Android 8 the notification is only marked ongoing and posted under
            // R.string.app_name, the same id onDestroy cancels.
            ongoingNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(R.string.app_name, ongoingNotification);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
        threadCount = sharedPreferences.getInt("singleTaskThreadCount",threadCount);
        taskCount = sharedPreferences.getInt("taskCount",taskCount);
        autoMerge = sharedPreferences.getBoolean("autoMerge",false);
        // The app-specific "下载" folder is the default target. Only from Android 6 on, and only
        // with write permission granted, is it replaced by the "downloadPath" setting and created
        // if missing.
        downloadDir = getExternalFilesDir("下载");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadDir = new File(sharedPreferences.getString("downloadPath", downloadDir.getAbsolutePath()));
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
            }
        }
        SharedPreferences taskPreferences = getSharedPreferences("downloadTaskJson",MODE_PRIVATE);
        // With no saved value, or with a value that fails to parse, the service starts from an
        // empty array, and the next save overwrites what was stored.
        String json = taskPreferences.getString("json",null);

        if (json!=null){
            try {
                taskJson = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                taskJson = new JSONArray();
            }
        }else {
            taskJson = new JSONArray();
        }
        tasks = new ArrayList<>();
        // Each entry is re-enqueued with isStart false, so restored tasks wait for startPending or
        // a click. An entry lacking type, source, name, item or url throws JSONException and is
        // skipped.
        if (taskJson.length()>0){
            for (int i = 0; i < taskJson.length(); i++) {
                try {
                    JSONObject taskObj = taskJson.getJSONObject(i);
                    Map<String,String>header=null;
                    if (taskObj.has(StringDecoder.decode("OwoPDQYX"))){
                        // addTask stored the header as a nested object; getString returns its JSON
                        // text, which is parsed back into a map here, and a parse failure leaves
                        // header null.
                        String headerJson = taskObj.getString(StringDecoder.decode("OwoPDQYX"));
                        JSONObject headerObj;
                        try {
                            headerObj = new JSONObject(headerJson);
                            Iterator<String> keys = headerObj.keys();
                            header = new HashMap<>();
                            while (keys.hasNext()){
                                String key = keys.next();
                                String value = headerObj.getString(key);
                                header.put(key,value);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // enqueueTask is called directly rather than addTask, so restored entries are
                    // not appended to taskJson a second time.
                    enqueueTask(taskObj.getString("type"),false,taskObj.getString("source"),taskObj.getString("name"),taskObj.getString("item"),taskObj.getString("url"),header,null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Counts the entries two levels down in each folder under .downloading and deletes the
        // folder when the count is zero. For example, ".Show临时文件/siteA/03" lists "03" under siteA,
        // so its count is 1 and it is kept.
        File downloadingDir = getExternalFilesDir(".downloading");
        for (File task : downloadingDir.listFiles()) {
            int fileCount = 0;
            for (File thread : task.listFiles()){
                fileCount += thread.list().length;
            }
            if (fileCount<=0) {
                VideoFileUtil.deleteRecursively(task);
            }
        }
    }

    // Called when DownloadService is stopped
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister this service from the EventBus
        EventBus.getDefault().unregister(this);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.app_name);
        }
    }

    // Called when startService is called
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying a "startId" extra are handled. The command comes from an int extra
        // whose default is 0, each known value is copied into the binder and posted, and any other
        // value is ignored.
        if (intent!=null&&intent.hasExtra("startId")) {
            int command = intent.getIntExtra(StringDecoder.decode("IBsPGxcsRA=="), 0);
            switch (command) {
                case 7903113:
                    binder.setCommand(7903113);
                    EventBus.getDefault().post(binder);
                    // After this command the service also stops itself when the queue is empty and
                    // no type probe is running.
                    if (tasks.size()==0&&stopWhenEmpty) {
                        stopSelf();
                    }
                    break;
                case 4547670:
                    binder.setCommand(4547670);
                    EventBus.getDefault().post(binder);
                    break;
                case 1192227:
                    binder.setCommand(1192227);
                    EventBus.getDefault().post(binder);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An inner class, so it reads and writes the service fields directly; getTasks and getTaskJson
     * return the live list and array, not copies.
     */
    public class DownloadBinder extends Binder {
        private int command = 0;
        public boolean isStopWhenEmpty() {
            return stopWhenEmpty;
        }

        /**
         * Duplicates are detected by an exact match of the URL against queued tasks only. An
         * "undetermined" type with no response is first probed in the background, and the result
         * calls addTask again with the resolved type and URL. Every other call is saved and then
         * enqueued.
         */
        public void addTask(final String type, final boolean isStart, final String source, final String name, String item, final String url, final Map<String,String>header, final Response response) {
            //判断是否下载相同的项目，相同则忽略不下载
            for (DownloadTask task : tasks) {
                if (task.getUrl().equals(url)){
                    return;
                }
            }
            //response为空且类型为undetermined时，先访问url来确定类型
            if (response == null&&type.equals("undetermined")){
                // Cleared again in both probe callbacks, whichever way the probe ends.
                stopWhenEmpty=false;
                new VideoTypeGetter(url, new VideoTypeListener() {
                    @Override
                    public void onError(String message) {
                        // The Toast is shown on the main thread, so the probe's worker thread ends here.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplication(),message,Toast.LENGTH_SHORT).show());
                        stopWhenEmpty=true;
                    }

                    @Override
                    public void onVideoType(VideoTypeResult videoTypeResult) {
                        if (videoTypeResult.getResponse()==null) {
                            addTask(videoTypeResult.getType(), isStart, source, name, item, videoTypeResult.getUrl(),header, null);
                        }else {
                            addTask(videoTypeResult.getType(), isStart, source, name, item, videoTypeResult.getUrl(),header, videoTypeResult.getResponse());
                        }
                        stopWhenEmpty=true;
                    }
                }).start();
            }else {
                // The entry is saved with commit(), which writes synchronously, before the task is
                // enqueued, so it survives a restart even if enqueueing fails later.
                JSONObject map = new JSONObject();
                try {
                    map.put("type", type);
                    map.put("source", source);
                    map.put("name", name);
                    map.put("item", item);
                    map.put("url", url);
                    if (header!=null){
                        // The header map goes in as a nested JSON object; onCreate reads it back
                        // as text and parses it again.
                        map.put("header",new JSONObject(header));
                    }
                    taskJson.put(map);
                    SharedPreferences.Editor editor = getSharedPreferences("downloadTaskJson", MODE_PRIVATE).edit();
                    editor.putString("json", taskJson.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                enqueueTask(type,isStart,source,name,item,url,header,response);
            }

        }

        public int getActiveCount() {
            return activeCount;
        }

        public ArrayList<DownloadTask> getTasks() {
            return tasks;
        }

        public JSONArray getTaskJson() {
            return taskJson;
        }

        public int getCommand() {
            return command;
        }

        /**
         * The target is always the app-specific "下载" folder under name/source/item, whatever the
         * downloadPath setting says.
         */
        public void moveToDownloads(File folder,String source,String name,String item) {
            VideoFileUtil.moveFiles(folder,new File(getExternalFilesDir("下载"),name+"/"+source+"/"+item));
        }

        public void setCommand(int num) {
            command = num;
        }

        /**
         * Starts waiting tasks in list order until the concurrency limit is reached. Tasks that
         * are downloading, paused or done are left as they are.
         */
        public void startPending() {
            // start() raises activeCount, so the loop breaks as soon as the limit is reached. With
            // taskCount 2, activeCount 1 and tasks [downloading, waiting, waiting], the second
            // task starts and the loop breaks at the third.
            for (DownloadTask task : tasks) {
                if (activeCount < taskCount) {
                    if (task.getState() == 4548489) task.start();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Wraps one downloader, either m3u8 or plain, with isM3u8 choosing which field is used; the
     * other field stays null. It is also the click listener for its row button. State moves
     * between the four codes listed below.
     */
    public class DownloadTask implements DownloadListener, View.OnClickListener {
        private String name;
        private int state = 4548489;
        // 4548489 waiting
        // 1193046 downloading
        // 1193865 pause
        // 4546851 error or done
        private M3u8Cacher m3u8Downloader;
        private boolean isM3u8;
        private Downloader simpleDownloader;
        private String source;
        private String url;
        private String type;
        private String item;
        private View itemView;
        private File file;
        /**
         * Last reported progress, shown as its String.valueOf form; for example 42.5 is shown as
         * "42.5".
         */
        private float progress = 0f;
        public DownloadTask(Downloader downloader, String source, String name, String item, String url, String type, File file){
            this.simpleDownloader = downloader;
            this.name = name;
            this.item = item;
            this.source = source;
            this.url = url;
            this.type = type;
            this.file=file;
            isM3u8=false;
            // Registers this task so progress and completion from the downloader arrive in
            // onProgress and onComplete.
            downloader.setListener(this);
        }

        public DownloadTask(M3u8Cacher downloader, String source, String name, String item, String url, String type, File file){
            this.m3u8Downloader = downloader;
            this.name = name;
            this.item = item;
            this.source = source;
            this.url = url;
            this.type = type;
            this.file = file;
            isM3u8=true;
            downloader.setListener(this);
        }

        /**
         * Tags the view with this task and labels the button for the current state; a task that is
         * done or in error leaves the button text unchanged.
         */
        public void bindView(View view){
            itemView=view;
            this.itemView.setTag(this);
            Button button = itemView.findViewById(R.id.item_download_button);
            button.setOnClickListener(this);
            switch (getState()){
                case 4548489:
                    setButtonText(button, StringDecoder.decode("ttPujMTu"));
                    break;
                case 1193046:
                    updateProgressBar(itemView.findViewById(R.id.item_download_progressbar),(int) progress);
                    setButtonText(button,String.valueOf(progress));
                    break;
                case 1193865:
                    setButtonText(button,StringDecoder.decode("tNTJjtjI"));
            }
        }

        /**
         * Posting runs the update on the view's thread, so downloader threads may call this; a
         * missing button is ignored.
         */
        public void setButtonText(Button button, String text){
            if (button==null){
                return;
            }
            button.post(()->{
                button.setText(text);
            });
        }

        /**
         * Valid only for m3u8 tasks, since it reads m3u8Downloader. It returns false at the first
         * segment whose local file is missing from the temp folder, and returns true for an empty
         * segment list.
         */
        public boolean checkFilesExist() {
            if (itemView != null) {
                setButtonText(itemView.findViewById(R.id.item_download_button), "检测");
            }
            ArrayList<TsSegment> segments = m3u8Downloader.getSegments();
            for (int i = 0; i < segments.size(); i++) {
                File ts = new File(file,segments.get(i).getLocalName());
                if (!ts.exists()) {
                    return false;
                }
            }
            return true;
        }

        public int getState() {
            return state;
        }

        public File getFile() {
            return file;
        }

        @Override
        public void onProgress(float progress) {
            // Reports arriving with no bound view, or while the task is not downloading (for
            // example late ones after pause), are dropped, so progress is stored only while it can
            // be shown.
            if (itemView == null){
                return;
            }
            if (getState()!=1193046){
                return;
            }
            this.progress=progress;
            // The bar takes an int, so 42.9 becomes 42 here, while the button shows the full
            // float.
            updateProgressBar(itemView.findViewById(R.id.item_download_progressbar),(int) progress);
            setButtonText(itemView.findViewById(R.id.item_download_button),String.valueOf(progress));
        }

        public String getItem() {
            return item;
        }

        public M3u8Cacher getM3u8Downloader() {
            return m3u8Downloader;
        }
        /**
         * Errors reported here change neither state, counts nor view.
         */
        @Override
        public void onError(String message) {
        }

        public String getName() {
            return name;
        }

        public String getSource() {
            return source;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Starting or resuming is refused with a toast when activeCount equals taskCount. Clicks
         * on a done or error task do nothing.
         */
        @Override
        public void onClick(View view) {
            //pause while downloading and resume if it's paused.
            switch (getState()) {
                case 1193046: //Pause
                    pause();
                    setButtonText((Button) view, "继续");
                    break;
                case 1193865: //Resume
                    if (activeCount == taskCount) {
                        Toast.makeText(getApplication(), StringDecoder.decode("ttjcgd3bxdjCisPjiP7VgZvrl+XyifLphsGHtfLT"), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    resume();
                    setButtonText((Button) view, String.valueOf(progress));
                    break;
                case 4548489: //Manually start
                    if (activeCount == taskCount) {
                        Toast.makeText(getApplication(), StringDecoder.decode("ttjcgd3bxdjCisPjiP7VgZvrl+XyifLphsGHtfLT"), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    start();
                    setButtonText((Button) view, String.valueOf(progress));
            }
        }

        /**
         * Lowers activeCount whatever the previous state was; onClick calls it only while the task
         * is downloading.
         */
        public void pause(){
            state = 1193865;
            activeCount--;
            if (isM3u8) {
                m3u8Downloader.pause();
            }else {
                simpleDownloader.pause();
            }
        }

        /**
         * Stops the old downloader and builds a new one for the same URL and temp folder with the
         * current threadCount, then marks the task waiting. activeCount is left as it is, because
         * onComplete has already lowered it.
         */
        public void retry(){
            if (isM3u8){
                if (m3u8Downloader!=null){
                    m3u8Downloader.stopAll();
                }
                m3u8Downloader = new M3u8Cacher(getUrl(),getFile());
                m3u8Downloader.setThreadCount(threadCount);
                m3u8Downloader.setCheckIntegrity(true);
                m3u8Downloader.setListener(this);
            }else {
                if (simpleDownloader!=null){
                    simpleDownloader.stop();
                }
                simpleDownloader = new Downloader(getUrl(),getFile(),"local."+type);
                simpleDownloader.setThreadCount(threadCount);
                simpleDownloader.setListener(this);
            }
            state=4548489;
        }

        public void resume(){
            state = 1193046;
            activeCount++;
            if (isM3u8) {
                m3u8Downloader.resumeDownload();
            }else {
                simpleDownloader.resume();
            }
        }

        /**
         * Redirects the downloader's callbacks to another task object, for example one that now
         * owns the visible row.
         */
        public void attachListener(DownloadTask task){
            if (isM3u8) {
                m3u8Downloader.setListener(task);
            }else {
                simpleDownloader.setListener(task);
            }
        }

        public void updateProgressBar(ProgressBar progressBar, int progress){
            if (progressBar==null){
                return;
            }
            progressBar.post(()->{
                progressBar.setProgress(progress);
            });
        }

        /**
         * The state is set before the downloader starts, so its first progress reports already
         * pass the check in onProgress.
         */
        public void start() {
            state = 1193046;
            activeCount++;
            if (isM3u8) {
                m3u8Downloader.start();
            }else {
                simpleDownloader.start();
            }
        }

        /**
         * Marking the task done makes any later onComplete report from the stopped downloader fall
         * through the guard.
         */
        public void cancel() {
            state = 4546851;
            activeCount--;
            if (isM3u8) {
                m3u8Downloader.stopAll();
            }else {
                simpleDownloader.stop();
            }
        }

        @Override
        public synchronized void onComplete(boolean success) {
                // Downloaders report from their own threads: the task list, the counts and the
                // saved JSON change on the main thread only, as everywhere else.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> onComplete(success));
                    return;
                }
                // Only a downloading or paused task takes a report: a second report of a download
                // that is done, cancelled or back to waiting after retry() changes nothing.
                if (state != 1193046 && state != 1193865) {
                    return;
                }
                activeCount--;
                state = 4546851;
                // A success reported while the device has no network is treated as a failure: the
                // task is rebuilt as waiting and stays in the list.
                if (!success||(success&& !NetworkUtil.isNetworkConnected(getApplicationContext()))) {
                    retry();
                    if (itemView != null) {
                        setButtonText(itemView.findViewById(R.id.item_download_button), "异常");
                    }
                } else {
                    // Plain downloads skip the segment check; m3u8 downloads move on only when
                    // every segment file exists.
                    if (!isM3u8||checkFilesExist()) {
                        if (itemView != null) {
                            setButtonText(itemView.findViewById(R.id.item_download_button), "移动");
                        }
                        // For example, name "Show", source "siteA" and item "03" give
                        // downloadDir/Show/siteA/03.
                        File target = new File(downloadDir,name+"/"+source+"/"+item);
                        // Merging or moving runs off the main thread; afterwards command 7903113
                        // is posted only if some subscriber handles the binder class.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                if (autoMerge){
                                    VideoFileUtil.mergeTs(file,target,null);
                                }else {
                                    VideoFileUtil.moveFiles(file,target);
                                }
                                if (EventBus.getDefault().hasSubscriberForEvent(binder.getClass())) {
                                    binder.setCommand(7903113);
                                    EventBus.getDefault().post(binder);
                                }
                            }
                        }.start();
                        // Removes only the first entry with this URL and saves the array at once.
                        for (int i = 0; i < taskJson.length(); i++) {
                            try {
                                if (taskJson.getJSONObject(i).getString("url").equals(url)) {
                                    taskJson.remove(i);
                                    SharedPreferences.Editor editor = getSharedPreferences("downloadTaskJson", MODE_PRIVATE).edit();
                                    editor.putString("json", taskJson.toString());
                                    editor.commit();
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // This task is removed before the scans, so it can never pick itself.
                        tasks.remove(this);
                        // Only one task is started even if the limit allows more: the first
                        // waiting task, or else the first paused task, which is resumed even if
                        // the user paused it.
                        for (DownloadTask task : tasks) {
                            if (task.getState() == 4548489) {
                                task.start();
                                return;
                            }
                        }
                        for (DownloadTask task : tasks) {
                            if (task.getState() == 1193865) {
                                task.resume();
                                return;
                            }
                        }
                        // The service stops only when nothing is queued and no type probe is in
                        // flight.
                        if (tasks.size() == 0&&stopWhenEmpty) {
                            stopSelf();
                        }
                    } else {
                        // Missing segments send the task back to waiting with a fresh downloader,
                        // so the whole download has to be started again.
                        retry();
                        if (itemView != null) {
                            setButtonText(itemView.findViewById(R.id.item_download_button), "缺失");
                        }
                    }
                }
        }
    }

//    收到事件总线发来的DownloadTask时将其加入下载队列，
//    队列数量等于taskCount时启动该任务
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addDownloadTask(final DownloadTask downloadTask) {
        // Runs on the main thread for each posted task. The task is started only when the list
        // size equals taskCount after appending, and activeCount is not checked. With taskCount 2,
        // one queued task plus this one starts it; an empty list or a list of two does not.
        tasks.add(downloadTask);
        if (tasks.size()==taskCount){
            StringDecoder.decode("MgsKLQwSTjwdDjc7DxoIXwAjBg4hG04NDBJOPB0ON08IABEWVA==");
            downloadTask.start();
        }
    }

    /**
     * 添加下载任务
     *
     * @param type    视频类型
     * @param isStart 是否直接开始（仍受同时下载任务数上限限制）
     * @param source  视频来源
     * @param name    视频名称
     * @param item    视频集数
     * @param url     视频地址
     * @param header  请求头
     * @param response 已获取的响应，可为空
     */
    private void enqueueTask(String type, boolean isStart, String source, final String name, final String item, final String url, final Map<String, String> header,Response response) {
        // The temp folder is ".downloading/.<name>临时文件/<source>/<item>"; for example
        // ".Show临时文件/siteA/03".
        File tempFolder = new File(getExternalFilesDir(".downloading"), "." + name+"临时文件"+"/" + source + "/" + item);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        // Files already cached under the short hash of this URL are copied in, so the temp folder
        // starts with them before any download.
        File tempCacheFolder = new File(getExternalCacheDir(), ".video"+File.separator + UrlHashUtil.shortHash(url));
        if (tempCacheFolder.exists()){
            VideoFileUtil.copyDirectory(tempCacheFolder,tempFolder);
        }
        DownloadTask task;
        //根据type决定实例化m3u8下载器还是简单下载器
        if (type.equals("m3u8")){
            M3u8Cacher downloader;
            // A response already obtained, for example by the type probe, is handed to the
            // downloader in place of the URL.
            if (response==null) {
                downloader = new M3u8Cacher(url, tempFolder);
            }else {
                downloader = new M3u8Cacher(response,tempFolder);
            }
            if (header!=null) {
                downloader.setHeaders(header);
            }
            downloader.setThreadCount(threadCount);
            downloader.setCheckIntegrity(true);
            task = new DownloadTask(downloader,source, name, item, url, type, tempFolder);
            tasks.add(task);
        }else {
            Downloader downloader;
            if (response == null) {
                downloader = new Downloader(url,tempFolder, "local."+type);
            }else {
                downloader = new Downloader(response,url,tempFolder, StringDecoder.decode("PwANCA9L")+type);
            }
            if (header!=null) {
                downloader.setHeaders(header);
            }
            downloader.setThreadCount(threadCount);
            task = new DownloadTask(downloader,source, name, item, url, type, tempFolder);
            tasks.add(task);
        }
        // Even with isStart the task starts only below the limit; otherwise it waits for
        // startPending, a click or another task's completion.
        if (isStart&&activeCount<taskCount){
            task.start();
        }
    }
}
