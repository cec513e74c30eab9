/*
 * Java front end for a native resource downloader. The constructor gets a native handle from the
 * work directory, app key and version, then caches an absolute path, and nearly every public
 * method forwards to a native method with that handle. The native side calls back into the private
 * @Keep notify*FromNative methods and setResInfo. Those methods find listeners kept in per-batch
 * maps or single fields, and turn native int id arrays into ResInfo arrays through resInfos.
 * setResInfo is the only Java code that writes to that map, and it is refilled only after init
 * succeeds. Until then every id lookup gives null.
 */
package com.bytedance.hades.tgrp.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.bytedance.hades.tgrp.api.ResInfo;
import com.bytedance.hades.tgrp.api.TGRPBatchDownloadListener;
import com.bytedance.hades.tgrp.api.TGRPDownloader;
import com.bytedance.hades.tgrp.api.TGRPGlobalDownloadListener;
import com.bytedance.hades.tgrp.api.TGRPInitListener;
import com.bytedance.hades.tgrp.api.TGRPPatchListener;
import com.bytedance.hades.tgrp.api.TGRPResCheckListener;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


public class TGRPDownloaderImpl implements TGRPDownloader {
    static final String TAG = "TGRPDownloader(java)";
    /**
     * workDir, appKey and appVersion are kept after the handle is made because
     * deleteNativeTGRPDownloader passes these three values to native code instead of the handle.
     */
    public final String workDir, appKey, appVersion;
    /**
     * Set once in the constructor from nativeGetTGRPDownloader and never changed. It is the first
     * argument of every handle-based native call in this class.
     */
    public final long nativeHandle;
    /**
     * Single slot for init events. Registering replaces the previous listener. It is cleared after
     * onInitSuccess is delivered, so each listener gets one success event; a failure does not
     * clear it.
     */
    public TGRPInitListener initListener = null;
    /**
     * Single slot. Registering replaces any earlier global listener, and registering null has the
     * same effect as unregistering.
     */
    public TGRPGlobalDownloadListener globalDownloadListener = null;
    /**
     * Keyed by batch id, with at most one listener per id because put replaces. Entries stay after
     * a batch ends until they are removed with unregisterBatchListener.
     */
    public final Map<Integer, TGRPBatchDownloadListener> batchDownloadListeners = new ConcurrentHashMap<>();
    public final Map<Integer, TGRPResCheckListener> resCheckListeners = new ConcurrentHashMap<>();
    public final Map<Integer, TGRPPatchListener> patchListeners = new ConcurrentHashMap<>();
    /**
     * Comes from native code using the handle. It is passed into every ResInfoImpl built by
     * setResInfo.
     */
    public final String absPath;

    /**
     * Set to true by the INIT_SUCCESS callback. isInited() also overwrites it with the native
     * state, which can set it back to false. getResInfoList reads only this cached flag, so it
     * returns nulls until one of those two paths sets it.
     */
    public boolean inited = false;
    /**
     * This maps each resource id to its object. Callbacks and list queries turn native id arrays
     * into ResInfo arrays through it. An id with no entry becomes a null element, never an
     * exception. A concurrent map, because init success refills it on the native thread while
     * callers query it.
     */
    public final Map<Integer, ResInfoImpl> resInfos = new ConcurrentHashMap<>();

    /**
     * The arguments are reordered for the constructor. dir becomes workDir, key becomes appKey,
     * and rootDir fills the constructor's appVersion slot.
     */
    public static TGRPDownloaderImpl obtain(Context context, String key, String dir, String rootDir) {
        return new TGRPDownloaderImpl(context, dir, key, rootDir);
    }

    public String getKey() {
        return appKey;
    }

    public TGRPDownloaderImpl(Context context, String workDir, String appKey, String appVersion) {
        nativeHandle = nativeGetTGRPDownloader(workDir, appKey, appVersion);
        this.workDir = workDir;
        this.appKey = appKey;
        this.appVersion = appVersion;
        // Must run after nativeHandle is assigned, because the path query needs the handle.
        absPath = nativeGetAbsPath(nativeHandle);
    }

