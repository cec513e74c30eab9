package com.bytedance.hades.tgrp.impl;

import android.util.Log;

import com.bytedance.hades.downloader.impl.HadesEngine;
import com.bytedance.hades.tgrp.api.TGRPDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TGRP part of libhades (native, absent): TGRPDownloaderImpl's natives, answered
 * by TgrpEngine from the pack's state.
 */
@Implements(TGRPDownloaderImpl.class)
public class ShadowTGRPDownloaderImpl {
    private static final String TAG = "TgrpEngine";

    @RealObject
    private TGRPDownloaderImpl real;

    private static TgrpEngine engine() {
        return TgrpEngine.INSTANCE;
    }

    private static TgrpEngine.Pack pack(long handle) {
        return TgrpEngine.INSTANCE.pack(handle);
    }

    private static List<Integer> list(int[] ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    private static int[] select(TgrpEngine.Pack pack, boolean downloaded) {
        List<Integer> ids = new ArrayList<>();
        for (TgrpEngine.Res res : pack.res) {
            if (pack.downloaded(res) == downloaded) {
                ids.add(res.id);
            }
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    @Implementation
    protected long nativeGetTGRPDownloader(String workDirPath, String appKey, String appVersion) {
        return engine().getDownloader(real, workDirPath, appKey, appVersion);
    }

    @Implementation
    protected String nativeGetAbsPath(long handle) {
        return pack(handle).dir().getAbsolutePath();
    }

    @Implementation
    protected void nativeDeleteTGRPDownloader(String workDirPath, String appKey, String appVersion) {
        engine().deleteDownloader(workDirPath, appKey, appVersion);
    }

    /**
     * Only url, urls and headers reach TgrpEngine.init in this stub, with a null urls or headers
     * turned into an empty one; patchUrls, zipUrls, appBaseResJson and options are ignored.
     */
    @Implementation
    protected void nativeInit(long handle, String url, String[] urls, String[] patchUrls, String[] zipUrls,
                              String appBaseResJson, String headers, String options) {
        engine().init(pack(handle), url, urls == null ? new String[0] : urls, headers == null ? "" : headers);
    }

    @Implementation
    protected boolean nativeIsInited(long handle) {
        return pack(handle) != null && pack(handle).inited;
    }

    @Implementation
    protected boolean nativeIsIniting(long handle) {
        return pack(handle) != null && pack(handle).initing;
    }

    @Implementation
    protected void nativeGetResInfoList(long handle) {
        engine().giveResInfo(pack(handle));
    }

    /**
     * The body is empty in this stub, so no list is produced.
     */
    @Implementation
    protected void nativeGetOldDeleteResInfoList(long handle) {
    }

    @Implementation
    protected int nativeGetResCount(long handle) {
        return pack(handle).res.size();
    }

    @Implementation
    public int nativeGetResInfo(long handle, String resPath) {
        return engine().resId(pack(handle), resPath);
    }

    @Implementation
    protected String nativeGetResInfoMd5(long handle, int id) {
        TgrpEngine.Res res = engine().res(pack(handle), id);
        return res == null ? "" : res.md5;
    }

    @Implementation
    protected String nativeGetResInfoResPath(long handle, int id) {
        TgrpEngine.Res res = engine().res(pack(handle), id);
        return res == null ? "" : res.path;
    }

    @Implementation
    protected boolean nativeIsResFileDownloaded(long handle, String resPath) {
        TgrpEngine.Res res = engine().res(pack(handle), engine().resId(pack(handle), resPath));
        return res != null && pack(handle).downloaded(res);
    }

    @Implementation
    protected boolean nativeIsResFileCorrect(long handle, String resPath) {
        TgrpEngine.Pack pack = pack(handle);
        TgrpEngine.Res res = engine().res(pack, engine().resId(pack, resPath));
        return res != null && pack.downloaded(res) && res.md5.equals(HadesEngine.md5(pack.file(res)));
    }

    @Implementation
    protected boolean nativeDeleteRes(long handle, String resPath) {
        TgrpEngine.Pack pack = pack(handle);
        TgrpEngine.Res res = engine().res(pack, engine().resId(pack, resPath));
        return res != null && pack.file(res).delete();
    }

    @Implementation
    protected int nativeCreateBatchAllRes(long handle, boolean onlyUndownloaded) {
        return engine().createBatch(pack(handle), engine().all(pack(handle), null), onlyUndownloaded);
    }

    @Implementation
    protected int nativeCreateBatchResList(long handle, int[] ids, boolean onlyUndownloaded) {
        return engine().createBatch(pack(handle), list(ids), onlyUndownloaded);
    }

    @Implementation
    protected int nativeCreateBatchInDirectory(long handle, String dirPath, boolean onlyUndownloaded) {
        String prefix = dirPath.endsWith("/") ? dirPath : dirPath + "/";
        return engine().createBatch(pack(handle), engine().all(pack(handle), prefix), onlyUndownloaded);
    }

    @Implementation
    protected int nativeCreateBatchByLabel(long handle, String tag, boolean onlyUndownloaded) {
        return engine().createBatch(pack(handle), engine().labelled(pack(handle), tag), onlyUndownloaded);
    }

    @Implementation
    protected int nativeExcludeResFromBatch(long handle, int batchId, int[] ids) {
        TgrpEngine.Batch batch = pack(handle).batches.get(batchId);
        if (batch == null) {
            return -1;
        }
        int removed = 0;
        for (int id : ids) {
            removed += batch.resIds.remove(Integer.valueOf(id)) ? 1 : 0;
        }
        return removed;
    }

    @Implementation
    protected void nativeClearBatchInfo(long handle, int batchId) {
        if (batchId == 0) {
            pack(handle).batches.clear();
        } else {
            pack(handle).batches.remove(batchId);
        }
    }

    @Implementation
    protected void nativeClearResNotInBatch(long handle) {
        TgrpEngine.Pack pack = pack(handle);
        List<Integer> kept = new ArrayList<>();
        for (TgrpEngine.Batch batch : pack.batches.values()) {
            kept.addAll(batch.resIds);
        }
        for (TgrpEngine.Res res : pack.res) {
            if (!kept.contains(res.id)) {
                pack.file(res).delete();
            }
        }
    }

    @Implementation
    protected TGRPDownloader.BatchDownloadInfo nativeGetBatchDownloadInfo(long handle, int batchId) {
        return engine().batchInfo(pack(handle), batchId);
    }

    @Implementation
    protected long nativeGetAllResDataDownloadedBytes(long handle) {
        return engine().bytes(pack(handle), engine().all(pack(handle), null))[0];
    }

    @Implementation
    protected long nativeGetAllResDataTotalBytes(long handle) {
        return engine().bytes(pack(handle), engine().all(pack(handle), null))[1];
    }

    @Implementation
    protected long nativeGetListResDataDownloadedBytes(long handle, int[] ids) {
        return engine().bytes(pack(handle), list(ids))[0];
    }

    @Implementation
    protected long nativeGetListResDataTotalBytes(long handle, int[] ids) {
        return engine().bytes(pack(handle), list(ids))[1];
    }

    @Implementation
    protected int[] nativeGetDownloadedResInfoList(long handle) {
        return select(pack(handle), true);
    }

    @Implementation
    protected int[] nativeGetNotDownloadedResInfoList(long handle) {
        return select(pack(handle), false);
    }

    @Implementation
    protected int[] nativeGetResInfoListByLabel(long handle, String label) {
        return TgrpEngine.ids(engine().labelled(pack(handle), label));
    }

    @Implementation
    protected long nativeGetTotalBytesByLabel(long handle, String tag) {
        return engine().bytes(pack(handle), engine().labelled(pack(handle), tag))[1];
    }

    @Implementation
    protected long nativeGetDownloadedBytesByLabel(long handle, String tag) {
        return engine().bytes(pack(handle), engine().labelled(pack(handle), tag))[0];
    }

    @Implementation
    protected int nativeGetDownloadingBatchId(long handle) {
        return engine().downloadingBatchId(pack(handle));
    }

    @Implementation
    protected int[] nativeGetDownloadingBatchSequence(long handle) {
        return engine().downloadingBatches(pack(handle));
    }

    @Implementation
    protected int nativeGetDownloadingFileCount(long handle) {
        int count = 0;
        for (TgrpEngine.Batch batch : pack(handle).batches.values()) {
            count += batch.tasks.size();
        }
        return count;
    }

    @Implementation
    protected void nativeStartDownload(long handle, int batchId) {
        engine().start(pack(handle), batchId);
    }

    @Implementation
    protected void nativeStartDownloadMulti(long handle, int[] batchIds) {
        for (int batchId : batchIds) {
            engine().start(pack(handle), batchId);
        }
    }

    @Implementation
    protected void nativePauseDownload(long handle, int batchId) {
        engine().pause(pack(handle), batchId);
    }

    @Implementation
    protected int nativeResCheck(long handle, int batchId) {
        return engine().resCheck(pack(handle), batchId);
    }

    @Implementation
    protected void nativeSetMaxParallelCount(long handle, int count) {
        Log.i(TAG, "max parallel count " + count);
        pack(handle).maxParallel = count;
    }

    @Implementation
    protected void nativeSetThrottleNetSpeed(long handle, long bytesPerSecond) {
        pack(handle).throttle = bytesPerSecond;
    }

    @Implementation
    protected void nativeSetOnlyWifi(long handle, boolean onlyWifi) {
        pack(handle).onlyWifi = onlyWifi;
    }

    @Implementation
    protected void nativeSetRetryTime(long handle, int retryCount) {
        pack(handle).retry = retryCount;
    }

    /**
     * Priorities are only logged in this stub; no batch or task order changes.
     */
    @Implementation
    protected void nativeSetPriority(long handle, int batchId, int priority, int resTaskPriority) {
        Log.i(TAG, "batch " + batchId + " priority " + priority + "/" + resTaskPriority);
    }

    /**
     * The body is empty in this stub, as are those of nativeSetBatchStage and nativeSetFileSystem
     * below, so their arguments have no effect.
     */
    @Implementation
    protected void nativeSetBatchPreDownload(long handle, int batchId, boolean preDownload) {
    }

    @Implementation
    protected void nativeSetBatchStage(long handle, int batchId, boolean commit) {
    }

    @Implementation
    protected void nativeSetFileSystem(long handle, long fileSystemPtr) {
    }
}
