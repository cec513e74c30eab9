/*
 * A singleton keeps packs by handle, each holding its parsed index, its settings and its batches,
 * and the downloader's natives are routed here. init fetches the index on a cached thread pool,
 * trying the URL and then each backup host. createBatch keeps only valid, distinct and, if asked,
 * undownloaded ids. start runs a batch on the pool, limiting how many tasks run at once with a
 * semaphore and waiting for all of them on a latch. A task that pauses marks its batch paused, and
 * the end events are then skipped. Every callback reaches the Java side by reflection.
 */
package com.bytedance.hades.tgrp.impl;

import android.util.Log;

import com.bytedance.hades.downloader.api.data.DownloadStatus;
import com.bytedance.hades.downloader.impl.HadesEngine;
import com.bytedance.hades.downloader.impl.okhttp.OKHttpDownloadConnection;
import com.bytedance.hades.tgrp.api.TGRPDownloader;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the TGRP part of libhades (absent): resource packs. The index at the init URL is a
 * plain text the stand-in defines, a line per resource: "path size md5 [labels]" (labels
 * comma-separated). init reads it through the downloader's transport
 * (OKHttpDownloadConnection.doGet) and answers notifyInitFromNative,
 * then hands each resource to setResInfo (its length and id 0..count-1). A batch (ids from 1)
 * downloads its resources that are not on disk from the index URL's directory into the pack's
 * directory through the HadesEngine, at most MaxParallelCount at a time, with the pack's throttle,
 * only-wifi (a task waiting for wifi pauses the batch) and retry count, and reports
 * notifyBatchDownloadFromNative 6 start, 7 per finished file, 8 end (result in the cur-bytes
 * slot), the global events and TGRPServiceImpl.notifyNotificationFromNative.
 */
public class TgrpEngine {
    private static final String TAG = "TgrpEngine";
    static final TgrpEngine INSTANCE = new TgrpEngine();
    static final int UNKNOWN_RES = Integer.MAX_VALUE;

    private final AtomicLong nextHandle = new AtomicLong(1);
    private final AtomicInteger nextBatch = new AtomicInteger(1);
    private final Map<Long, Pack> packs = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();

    static class Res {
        final int id;
        final String path;
        final long size;
        final String md5;
        final List<String> labels;

        Res(int id, String path, long size, String md5, List<String> labels) {
            this.id = id;
            this.path = path;
            this.size = size;
            this.md5 = md5;
            this.labels = labels;
        }
    }

    static class Batch {
        final int id;
        final List<Integer> resIds;
        final Map<Integer, HadesEngine.Task> tasks = new ConcurrentHashMap<>();
        volatile boolean paused;
        volatile boolean running;

        Batch(int id, List<Integer> resIds) {
            this.id = id;
            this.resIds = Collections.synchronizedList(resIds);
        }
    }

    static class Pack {
        final String workDir;
        final String key;
        final String version;
        volatile TGRPDownloaderImpl java;
        volatile List<Res> res = new ArrayList<>();
        volatile boolean inited;
        volatile boolean initing;
        volatile String baseUrl = "";
        final Map<Integer, Batch> batches = new ConcurrentHashMap<>();
        volatile int maxParallel = 5;
        volatile long throttle;
        volatile boolean onlyWifi;
        volatile int retry;

        Pack(String workDir, String key, String version) {
            this.workDir = workDir;
            this.key = key;
            this.version = version;
        }

        File dir() {
            return version == null || version.isEmpty() ? new File(workDir) : new File(workDir, version);
        }

        File file(Res res) {
            return new File(dir(), res.path);
        }

        boolean downloaded(Res res) {
            File file = file(res);
            return file.exists() && file.length() == res.size;
        }
    }

    Pack pack(long handle) {
        return packs.get(handle);
    }

    // ---- calls into the project's Java side, as JNI does ----