    /**
     * Native callback for per-batch download events. progress_type picks the event, and the
     * listener is looked up by batch_id. With no listener registered, the only effect is the log
     * line. The id arrays are read only inside the listener branches, so there they must be
     * non-null; an empty array gives an empty ResInfo array. An id that resInfos lacks becomes a
     * null element. Values of progress_type that match no case are ignored, because the switch has
     * no default.
     */
    @Keep
    private void notifyBatchDownloadFromNative(int progress_type, int batch_id, long cur_bytes, long total_bytes, double speed, String error_msg, int[] addResArries, int[] deleteResArries){
        Log.i(TAG, "notifyBatchDownload: what:" + progress_type + " batchId:" + batch_id+ " curBytes:" + cur_bytes + " totalBytes:" + total_bytes + " speed:" + speed + " " + Arrays.toString(addResArries)+ Arrays.toString(deleteResArries));
        // The listener is read once so that every branch uses the same instance, even if it is
        // unregistered during the call.
        TGRPBatchDownloadListener listener = batchDownloadListeners.get(batch_id);
        switch (progress_type){
            case TGRPServiceImpl.DOWNLOAD_BATCH_START:
                if (listener != null) {
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    ResInfo[] deleteRes = new ResInfo[deleteResArries.length];
                    for (int i = 0; i < deleteResArries.length; i++) {
                        deleteRes[i] = resInfos.get(deleteResArries[i]);
                    }
                    listener.onBatchStart(batch_id, cur_bytes, total_bytes, addRes, deleteRes);
                }
                break;
            case TGRPServiceImpl.DOWNLOAD_BATCH_PROGRESS:
                if (listener != null) {
                    // The PROGRESS event passes only the add list and the speed; deleteResArries
                    // is not read here.
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    listener.onBatchProgress(batch_id, cur_bytes, total_bytes, speed, addRes);
                }
                break;
            case TGRPServiceImpl.DOWNLOAD_BATCH_END:
                if (listener != null) {
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    ResInfo[] deleteRes = new ResInfo[deleteResArries.length];
                    for (int i = 0; i < deleteResArries.length; i++) {
                        deleteRes[i] = resInfos.get(deleteResArries[i]);
                    }
                    // For END, cur_bytes is narrowed to int and passed as onBatchEnd's fourth
                    // argument together with error_msg. The listener stays registered after this
                    // call.
                    listener.onBatchEnd(batch_id, addRes, deleteRes, (int) cur_bytes, error_msg);
                }
        }
    }
    /**
     * Native callback for events that are not tied to a batch. The global field is copied into a
     * local once, so a concurrent unregister cannot turn it null between the check and the call.
     * Each case runs only when a listener is set, and types that match no case are ignored.
     */
    @Keep
    private void notifyGlobalDownloadFromNative(int progress_type, long cur_bytes, long total_bytes, double speed, String error_msg, int[] addResArries, int[] deleteResArries){
        TGRPGlobalDownloadListener listener = globalDownloadListener;
        switch (progress_type){
            case TGRPServiceImpl.ADD_TO_DOWNLOAD_QUEUE:
                if (listener != null) {
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    listener.onAddToDownloadQueue(addRes);
                }
                break;
            case TGRPServiceImpl.DOWNLOAD_PROGRESS:
                if (listener != null) {
                    // The progress event uses only the byte counts and speed; both arrays are
                    // ignored.
                    listener.onProgress(cur_bytes, total_bytes, speed);
                }
                break;
            case TGRPServiceImpl.DOWNLOAD_QUEUE_EMPTY:
                if (listener != null) {
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    ResInfo[] deleteRes = new ResInfo[deleteResArries.length];
                    for (int i = 0; i < deleteResArries.length; i++) {
                        deleteRes[i] = resInfos.get(deleteResArries[i]);
                    }
                    // As in the batch END event, cur_bytes is narrowed to int and passed along
                    // with error_msg.
                    listener.onDownloadQueueEmpty(addRes, deleteRes, (int) cur_bytes, error_msg);
                }
                break;
            case TGRPServiceImpl.ALL_RES_DOWNLOAD_SUCCESS:
                if (listener != null) {
                    // Takes no arguments, so the id arrays are not read for this event.
                    listener.onAllResDownloadSuccess();
                }
        }
    }
    /**
     * Native callback for init events. Progress is matched by the literal 0, while failure and
     * success use TGRPServiceImpl constants. Only INIT_SUCCESS changes state here: it reloads
     * resInfos, delivers the success event once, and sets inited.
     */
    @Keep
    private void notifyInitFromNative(int progress_type, long cur_bytes, long total_bytes, int error_code, String error_msg, int[] addResArries, int[] deleteResArries, int[] modifyResArries){
        TGRPInitListener listener = initListener;
        switch (progress_type){
            case 0: // progress_update
                Log.i(TAG, "notifyInit: progress: curBytes:" + cur_bytes + " totalBytes:" + total_bytes);
                if (listener != null) {
                    listener.onInitProgress(cur_bytes,total_bytes);
                }
                break;
            // The failure is passed on without changing inited or initListener, so the same
            // listener still receives a later attempt's events.
            case TGRPServiceImpl.INIT_FAIL:
                Log.e(TAG, "notifyInit: init_fail errorCode = " + error_code + " errorMsg = " + error_msg);
                if (listener != null) {
                    listener.onInitFail(error_code, error_msg);
                }
                break;
            case TGRPServiceImpl.INIT_SUCCESS:
                // Both log lines read the arrays' lengths or contents whether or not a listener
                // exists, so in this event all three arrays must be non-null.
                Log.i(TAG, "notifyInit: errorCode:" + error_code + " errorMsg:" + error_msg + " " + addResArries.length + " " + deleteResArries.length + " " + modifyResArries.length);
                Log.i(TAG, "notifyInit: add" + Arrays.toString(addResArries) + ", delete" + Arrays.toString(deleteResArries) + ", modify" + Arrays.toString(modifyResArries));

                // Removes entries from any earlier init before the reload. Between this clear and
                // the refill, lookups from other callers get null.
                resInfos.clear();
                // Both list calls return void. Any ids they register reach the map through
                // setResInfo, and both run before the lookups below, so an id that neither
                // registers resolves to null.
                nativeGetResInfoList(nativeHandle);
                nativeGetOldDeleteResInfoList(nativeHandle);
                if (listener != null) {
                    ResInfo[] addRes = new ResInfo[addResArries.length];
                    ResInfo[] deleteRes = new ResInfo[deleteResArries.length];
                    ResInfo[] updateRes = new ResInfo[modifyResArries.length];
                    for (int i = 0; i < addResArries.length; i++) {
                        addRes[i] = resInfos.get(addResArries[i]);
                    }
                    for (int i = 0; i < deleteResArries.length; i++) {
                        deleteRes[i] = resInfos.get(deleteResArries[i]);
                    }
                    for (int i = 0; i < modifyResArries.length; i++) {
                        updateRes[i] = resInfos.get(modifyResArries[i]);
                    }
                    listener.onInitSuccess(addRes, deleteRes, updateRes);
                    // Cleared only inside the listener branch after delivery. A later init needs
                    // registerInitListener again to be notified.
                    initListener = null;
                }
                // Set whether or not a listener was present, so list queries work after init even
                // when nobody listened.
                inited = true;
                break;
        }
    }
    /**
     * Native callback for patch events on one batch, matched by the literal types 16, 17 and 18.
     * It returns early when the batch has no patch listener, and other types are ignored. The
     * progress event forwards both int counts (_cur of _total) and long byte counts (cur of
     * total).
     */
    @Keep
    private void notifyPatchFromNative(int progress_type, int _batchId, int _cur, int _total, long cur, long total){
        TGRPPatchListener listener = patchListeners.get(_batchId);
        if (listener == null) {
            return;
        }

        switch (progress_type) {
            case 16: // progress start
                listener.onPatchStart(_batchId);
                break;
            case 17: // progress update
                listener.onPatchProgress(_batchId, _cur, _total, cur, total);
                break;
            case 18: // progress end
                listener.onPatchEnd(_batchId);
                break;
        }
    }
    /**
     * Per-resource download events are received and dropped. No listener is reached from here.
     */
    @Keep
    private void notifyResDownloadFromNative(int progress_type , int res_id, int error_code, String error_msg, long cur_bytes, long total_bytes){
    }
    /**
     * Native callback for resource checks on one batch. It returns early when no check listener is
     * registered for _batchId. Only RES_CHECK_END reads the alive and dead id arrays, which must
     * then be non-null, and ids without a resInfos entry become null elements. For the progress
     * event the listener gets _checkedCount before _fileCount.
     */
    @Keep
    private void notifyResCheckFromNative(int progress_type, int _batchId, int _fileCount, int _checkedCount, long cur_bytes, long total_bytes, int[] aliveResId, int[] deadResId){
        TGRPResCheckListener listener = resCheckListeners.get(_batchId);
        if (listener == null) {
            return;
        }

        switch (progress_type) {
            case TGRPServiceImpl.RES_CHECK_START:
                listener.onResCheckStart(_batchId);
                break;
            case TGRPServiceImpl.RES_CHECK_PROGRESS:
                listener.onResCheckProgress(_batchId, _checkedCount, _fileCount, cur_bytes, total_bytes);
                break;
            case TGRPServiceImpl.RES_CHECK_END:
                ResInfo[] aliveResInfo = new ResInfo[aliveResId.length];
                ResInfo[] deadResInfo = new ResInfo[deadResId.length];
                for (int i = 0; i < aliveResId.length; i++) {
                    aliveResInfo[i] = resInfos.get(aliveResId[i]);
                }
                for (int i = 0; i < deadResId.length; i++) {
                    deadResInfo[i] = resInfos.get(deadResId[i]);
                }
                listener.onResCheckEnd(_batchId, aliveResInfo, deadResInfo);
                break;
        }

    }
    @Keep
    private void setResInfo(long dataLength, int id) {
        ResInfoImpl resInfo = new ResInfoImpl(appKey, dataLength, absPath, id);
        resInfos.put(id, resInfo);
    }

