/*
 * Asks GameTurboUtil to mark one thread as a core thread and maps its answer to 0 or -1.
 */
package support;

import com.bytedance.hades.downloader.impl.util.GameTurboUtil;

/**
 * Marks the engine's download thread as a core thread through GameTurbo: 0 when marked, -1 when
 * the device can't.
 */
public class CoreThreadUtil {
    public static int setCoreThread(int callerTid, int tid) {
        // A positive tid is used as given; otherwise the caller's tid is used. So (100, 0) marks
        // 100 and (100, 205) marks 205.
        return GameTurboUtil.setCoreThreadID(tid > 0 ? tid : callerTid, true) ? 0 : -1;
    }
}