    static int[] ids(List<Integer> list) {
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i);
        }
        return ids;
    }

    private void notifyInit(Pack pack, int type, long cur, long total, int code, String msg, int[] added) {
        ReflectionHelpers.callInstanceMethod(pack.java, "notifyInitFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, cur),
                ClassParameter.from(long.class, total), ClassParameter.from(int.class, code),
                ClassParameter.from(String.class, msg), ClassParameter.from(int[].class, added),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(int[].class, new int[0]));
    }

    private void notifyBatch(Pack pack, int type, int batch, long cur, long total, double speed, String msg,
                             int[] added, int[] deleted) {
        ReflectionHelpers.callInstanceMethod(pack.java, "notifyBatchDownloadFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(int.class, batch),
                ClassParameter.from(long.class, cur), ClassParameter.from(long.class, total),
                ClassParameter.from(double.class, speed), ClassParameter.from(String.class, msg),
                ClassParameter.from(int[].class, added), ClassParameter.from(int[].class, deleted));
    }

    private void notifyGlobal(Pack pack, int type, long cur, long total, String msg, int[] added, int[] deleted) {
        ReflectionHelpers.callInstanceMethod(pack.java, "notifyGlobalDownloadFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(long.class, cur),
                ClassParameter.from(long.class, total), ClassParameter.from(double.class, 0d),
                ClassParameter.from(String.class, msg), ClassParameter.from(int[].class, added),
                ClassParameter.from(int[].class, deleted));
    }

    private void notifyService(int batch, int type, long cur, long total) {
        try {
            ReflectionHelpers.callInstanceMethod(TGRPServiceImpl.getInstance(), "notifyNotificationFromNative",
                    ClassParameter.from(long.class, batch), ClassParameter.from(int.class, type),
                    ClassParameter.from(long.class, cur), ClassParameter.from(long.class, total));
        } catch (IllegalStateException noService) {
            Log.w(TAG, "no TGRP service for notifications");
        }
    }

    // ---- the downloader's natives ----

    synchronized long getDownloader(TGRPDownloaderImpl java, String workDir, String key, String version) {
        for (Map.Entry<Long, Pack> entry : packs.entrySet()) {
            Pack pack = entry.getValue();
            if (pack.workDir.equals(workDir) && pack.key.equals(key) && pack.version.equals(version)) {
                pack.java = java;
                return entry.getKey();
            }
        }
        long handle = nextHandle.getAndIncrement();
        Pack pack = new Pack(workDir, key, version == null ? "" : version);
        pack.java = java;
        pack.dir().mkdirs();
        packs.put(handle, pack);
        return handle;
    }

    synchronized void deleteDownloader(String workDir, String key, String version) {
        for (Map.Entry<Long, Pack> entry : packs.entrySet()) {
            Pack pack = entry.getValue();
            if (pack.workDir.equals(workDir) && pack.key.equals(key) && pack.version.equals(version)) {
                pause(pack, 0);
                packs.remove(entry.getKey());
            }
        }
    }

    void init(final Pack pack, final String url, final String[] backups, final String headers) {
        pack.initing = true;
        threads.execute(() -> {
            try {
                HadesEngine.INSTANCE.ensureClient();
                List<String> urls = new ArrayList<>();
                urls.add(url);
                for (String host : backups) {
                    if (host != null && !host.isEmpty()) {
                        urls.add(url.replaceFirst("//[^/]+/", "//" + host + "/"));
                    }
                }
                JSONObject answer = null;
                String used = url;
                for (String candidate : urls) {
                    answer = new JSONObject(OKHttpDownloadConnection.doGet(candidate, headers.isEmpty() ? "{}" : headers));
                    used = candidate;
                    // The loop stops at the first candidate that answers 200; if none does, the
                    // failure reports the last candidate's answer.
                    if (answer.optInt("code") == 200) {
                        break;
                    }
                }
                if (answer.optInt("code") != 200) {
                    pack.initing = false;
                    notifyInit(pack, TGRPServiceImpl.INIT_FAIL, 0, 0, answer.optInt("code"), "index not readable: " + answer.optString("response"), new int[0]);
                    return;
                }
                List<Res> list = new ArrayList<>();
                for (String line : answer.getString("response").split("\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    if (parts.length != 3 && parts.length != 4) {
                        pack.initing = false;
                        notifyInit(pack, TGRPServiceImpl.INIT_FAIL, 0, 0, -3, "bad index line: " + line, new int[0]);
                        return;
                    }
                    // Ids count only the kept lines, in order, so an id always equals its index in
                    // the list, which res relies on.
                    list.add(new Res(list.size(), parts[0], Long.parseLong(parts[1]), parts[2].toLowerCase(),
                            Arrays.asList(parts.length == 4 ? parts[3].split(",") : new String[0])));
                }
                pack.baseUrl = used.substring(0, used.lastIndexOf('/') + 1);
                pack.res = list;
                int[] all = new int[list.size()];
                for (int i = 0; i < all.length; i++) {
                    all[i] = i;
                }
                notifyInit(pack, 0, list.size(), list.size(), 0, "", new int[0]);
                pack.inited = true;
                pack.initing = false;
                notifyInit(pack, TGRPServiceImpl.INIT_SUCCESS, list.size(), list.size(), 0, "", all);
            } catch (Throwable e) {
                pack.initing = false;
                notifyInit(pack, TGRPServiceImpl.INIT_FAIL, 0, 0, -4, String.valueOf(e), new int[0]);
            }
        });
    }

    void giveResInfo(Pack pack) {
        for (Res res : pack.res) {
            ReflectionHelpers.callInstanceMethod(pack.java, "setResInfo",
                    ClassParameter.from(long.class, res.size), ClassParameter.from(int.class, res.id));
        }
    }

    Res res(Pack pack, int id) {
        List<Res> list = pack.res;
        return id >= 0 && id < list.size() ? list.get(id) : null;
    }

    int resId(Pack pack, String path) {
        for (Res res : pack.res) {
            if (res.path.equals(path)) {
                return res.id;
            }
        }
        return UNKNOWN_RES;
    }

    int createBatch(Pack pack, List<Integer> ids, boolean onlyUndownloaded) {
        if (!pack.inited) {
            return -1;
        }
        List<Integer> chosen = new ArrayList<>();
        for (int id : ids) {
            Res res = res(pack, id);
            // With three resources, ids [2, 2, 99] give [2]. If every id is filtered out, the
            // result is -2; before init it is -1.
            if (res != null && !(onlyUndownloaded && pack.downloaded(res)) && !chosen.contains(id)) {
                chosen.add(id);
            }
        }
        if (chosen.isEmpty()) {
            return -2;
        }
        Batch batch = new Batch(nextBatch.getAndIncrement(), chosen);
        pack.batches.put(batch.id, batch);
        return batch.id;
    }

    List<Integer> all(Pack pack, String prefix) {
        List<Integer> ids = new ArrayList<>();
        for (Res res : pack.res) {
            if (prefix == null || res.path.startsWith(prefix)) {
                ids.add(res.id);
            }
        }
        return ids;
    }

    List<Integer> labelled(Pack pack, String label) {
        List<Integer> ids = new ArrayList<>();
        for (Res res : pack.res) {
            if (res.labels.contains(label)) {
                ids.add(res.id);
            }
        }
        return ids;
    }

    long[] bytes(Pack pack, List<Integer> ids) {
        long done = 0;
        long total = 0;
        for (int id : ids) {
            Res res = res(pack, id);
            if (res != null) {
                total += res.size;
                done += pack.downloaded(res) ? res.size : 0;
            }
        }
        return new long[]{done, total};
    }

    TGRPDownloader.BatchDownloadInfo batchInfo(Pack pack, int batchId) {
        TGRPDownloader.BatchDownloadInfo info = new TGRPDownloader.BatchDownloadInfo();
        Batch batch = pack.batches.get(batchId);
        if (batch != null) {
            long[] bytes = bytes(pack, new ArrayList<>(batch.resIds));
            info.downloadedBytes = bytes[0];
            info.totalBytes = bytes[1];
        }
        return info;
    }

    synchronized void start(final Pack pack, int batchId) {
        final Batch batch = pack.batches.get(batchId);
        // This waits on the engine's monitor while a paused run drains; runBatch's notifyAll wakes
        // it.
        while (batch != null && batch.running && batch.paused) {
            // a paused run is still ending: start again once it has
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        if (batch == null || batch.running) {
            return;
        }
        batch.paused = false;
        batch.running = true;
        threads.execute(() -> runBatch(pack, batch));
    }

    private void runBatch(final Pack pack, final Batch batch) {
        final List<Integer> ids = new ArrayList<>(batch.resIds);
        final long[] start = bytes(pack, ids);
        final long total = start[1];
        final AtomicLong done = new AtomicLong(start[0]);
        final List<Integer> success = Collections.synchronizedList(new ArrayList<Integer>());
        final List<Integer> failed = Collections.synchronizedList(new ArrayList<Integer>());
        List<Res> pending = new ArrayList<>();
        for (int id : ids) {
            Res res = res(pack, id);
            if (pack.downloaded(res)) {
                success.add(id);
            } else {
                pending.add(res);
            }
        }
        notifyBatch(pack, TGRPServiceImpl.DOWNLOAD_BATCH_START, batch.id, done.get(), total, 0, "", ids(ids), new int[0]);
        notifyGlobal(pack, TGRPServiceImpl.ADD_TO_DOWNLOAD_QUEUE, done.get(), total, "", ids(idsOf(pending)), new int[0]);
        notifyService(batch.id, TGRPServiceImpl.DOWNLOAD_RES_START, done.get(), total);
        // At least one slot is kept, so a maxParallel of 0 cannot block the loop forever.
        final Semaphore slots = new Semaphore(Math.max(1, pack.maxParallel));
        final CountDownLatch ended = new CountDownLatch(pending.size());
        for (final Res res : pending) {
            slots.acquireUninterruptibly();
            // Once the batch is paused, the remaining resources are skipped but still counted
            // down, so the latch still reaches zero.
            if (batch.paused) {
                slots.release();
                ended.countDown();
                continue;
            }
            File file = pack.file(res);
            try {
                JSONObject config = new JSONObject().put("url", pack.baseUrl + res.path)
                        .put("save_path", file.getParent()).put("file_name", file.getName())
                        .put("md5", res.md5).put("over_write", true)
                        .put("throttle_net_speed", pack.throttle).put("only_wifi", pack.onlyWifi);
                final AtomicInteger tries = new AtomicInteger();
                HadesEngine.Task task = HadesEngine.INSTANCE.newTask(config, t -> {
                    // A failed task is rerun until it has failed pack.retry + 1 times; with retry
                    // 2 it gets three runs before it counts as failed.
                    if (t.status == DownloadStatus.FAILED && !batch.paused && tries.getAndIncrement() < pack.retry) {
                        threads.execute(() -> HadesEngine.INSTANCE.run(t));
                    } else if (t.status == DownloadStatus.SUCCEED || t.status == DownloadStatus.FAILED
                            || t.status == DownloadStatus.PAUSED || t.status == DownloadStatus.CANCELED) {
                        t.observer = null;
                        batch.tasks.remove(res.id);
                        if (t.status == DownloadStatus.SUCCEED) {
                            success.add(res.id);
                            synchronized (batch) {
                                long now = done.addAndGet(res.size);
                                notifyBatch(pack, TGRPServiceImpl.DOWNLOAD_BATCH_PROGRESS, batch.id, now, total, 0, "", new int[]{res.id}, new int[0]);
                                notifyGlobal(pack, TGRPServiceImpl.DOWNLOAD_PROGRESS, now, total, "", new int[0], new int[0]);
                                notifyService(batch.id, TGRPServiceImpl.DOWNLOAD_RES_PROGRESS, now, total);
                            }
                        } else if (t.status == DownloadStatus.FAILED) {
                            failed.add(res.id);
                        } else if (t.status == DownloadStatus.PAUSED) {
                            batch.paused = true;
                        }
                        slots.release();
                        ended.countDown();
                    }
                });
                batch.tasks.put(res.id, task);
                HadesEngine.INSTANCE.run(task);
            } catch (Exception e) {
                failed.add(res.id);
                slots.release();
                ended.countDown();
            }
        }
        try {
            ended.await();
        } catch (InterruptedException e) {
            return;
        }
        boolean paused;
        synchronized (this) {
            // read under the lock: a waiting start clears the flag as soon as this run has ended
            paused = batch.paused;
            batch.running = false;
            notifyAll();
        }
        if (paused) {
            notifyService(batch.id, TGRPServiceImpl.DOWNLOAD_RES_PAUSE, done.get(), total);
            return;
        }
        int result = failed.isEmpty() ? 0 : -1;
        String msg = failed.isEmpty() ? "" : failed.size() + " resources failed";
        // The end event carries the result, 0 or -1, in the cur-bytes slot.
        notifyBatch(pack, TGRPServiceImpl.DOWNLOAD_BATCH_END, batch.id, result, total, 0, msg, ids(success), ids(failed));
        notifyService(batch.id, failed.isEmpty() ? 3 : 4, done.get(), total);
        notifyGlobal(pack, TGRPServiceImpl.DOWNLOAD_QUEUE_EMPTY, result, total, msg, ids(success), ids(failed));
        long[] everything = bytes(pack, all(pack, null));
        // This fires only when every resource in the index is on disk at its listed size.
        if (everything[0] == everything[1]) {
            notifyGlobal(pack, TGRPServiceImpl.ALL_RES_DOWNLOAD_SUCCESS, 0, 0, "", new int[0], new int[0]);
        }
    }

    private static List<Integer> idsOf(List<Res> list) {
        List<Integer> ids = new ArrayList<>();
        for (Res res : list) {
            ids.add(res.id);
        }
        return ids;
    }

    void pause(Pack pack, int batchId) {
        for (Batch batch : pack.batches.values()) {
            if (batchId == 0 || batch.id == batchId) {
                batch.paused = true;
                for (HadesEngine.Task task : batch.tasks.values()) {
                    HadesEngine.INSTANCE.pause(task.id);
                }
            }
        }
    }

    int downloadingBatchId(Pack pack) {
        for (Batch batch : pack.batches.values()) {
            if (batch.running) {
                return batch.id;
            }
        }
        return -1;
    }

    int[] downloadingBatches(Pack pack) {
        List<Integer> ids = new ArrayList<>();
        for (Batch batch : pack.batches.values()) {
            if (batch.running) {
                ids.add(batch.id);
            }
        }
        return ids(ids);
    }

    int resCheck(final Pack pack, final int batchId) {
        final Batch batch = pack.batches.get(batchId);
        if (batch == null) {
            return -1;
        }
        threads.execute(() -> {
            List<Integer> ids = new ArrayList<>(batch.resIds);
            long total = bytes(pack, ids)[1];
            List<Integer> alive = new ArrayList<>();
            List<Integer> dead = new ArrayList<>();
            notifyCheck(pack, 13, batchId, ids.size(), 0, 0, total, new int[0], new int[0]);
            long checked = 0;
            for (int id : ids) {
                Res res = res(pack, id);
                boolean ok = pack.downloaded(res) && res.md5.equals(HadesEngine.md5(pack.file(res)));
                (ok ? alive : dead).add(id);
                checked += res.size;
                notifyCheck(pack, 14, batchId, ids.size(), alive.size() + dead.size(), checked, total, new int[0], new int[0]);
            }
            notifyCheck(pack, 15, batchId, ids.size(), ids.size(), checked, total, ids(alive), ids(dead));
        });
        return 0;
    }

    private void notifyCheck(Pack pack, int type, int batch, int count, int checked, long cur, long total,
                             int[] alive, int[] dead) {
        ReflectionHelpers.callInstanceMethod(pack.java, "notifyResCheckFromNative",
                ClassParameter.from(int.class, type), ClassParameter.from(int.class, batch),
                ClassParameter.from(int.class, count), ClassParameter.from(int.class, checked),
                ClassParameter.from(long.class, cur), ClassParameter.from(long.class, total),
                ClassParameter.from(int[].class, alive), ClassParameter.from(int[].class, dead));
    }
}