    public void deleteNativeTGRPDownloader() {
        // Passes the three identifiers rather than nativeHandle; the nativeHandle field itself is
        // left unchanged.
        nativeDeleteTGRPDownloader(workDir, appKey, appVersion);
    }

    public String getResInfoResPath(int id) {
        return nativeGetResInfoResPath(nativeHandle, id);
    }


    /**
        Clear batch info by batch id.
        @param batch_id: batch id of batch to clear, returned by downloadAllRes(), downloadByLabel()
    */
    @Override
    public void clearBatchInfo(int batch_id) {
        nativeClearBatchInfo(nativeHandle, batch_id);
    }

    /**
        Delete all res not in batch
    */
    @Override
    public void clearResNotInBatch() {
        nativeClearResNotInBatch(nativeHandle);
    }

    @Override
    public int createBatchByAllRes() {
        return createBatchByAllRes(false);
    }

    @Override
    public int createBatchByDirectory(String dirPath) {
        return createBatchByDirectory(dirPath, false);
    }

    @Override
    public int createBatchByLabel(String label) {
        return createBatchByLabel(label, false);
    }

    @Override
    public int createBatchByResList(ResInfo[] infos) {
        // Every element of infos must be a ResInfoImpl, because the two-argument form casts each
        // element to read its index.
        return createBatchByResList(infos, false);
    }

