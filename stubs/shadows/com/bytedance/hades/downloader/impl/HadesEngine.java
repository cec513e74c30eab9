package com.bytedance.hades.downloader.impl;

import android.util.Log;

import com.bytedance.hades.downloader.api.data.DownloadErrorCode;
import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.okhttp.JavaBuffer;
import com.bytedance.hades.downloader.impl.okhttp.OKHttpDownloadConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for libhades, the native download engine (absent): a plain download engine that drives
 * the project's own Java side as the real one does. It asks DownloaderImpl for the OkHttp client
 * once and for a connection per task, connects it (connectImpl, the URL in the headers JSON, a
 * Range header to resume), takes the body through the connection's buffers (createBuffer,
 * obtainBuffer, onRead, onSucceeded, onFailed, recycleBuffer) into save_path/file_name, and
 * reports each DownloadStatus (prepare, start, progress, success, fail, pause, cancel) through
 * notifyDownloadStatusFromNative, a failure with its DownloadErrorCode; multi downloads get
 * notifyMultiTaskId first, then their children and notifyMultiDownloadStatusFromNative. Settings
 * are answered from the depend's download-setting JSON. Ids start at 1.
 */
public class HadesEngine {
    private static final String TAG = "HadesEngine";
    public static final HadesEngine INSTANCE = new HadesEngine();

    final AtomicInteger nextId = new AtomicInteger(1);
    final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    final Map<Integer, Multi> multis = new ConcurrentHashMap<>();
    final Map<Long, Task> connections = new ConcurrentHashMap<>();
    final Map<Long, JavaBuffer> buffers = new ConcurrentHashMap<>();
    final AtomicInteger nextBuffer = new AtomicInteger(1);
    final ExecutorService threads = Executors.newCachedThreadPool();
    volatile DownloaderImpl java;
    volatile JSONObject settings = new JSONObject();
    volatile boolean clientCreated;

    public static class Task {
        public final int id;
        final JSONObject config;
        int multiId;
        public volatile int status;
        public volatile long curBytes;
        public volatile long totalBytes;
        public volatile java.util.function.Consumer<Task> observer;
        volatile int speed;
        volatile int errCode;
        volatile String errMsg = "";
        volatile boolean stopping;
        volatile int throttle;
        volatile boolean onlyWifi;
        volatile Object connection;
        volatile long lastProgress;
        volatile java.util.concurrent.CountDownLatch connected = new java.util.concurrent.CountDownLatch(0);

        Task(int id, JSONObject config) {
            this.id = id;
            this.config = config;
            onlyWifi = config.optBoolean("only_wifi");
        }

        File file() {
            String name = config.optString("file_name");
            if (name.isEmpty()) {
                String url = config.optString("url");
                name = url.substring(url.lastIndexOf('/') + 1);
            }
            return new File(config.optString("save_path"), name);
        }

        File part() {
            return new File(file().getPath() + ".part");
        }
    }

    static class Multi {
        final int id;
        final List<Task> children = new ArrayList<>();
        final boolean showNotification;
        final String notificationName;
        volatile int status;

        Multi(int id, boolean showNotification, String notificationName) {
            this.id = id;
            this.showNotification = showNotification;
            this.notificationName = notificationName;
        }
    }

    // ---- calls into the project's Java side, as JNI does ----

    private void notifyTask(Task task) {
        ReflectionHelpers.callInstanceMethod(java, "notifyDownloadStatusFromNative",
                ClassParameter.from(int.class, task.id), ClassParameter.from(int.class, task.status),
                ClassParameter.from(long.class, task.curBytes), ClassParameter.from(int.class, task.speed),
                ClassParameter.from(long.class, task.totalBytes));
        if (task.multiId != 0) {
            multiChanged(multis.get(task.multiId), task);
        }
    }

    /** The children's current bytes, total bytes and speed. */
    private static long[] sum(Multi multi) {
        long[] sum = new long[3];
        for (Task child : multi.children) {
            sum[0] += child.curBytes;
            sum[1] += Math.max(child.totalBytes, 0);
            sum[2] += child.speed;
        }
        return sum;
    }