    @Override
    public boolean deleteRes(String resPath) {
        return nativeDeleteRes(nativeHandle, resPath);
    }


    /**
     * @return batch id; the download is started when it is > 0
     */
    @Override
    @Deprecated
    public int downloadAllRes() {
        return downloadAllRes(null, false);
    }

    @Override
    @Deprecated
    public int downloadByLabel(String tag) {
        return downloadByLabel(tag, null, false);
    }

    @Override
    @Deprecated
    public int downloadResInDirectory(String dirPath) {
        return downloadResInDirectory(dirPath, null, false);
    }

    @Override
    @Deprecated
    public int downloadResList(ResInfo[] infos) {
        return downloadResList(infos, null, false);
    }

    @Override
    public int excludeResFromBatch(int batchId, ResInfo[] excludeList) {
        int[] ids = null;
        if (excludeList == null) {
            ids = new int[0];
        } else {
            ids = new int[excludeList.length];
            for (int i = 0; i < excludeList.length; i++) {
                ids[i] = ((ResInfoImpl) excludeList[i]).index;
            }
        }
        return nativeExcludeResFromBatch(nativeHandle, batchId, ids);
    }

    @Override
    public long getAllResDataDownloadedBytes() {
        return nativeGetAllResDataDownloadedBytes(nativeHandle);
    }

    @Override
    public long getAllResDataTotalBytes() {
        return nativeGetAllResDataTotalBytes(nativeHandle);

    }

    @Override
    public BatchDownloadInfo getBatchDownloadInfo(int batch_id){
        return nativeGetBatchDownloadInfo(nativeHandle, batch_id);
    }

    @Override
    public long getDownloadedBytesByLabel(String tag) {
        return nativeGetDownloadedBytesByLabel(nativeHandle, tag);
    }

    @Override
    public ResInfo[] getDownloadedResInfoList(){
        int[] ids = nativeGetDownloadedResInfoList(nativeHandle);
        ResInfo[] res = new ResInfo[ids.length];
        for(int i = 0; i < ids.length; i++){
            res[i] = resInfos.get(ids[i]);
        }
        return res;
    }

    // get downloading file num
    @Keep
    public int getDownloadingFileCount(){
        return nativeGetDownloadingFileCount(nativeHandle);
    }

    @Override
    public int getDownloadingBatchId(){
        return nativeGetDownloadingBatchId(nativeHandle);
    }
    @Override
    public int[] getDownloadingBatchSequence(){
        return nativeGetDownloadingBatchSequence(nativeHandle);
    }

    @Override
    public long getListResDataDownloadedBytes(ResInfo[] batch) {
        if(batch.length == 0){
            return 0;
        }
        int[] ids = new int[batch.length];
        for(int i = 0; i < batch.length; i++){
            ids[i] = ((ResInfoImpl)batch[i]).index;
        }
        return nativeGetListResDataDownloadedBytes(nativeHandle, ids);
    }

    @Override
    public long getListResDataTotalBytes(ResInfo[] batch) {
        if(batch.length == 0){
            return 0;
        }
        int[] ids = new int[batch.length];
        for(int i = 0; i < batch.length; i++){
            ids[i] = ((ResInfoImpl)batch[i]).index;
        }
        return nativeGetListResDataTotalBytes(nativeHandle, ids);
    }

    @Override
    public ResInfo[] getNotDownloadedResInfoList(){
        int[] ids = nativeGetNotDownloadedResInfoList(nativeHandle);
        ResInfo[] res = new ResInfo[ids.length];
        for(int i = 0; i < ids.length; i++){
            res[i] = resInfos.get(ids[i]);
        }
        return res;
    }
    @Override
    public int getResCount() {
        return nativeGetResCount(nativeHandle);
    }

    @Override
    public ResInfo getResInfo(String resPath) {
        int id = nativeGetResInfo(nativeHandle, resPath);
        if (id == (1<<31)-1) {
            return null;
        }
        return resInfos.get(id);
    }

    @Override
    public ResInfo[] getResInfoList() {
        ResInfo[] res = new ResInfo[getResCount()];
        if (inited) {
            for (int i = 0; i < getResCount(); i++) {
                ResInfo curRes = resInfos.get(i);
                if (curRes != null) {
                    res[i] = curRes;
                }
            }
        }
        return res;
    }

    @Override
    public ResInfo[] getResInfoListByLabel(String label){
         int[] ids = nativeGetResInfoListByLabel(nativeHandle,label);
        ResInfo[] res = new ResInfo[ids.length];
        for(int i = 0; i < ids.length; i++){
            res[i] = resInfos.get(ids[i]);
        }
        return res;
    }
    @Override
    public long getTotalBytesByLabel(String label){
        return nativeGetTotalBytesByLabel(nativeHandle,label);
    }

    @Override
    public void init(InitConfig initConfig) {
        nativeInit(nativeHandle, 
                initConfig.getUrl(), initConfig.getBackUpHosts(), initConfig.getDiffPatchUrls(), initConfig.getIncrementalPackUrls(),
                initConfig.getAppBaseResJson().toString(), initConfig.getHeaders().toString(), initConfig.getConfig());
    }

    @Override
    public boolean isInited() {
        inited = nativeIsInited(nativeHandle);
        return inited;
    }

    @Override
    public boolean isIniting() {
        return nativeIsIniting(nativeHandle);
    }

    @Override
    public boolean isResFileCorrect(String resPath) {
        return nativeIsResFileCorrect(nativeHandle, resPath);
    }

    @Override
    public boolean isResFileDownloaded(String resPath) {
        return nativeIsResFileDownloaded(nativeHandle, resPath);
    }

    @Override
    public void pauseDownload() {
        pauseDownload(0);
    }

    /**
     * Register callback for one batch, you could have only one callback for each batchId
     *
     * @param batch_id batch id (>0), should be batch id returned by downloadAllRes(), downloadByLabel()
     * @param listener batch download listener
     * @return self instance
     */
    @Override
    public TGRPDownloader registerBatchListener(int batch_id, TGRPBatchDownloadListener listener) {
        // A null listener is ignored and leaves any existing registration in place; use
        // unregisterBatchListener to remove one.
        if (listener != null) {
            batchDownloadListeners.put(batch_id, listener);
        }
        return this;
    }

    @Override
    public TGRPDownloader registerGlobalDownloadListener(TGRPGlobalDownloadListener listener) {
        globalDownloadListener = listener;
        return this;
    }
    @Override
    public TGRPDownloader registerInitListener(TGRPInitListener listener) {
        // Replaces any earlier init listener; passing null has the same effect as
        // unregisterInitListener.
        this.initListener = listener;
        return this;
    }
    @Override
    public TGRPDownloader registerPatchListener(int batchId, TGRPPatchListener listener) {
        // Same rule as registerBatchListener: a null listener leaves the current entry for batchId
        // in place.
        if (listener != null) {
            patchListeners.put(batchId, listener);
        }
        return this;
    }
    @Override
    public TGRPDownloader registerResCheckListener(int batchId, TGRPResCheckListener listener) {
        // A null listener is ignored here too, and a non-null one replaces any listener already
        // stored for batchId.
        if (listener != null) {
            resCheckListeners.put(batchId, listener);
        }
        return this;
    }