    private void notifyMulti(Multi multi, int status) {
        long[] sum = sum(multi);
        multi.status = status;
        ReflectionHelpers.callInstanceMethod(java, "notifyMultiDownloadStatusFromNative",
                ClassParameter.from(int.class, multi.id), ClassParameter.from(int.class, status),
                ClassParameter.from(long.class, sum[0]), ClassParameter.from(int.class, (int) sum[2]),
                ClassParameter.from(long.class, sum[1]));
    }

    private void setStatus(Task task, int status) {
        task.status = status;
        notifyTask(task);
        if (task.observer != null) {
            task.observer.accept(task);
        }
    }

    /** A task of the engine's own (resource packs), watched through its observer. */
    public Task newTask(JSONObject config, java.util.function.Consumer<Task> observer) {
        Task task = new Task(nextId.getAndIncrement(), config);
        task.observer = observer;
        task.throttle = config.optInt("throttle_net_speed");
        tasks.put(task.id, task);
        return task;
    }

    public void run(Task task) {
        if (!isActive(task)) {
            startTask(task);
        }
    }

    // ---- the engine's API (DownloaderImpl's natives) ----

    int globalInit(DownloaderImpl impl, String downloadSetting) {
        java = impl;
        try {
            settings = downloadSetting == null || downloadSetting.isEmpty() ? new JSONObject() : new JSONObject(downloadSetting);
        } catch (Exception e) {
            Log.w(TAG, "bad download setting: " + e);
        }
        return 0;
    }