    /**
     * check res in batch
     * @param batch_id batch id (>0), should be batch id returned by downloadAllRes(), downloadByLabel()
     */
    @Override
    public int resCheck(int batch_id) {
        return nativeResCheck(nativeHandle, batch_id);
    }

    @Override
    public void setBatchPreDownload(int batchId, boolean preDownload) {
        nativeSetBatchPreDownload(nativeHandle, batchId, preDownload);
    }

    @Override
    public void setBatchStage(int batchId, boolean commit) {
        nativeSetBatchStage(nativeHandle, batchId, commit);
    }

    @Override
    public void setFileSystem(long fileSystemPtr) {
        nativeSetFileSystem(nativeHandle,fileSystemPtr);
    }

    @Override
    public TGRPDownloader setMaxParallelCount(int count) {
        nativeSetMaxParallelCount(nativeHandle, count);
        return this;
    }

    @Override
    public TGRPDownloader setOnlyWifi(boolean onlyWifi) {
        nativeSetOnlyWifi(nativeHandle, onlyWifi);
        return this;
    }

    @Override
    public void setPriority(int batchId, int priority) {
        // The two-argument form sets the batch priority and passes 0 as the per-resource task
        // priority.
        setPriority(batchId, priority, 0);
    }

    @Override
    public TGRPDownloader setRetryTime(int count) {
        nativeSetRetryTime(nativeHandle, count);
        return this;
    }

    @Override
    public TGRPDownloader setThrottleNetSpeed(long speed) {
        nativeSetThrottleNetSpeed(nativeHandle, speed);
        return this;
    }

    @Override
    public void startDownload(int batchId) {
        nativeStartDownload(nativeHandle, batchId);
    }

    /**
     * Unregister callback for batchId
     * @param batch_id batch id (>0), should be batch id returned by downloadAllRes(), downloadByLabel()
     *
     * @return self instance
     */
    @Override
    public TGRPDownloader unregisterBatchListener(int batch_id) {
        // Removing an id that has no listener does nothing, so it can be called more than once.
        batchDownloadListeners.remove(batch_id);
        return this;
    }

    @Override
    public TGRPDownloader unregisterGlobalDownloadListener() {
        globalDownloadListener = null;
        return this;
    }
    @Override
    public TGRPDownloader unregisterInitListener() {
        initListener = null;
        return this;
    }
    @Override
    public TGRPDownloader unregisterPatchListener(int batchId) {
        patchListeners.remove(batchId);
        return this;
    }
    @Override
    public TGRPDownloader unregisterResCheckListener(int batchId) {
        resCheckListeners.remove(batchId);
        return this;
    }

    /**
     * Not an override, so it is reached only by code that holds TGRPDownloaderImpl directly, like
     * getResInfoResPath and getKey.
     */
    public String getResInfoMd5(int id) {
        return nativeGetResInfoMd5(nativeHandle, id);
    }
    
    /**
        Clear batch info.
    */
    @Override
    public void clearBatchInfo() {
        // Sends batch id 0 to the same native call as clearBatchInfo(int).
        nativeClearBatchInfo(nativeHandle, 0);
    }

    /**
        @return batch handle
    */
    @Override
    public int createBatchByAllRes(boolean only_download_wifi_early) {
        return nativeCreateBatchAllRes(nativeHandle, only_download_wifi_early);
    }

    /**
        @return batch handle
    */
    @Override
    public int createBatchByDirectory(String dir_path, boolean only_download_wifi_early) {
        return nativeCreateBatchInDirectory(nativeHandle, dir_path, only_download_wifi_early);
    }

    /**
        @return batch handle
    */
    @Override
    public int createBatchByLabel(String label, boolean only_download_wifi_early) {
        return nativeCreateBatchByLabel(nativeHandle, label, only_download_wifi_early);
    }

    @Override
    public int createBatchByResList(ResInfo[] infos, boolean only_download_wifi_early) {
        // A null infos array throws at infos.length, and every element must be a ResInfoImpl
        // because of the cast.
        int[] ids = new int[infos.length];
        for (int i = 0; i < infos.length; i++) {
            ids[i] = ((ResInfoImpl) infos[i]).index;
        }
        return nativeCreateBatchResList(nativeHandle, ids, only_download_wifi_early);
    }

    /**
        delete one res
    */
    @Override
    public boolean deleteRes(ResInfo info) {
        // Works through the resource path, so a null info throws before any native call.
        return deleteRes(info.getResPath());
    }

    @Override
    @Deprecated
    public int downloadAllRes(TGRPBatchDownloadListener listener) {
        return downloadAllRes(listener, false);
    }

    @Override
    @Deprecated
    public int downloadByLabel(String tag, TGRPBatchDownloadListener listener) {
        return downloadByLabel(tag, listener, false);
    }

    @Override
    @Deprecated
    public int downloadResInDirectory(String dirPath, TGRPBatchDownloadListener listener) {
        return downloadResInDirectory(dirPath, listener, false);
    }

    @Override
    @Deprecated
    public int downloadResList(ResInfo[] infos, TGRPBatchDownloadListener listener) {
        return downloadResList(infos, listener, false);
    }

    @Override
    @Deprecated
    public int downloadAllRes(TGRPBatchDownloadListener listener, boolean only_download_wifi_early) {
        // A batch id above 0 means the batch was created. Only then is the listener stored and the
        // download started. It is stored before startDownload, so callbacks that arrive as soon as
        // the download starts find it. A non-positive id is returned as it is, with nothing
        // registered or started.
        int batch_id = nativeCreateBatchAllRes(nativeHandle, only_download_wifi_early);
        if (batch_id > 0) {
            if (listener != null) {
                batchDownloadListeners.put(batch_id, listener);
            }
            startDownload(batch_id);
        }
        return batch_id;
    }

    @Override
    @Deprecated
    public int downloadByLabel(String tag, TGRPBatchDownloadListener listener, boolean only_download_wifi_early) {
        // Same create, register, then start order as downloadAllRes, but the batch is built from a
        // label.
        int batch_id = nativeCreateBatchByLabel(nativeHandle, tag, only_download_wifi_early);
        if (batch_id > 0) {
            if (listener != null) {
                batchDownloadListeners.put(batch_id, listener);
            }
            startDownload(batch_id);
        }
        return batch_id;
    }

    @Override
    @Deprecated
    public int downloadResInDirectory(String dirPath, TGRPBatchDownloadListener listener, boolean only_download_wifi_early) {
        // Same create, register, then start order, but the batch is built from a directory path.
        int batch_id = nativeCreateBatchInDirectory(nativeHandle, dirPath, only_download_wifi_early);
        if (batch_id > 0) {
            if (listener != null) {
                batchDownloadListeners.put(batch_id, listener);
            }
            startDownload(batch_id);
        }
        return batch_id;
    }

    @Override
    @Deprecated
    public int downloadResList(ResInfo[] infos, TGRPBatchDownloadListener listener, boolean only_download_wifi_early) {
        // The ResInfo array is converted to ResInfoImpl indexes first, so a null array or a
        // foreign ResInfo type throws before any batch is created.
        int[] ids = new int[infos.length];
        for (int i = 0; i < infos.length; i++) {
            ids[i] = ((ResInfoImpl) infos[i]).index;
        }
        int batch_id = nativeCreateBatchResList(nativeHandle, ids, only_download_wifi_early);
        if (batch_id > 0) {
            if (listener != null) {
                batchDownloadListeners.put(batch_id, listener);
            }
            startDownload(batch_id);
        }
        return batch_id;
    }

    @Override
    public boolean isResFileCorrect(ResInfo info) {
        // Delegates through the resource path, like deleteRes(ResInfo).
        return isResFileCorrect(info.getResPath());
    }

    @Override
    public boolean isResFileDownloaded(ResInfo info) {
        return isResFileDownloaded(info.getResPath());
    }

    /**
        Pause batch download
        @param batchId batch id (>0); pauseDownload() passes 0
    */
    @Override
    public void pauseDownload(int batchId) {
        // Forwards the batch id unchanged, including the 0 sent by the no-argument overload.
        nativePauseDownload(nativeHandle, batchId);
    }

    /**
        Set batch download task priority
        @param batch_id batch id (>0), should be batch id returned by downloadAllRes(), downloadByLabel()
        @param priority task priority
    */
    @Override
    public void setPriority(int batch_id, int priority, int resTaskPriority) {
        // All three values are forwarded unchanged to native code.
        nativeSetPriority(nativeHandle, batch_id, priority, resTaskPriority);
    }

    /**
        Start download for a list of batch ids
        @param batch_id_list batch id (>0) list
    */
    @Override
    public void startDownload(int[] batch_id_list) {
        // The whole id array goes to native code in one call, rather than calling startDownload
        // once per id.
        nativeStartDownloadMulti(nativeHandle, batch_id_list);
    }