    String optSetting(String key, String defaultValue, int type) {
        Object value = settings.opt(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    boolean updateGlobalSetting(String json) {
        try {
            JSONObject update = new JSONObject(json);
            JSONObject merged = new JSONObject(settings.toString());
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, update.get(key));
            }
            settings = merged;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    int create(String configJson) {
        try {
            Task task = new Task(nextId.getAndIncrement(), new JSONObject(configJson));
            task.throttle = task.config.optInt("throttle_net_speed");
            tasks.put(task.id, task);
            return task.id;
        } catch (Exception e) {
            return -1;
        }
    }

    int createMulti(String configsJson, boolean showNotification, String notificationName) {
        try {
            JSONArray configs = new JSONArray(configsJson);
            Multi multi = new Multi(nextId.getAndIncrement(), showNotification, notificationName);
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < configs.length(); i++) {
                Task child = tasks.get(create(configs.getJSONObject(i).toString()));
                child.multiId = multi.id;
                multi.children.add(child);
                ids.append(child.id).append('_');
            }
            multis.put(multi.id, multi);
            ReflectionHelpers.callInstanceMethod(java, "notifyMultiTaskId",
                    ClassParameter.from(int.class, multi.id), ClassParameter.from(String.class, ids.toString()));
            return multi.id;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Starts on the main thread's next turn, as the engine answers after the Java call that
     * started it has registered its listeners.
     */
    void start(final int id) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> startNow(id));
    }

    private void startNow(int id) {
        Multi multi = multis.get(id);
        if (multi != null) {
            notifyMulti(multi, DownloadStatus.START);
            for (Task child : multi.children) {
                if (child.status != DownloadStatus.SUCCEED) {
                    startTask(child);
                }
            }
            return;
        }
        Task task = tasks.get(id);
        if (task != null && !isDownloading(id)) {
            startTask(task);
        }
    }

    private void startTask(final Task task) {
        task.stopping = false;
        task.connected = new java.util.concurrent.CountDownLatch(1);
        setStatus(task, DownloadStatus.PREPARE);
        threads.execute(() -> connect(task));
    }

    private void connect(Task task) {
        try {
            connectTask(task);
        } finally {
            task.connected.countDown();
        }
    }

    /** The OkHttp client, asked of the Java side once. */
    public synchronized void ensureClient() {
        if (!clientCreated) {
            clientCreated = true;
            ReflectionHelpers.callInstanceMethod(java, "setCoreThread",
                    ClassParameter.from(int.class, android.os.Process.myTid()));
            ReflectionHelpers.callInstanceMethod(java, "createOKHttpDownloadClient",
                    ClassParameter.from(int.class, Integer.parseInt(optSetting("connect_timeout", "15000", 1))),
                    ClassParameter.from(int.class, Integer.parseInt(optSetting("read_timeout", "30000", 1))));
        }
    }

    private void connectTask(Task task) {
        try {
            ensureClient();
            char network = ReflectionHelpers.callInstanceMethod(java, "getNetworkType");
            if (task.onlyWifi && network != '1') {
                task.errMsg = "waiting for wifi";
                setStatus(task, DownloadStatus.PAUSED);
                return;
            }
            File file = task.file();
            if (file.exists() && !task.config.optBoolean("over_write", true)) {
                task.curBytes = task.totalBytes = file.length();
                succeed(task);
                return;
            }
            file.getParentFile().mkdirs();
            long offset = task.part().exists() ? task.part().length() : 0;
            JSONObject headers = task.config.optJSONObject("headers") == null ? new JSONObject()
                    : new JSONObject(task.config.optJSONObject("headers").toString());
            headers.put("url", task.config.optString("url"));
            if (offset > 0) {
                headers.put("Range", "bytes=" + offset + "-");
            }
            task.curBytes = offset;
            long address = task.id;
            Object connection = ReflectionHelpers.callInstanceMethod(java, "createOKHttpDownloadConnection",
                    ClassParameter.from(long.class, address));
            task.connection = connection;
            connections.put(address, task);
            if (task.stopping) {
                return;
            }
            int code = ReflectionHelpers.callInstanceMethod(connection, "connectImpl",
                    ClassParameter.from(String.class, "GET"), ClassParameter.from(String.class, headers.toString()),
                    ClassParameter.from(String.class, ""));
            if (code == 0 || task.stopping) {
                return;
            }
            if (code >= 400) {
                connections.remove(address);
                ReflectionHelpers.callInstanceMethod(connection, "close");
                fail(task, code < 600 ? -504000 - code : DownloadErrorCode.ERROR_UNKNOWN_HTTP, "HTTP " + code);
                return;
            }
            if (code != 206 && offset > 0) {
                connections.remove(address);
                ReflectionHelpers.callInstanceMethod(connection, "close");
                task.part().delete();
                fail(task, DownloadErrorCode.ERROR_HTTP_200, "server ignored the range");
                return;
            }
            String length = ReflectionHelpers.callInstanceMethod(connection, "getResponseHeaderFieldImpl",
                    ClassParameter.from(String.class, "Content-Length"));
            task.totalBytes = length == null ? -1 : offset + Long.parseLong(length);
            if (!task.stopping) {
                setStatus(task, DownloadStatus.START);
            }
        } catch (Throwable e) {
            fail(task, DownloadErrorCode.ERROR_UNKNOWN, String.valueOf(e));
        }
    }

    private void succeed(Task task) {
        String md5 = task.config.optString("md5");
        if (!md5.isEmpty() && !md5.equalsIgnoreCase(md5(task.file()))) {
            task.file().delete();
            fail(task, DownloadErrorCode.ERROR_MD5_INVALID, "md5 mismatch");
            return;
        }
        task.speed = 0;
        setStatus(task, DownloadStatus.SUCCEED);
        report(task);
    }

    private void fail(Task task, int code, String message) {
        if (task.stopping) {
            return;
        }
        task.errCode = code;
        task.errMsg = message;
        task.speed = 0;
        setStatus(task, DownloadStatus.FAILED);
        report(task);
    }

    private void report(Task task) {
        try {
            JSONObject event = new JSONObject().put("id", task.id).put("url", task.config.optString("url"))
                    .put("status", task.status).put("total_bytes", task.totalBytes).put("err_code", task.errCode)
                    .put("rx_bytes", (long) ReflectionHelpers.callInstanceMethod(java, "getTotalRxBytes"));
            ReflectionHelpers.callInstanceMethod(java, "reportEvent", ClassParameter.from(String.class, "download_task"),
                    ClassParameter.from(String.class, event.toString()));
        } catch (Exception e) {
            Log.w(TAG, "report: " + e);
        }
    }

    public static String md5(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A failed multi sends nothing more until it is started again. */
    private void multiChanged(Multi multi, Task child) {
        if (multi == null) {
            return;
        }
        synchronized (multi) {
            if (multi.status == DownloadStatus.FAILED) {
                return;
            }
            boolean allDone = true;
            for (Task task : multi.children) {
                allDone &= task.status == DownloadStatus.SUCCEED;
            }
            if (child.status == DownloadStatus.FAILED) {
                notifyMulti(multi, DownloadStatus.FAILED);
            } else if (allDone) {
                notifyMulti(multi, DownloadStatus.SUCCEED);
            } else if (child.status == DownloadStatus.PROGRESS) {
                notifyMulti(multi, DownloadStatus.PROGRESS);
            }
        }
    }

    /** Under the task's lock, as writing and succeeding are: a task ends stopped or succeeded, not both. */
    private void stop(Task task, int status, boolean deleteFiles) {
        synchronized (task) {
            if (status == DownloadStatus.PAUSED && !isActive(task)) {
                return;
            }
            task.stopping = true;
            if (status == DownloadStatus.CANCELED) {
                task.part().delete();
                task.curBytes = 0;
            }
            if (deleteFiles) {
                task.file().delete();
            }
        }
        Object connection = task.connection;
        if (connection != null) {
            ReflectionHelpers.callInstanceMethod(connection, "release");
        }
        task.speed = 0;
        setStatus(task, status);
    }

    public void pause(int id) {
        Multi multi = multis.get(id);
        if (multi != null) {
            for (Task child : multi.children) {
                if (isActive(child)) {
                    stop(child, DownloadStatus.PAUSED, false);
                }
            }
            notifyMulti(multi, DownloadStatus.PAUSED);
            return;
        }
        Task task = tasks.get(id);
        if (task != null && isActive(task)) {
            stop(task, DownloadStatus.PAUSED, false);
        }
    }

    void cancel(int id, boolean deleteFiles) {
        Multi multi = multis.get(id);
        if (multi != null) {
            for (Task child : multi.children) {
                stop(child, DownloadStatus.CANCELED, deleteFiles);
            }
            notifyMulti(multi, DownloadStatus.CANCELED);
            return;
        }
        Task task = tasks.get(id);
        if (task != null) {
            stop(task, DownloadStatus.CANCELED, deleteFiles);
        }
    }

    private static boolean isActive(Task task) {
        return task.status == DownloadStatus.PREPARE || task.status == DownloadStatus.START
                || task.status == DownloadStatus.PROGRESS;
    }

    boolean isDownloading(int id) {
        Multi multi = multis.get(id);
        if (multi != null) {
            for (Task child : multi.children) {
                if (isActive(child)) {
                    return true;
                }
            }
            return false;
        }
        Task task = tasks.get(id);
        return task != null && isActive(task);
    }

    int getDownloadId(String url, String savePath) {
        for (Task task : tasks.values()) {
            if (task.multiId == 0 && url.equals(task.config.optString("url"))
                    && savePath.equals(task.config.optString("save_path"))) {
                return task.id;
            }
        }
        return -1;
    }

    int getMultiDownloadId(List<String> urls) {
        for (Multi multi : multis.values()) {
            List<String> childUrls = new ArrayList<>();
            for (Task child : multi.children) {
                childUrls.add(child.config.optString("url"));
            }
            if (childUrls.equals(urls)) {
                return multi.id;
            }
        }
        return -1;
    }

    String getDownloadInfoJson(int id) {
        Task task = tasks.get(id);
        if (task == null) {
            return "{}";
        }
        return info(task.id, task.status, task.curBytes, task.totalBytes, task.speed);
    }

    String getDownloadMultiInfoJson(int id) {
        Multi multi = multis.get(id);
        if (multi == null) {
            return "{}";
        }
        long[] sum = sum(multi);
        return info(multi.id, multi.status, sum[0], sum[1], 0);
    }

    private static String info(int id, int status, long cur, long total, int speed) {
        try {
            return new JSONObject().put("id", id).put("status", status).put("cur_bytes", cur)
                    .put("total_bytes", total).put("transient_speed", speed).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Property keys: single (type 0) 1 url, 2 md5, 3 file name, 4 save path, 5 err code, 6 err
     *  msg, 8 show notification, 9 notification name; multi (type 1) 1 err code, 2 err msg,
     *  3 downloaded files, 4 files, 5 show notification, 6 notification name. */
    String getProperty(int id, int key, int type) {
        if (type == 1) {
            Multi multi = multis.get(id);
            if (multi == null) {
                return "";
            }
            int done = 0;
            Task failed = null;
            for (Task child : multi.children) {
                done += child.status == DownloadStatus.SUCCEED ? 1 : 0;
                failed = child.status == DownloadStatus.FAILED ? child : failed;
            }
            switch (key) {
                case 1: return String.valueOf(failed == null ? 0 : failed.errCode);
                case 2: return failed == null ? "" : failed.errMsg;
                case 3: return String.valueOf(done);
                case 4: return String.valueOf(multi.children.size());
                case 5: return multi.showNotification ? "1" : "0";
                case 6: return multi.notificationName == null ? "" : multi.notificationName;
                default: return "";
            }
        }
        Task task = tasks.get(id);
        if (task == null) {
            return "";
        }
        switch (key) {
            case 1: return task.config.optString("url");
            case 2: return task.config.optString("md5");
            case 3: return task.file().getName();
            case 4: return task.config.optString("save_path");
            case 5: return String.valueOf(task.errCode);
            case 6: return task.errMsg;
            case 8: return task.config.optBoolean("show_notification") ? "1" : "0";
            case 9: return task.config.optString("notification_name");
            default: return "";
        }
    }

    public void setThrottleNetSpeed(int id, int speed) {
        if (id == 0) {
            for (Task task : tasks.values()) {
                task.throttle = speed;
            }
        } else if (tasks.containsKey(id)) {
            tasks.get(id).throttle = speed;
        }
    }

    void setOnlyWifi(int id, boolean onlyWifi) {
        if (tasks.containsKey(id)) {
            tasks.get(id).onlyWifi = onlyWifi;
        }
    }

    // ---- the connection side (OKHttpDownloadConnection's natives) ----

    public long createBuffer(JavaBuffer buffer) {
        long pointer = nextBuffer.getAndIncrement();
        buffers.put(pointer, buffer);
        return pointer;
    }

    public JavaBuffer obtainBuffer(long conn) {
        long pointer = ReflectionHelpers.callStaticMethod(OKHttpDownloadConnection.class, "createJavaBuffer",
                ClassParameter.from(int.class, 8192));
        return buffers.get(pointer);
    }

    public JavaBuffer onRead(long conn, long pointer, int len) {
        Task task = connections.get(conn);
        JavaBuffer buffer = buffers.get(pointer);
        if (task == null || buffer == null || task.stopping) {
            return null;
        }
        try {
            task.connected.await();
        } catch (InterruptedException e) {
            return null;
        }
        synchronized (task) {
            if (task.stopping) {
                return null;
            }
            try (RandomAccessFile out = new RandomAccessFile(task.part(), "rw")) {
                out.seek(task.curBytes);
                out.write(buffer.data, 0, len);
            } catch (Exception e) {
                fail(task, DownloadErrorCode.ERROR_UNKNOWN_LOCAL_IO, "write failed: " + e);
                return null;
            }
        }
        task.curBytes += len;
        long now = System.currentTimeMillis();
        if (task.throttle > 0) {
            try {
                Thread.sleep(len * 1000L / task.throttle);
            } catch (InterruptedException e) {
                return null;
            }
        }
        task.speed = (int) Math.min(Integer.MAX_VALUE, len * 1000L / Math.max(1, now - task.lastProgress));
        task.lastProgress = now;
        if (task.stopping) {
            return null;
        }
        setStatus(task, DownloadStatus.PROGRESS);
        return buffer;
    }

    public void onSucceeded(long conn) {
        Task task = connections.get(conn);
        if (task == null) {
            return;
        }
        try {
            // the response code is dealt with first: an HTTP error drops the connection
            task.connected.await();
        } catch (InterruptedException e) {
            return;
        }
        if (connections.remove(conn) == null) {
            return;
        }
        synchronized (task) {
            if (task.stopping) {
                return;
            }
            task.connection = null;
            if (task.totalBytes > 0 && task.curBytes != task.totalBytes) {
                fail(task, DownloadErrorCode.ERROR_UNKNOWN_NETWORK, "incomplete body " + task.curBytes + "/" + task.totalBytes);
                return;
            }
            task.totalBytes = task.curBytes;
            File file = task.file();
            file.delete();
            if (!task.part().renameTo(file)) {
                fail(task, DownloadErrorCode.ERROR_TEMP_TO_TARGET_FAILED, "rename failed");
                return;
            }
            succeed(task);
        }
    }

    public void onFailed(long conn, int code, String message) {
        Task task = connections.remove(conn);
        if (task != null) {
            task.connection = null;
            fail(task, code, message);
        }
    }

    public void recycleBuffer(long conn, long pointer) {
        buffers.remove(pointer);
    }
}