    // ******************************* native stub method ***************************** //
    private native void nativeClearBatchInfo(long handle, int batch_id);

    private native void nativeClearResNotInBatch(long handle);

    private native int nativeCreateBatchAllRes(long handle, boolean only_download_wifi_early);

    private native int nativeCreateBatchByLabel(long handle, String tag, boolean only_download_wifi_early);

    private native int nativeCreateBatchInDirectory(long handle, String dirPath, boolean only_download_wifi_early);

    private native int nativeCreateBatchResList(long handle, int[] src_ids, boolean only_download_wifi_early);

    private native boolean nativeDeleteRes(long handle, String resPath);

    /**
     * Identifies the downloader by its three construction values instead of a handle.
     */
    private native void nativeDeleteTGRPDownloader(String workDirPath, String appKey, String appVersion);

    private native int nativeExcludeResFromBatch(long handle, int batch_id, int[] ids);

    private native String nativeGetAbsPath(long handle);

    private native long nativeGetAllResDataDownloadedBytes(long handle);

    private native long nativeGetAllResDataTotalBytes(long handle);

    private native BatchDownloadInfo nativeGetBatchDownloadInfo(long handle, int batch_id);

    private native long nativeGetDownloadedBytesByLabel(long handle, String tag);

    private native int[] nativeGetDownloadedResInfoList(long handle);

    private native int nativeGetDownloadingBatchId(long handle);

    private native int[] nativeGetDownloadingBatchSequence(long handle);
    
    private native int nativeGetDownloadingFileCount(long handle);
    
    // get downloading res info
    private native int[] nativeGetDownloadingResInfo(long handle);

    private native long nativeGetListResDataDownloadedBytes(long handle, int[] batch_id);

    private native long nativeGetListResDataDownloadedBytesBatchId(long handle, int batch_id);

    private native long nativeGetListResDataTotalBytes(long handle, int[] batch_id);

    private native long nativeGetListResDataTotalBytesByBatchId(long handle, int batch_id);

    private native int[] nativeGetNotDownloadedResInfoList(long handle);

    /**
     * Returns void. Like nativeGetResInfoList, it is called during INIT_SUCCESS before the id
     * lookups there.
     */
    private native void nativeGetOldDeleteResInfoList(long handle);

    private native int nativeGetResCount(long handle);

    /**
     * The only public native method, so code outside this class can call it with any handle it
     * holds.
     */
    public native int nativeGetResInfo(long handle, String resPath);

    /**
     * Returns void. It is called right after resInfos.clear() during INIT_SUCCESS, and the map is
     * read only after it returns.
     */
    private native void nativeGetResInfoList(long handle);

    private native int[] nativeGetResInfoListByLabel(long handle, String label);

    private native String nativeGetResInfoMd5(long handle, int id);

    /**
     * Called first in the constructor. Its result is the handle that every later native call
     * depends on.
     */
    private native long nativeGetTGRPDownloader(String workDirPath, String appKey, String appVersion);

    private native long nativeGetTotalBytesByLabel(long handle, String tag);
    private native String nativeGetResInfoResPath(long handle, int id);

    private native void nativeInit(long handle,
                           String url,
                           String[] urls,
                           String[] patch_urls,
                           String[] zip_urls,
                           String appBaseResJson,
                           String headers,
                           String options);

    private native boolean nativeIsInited(long handle);

    private native boolean nativeIsIniting(long handle);

    private native boolean nativeIsResFileCorrect(long handle, String res_path);

    private native boolean nativeIsResFileDownloaded(long handle, String res_path);

    private native void nativePauseDownload(long handle, int batch_id);

    private native int nativeResCheck(long nativeHandle, int key);

    private native void nativeSetBatchPreDownload(long handle, int batch_id, boolean pre_download);

    private native void nativeSetBatchStage(long handle, int batch_id, boolean stage_every_batch);

    private native void nativeSetFileSystem(long handle, long fileSystemPtr);

    private native void nativeSetMaxParallelCount(long handle, int count);

    private native void nativeSetOnlyWifi(long handle, boolean only_wifi);

    private native void nativeSetPriority(long handle, int batch_id, int priority, int res_task_priority);

    private native void nativeSetRetryTime(long handle, int retry_count);

    private native void nativeSetThrottleNetSpeed(long handle, long bytes_per_second);

    private native void nativeSetUseMultiRange(long handle, boolean bool);

    private native void nativeStartDownload(long handle, int batch_id);

    private native void nativeStartDownloadMulti(long handle, int[] batch_id_list);
}
