/*
 * Builds each crash report's common params on demand. It copies CrashService's params and then
 * sets fixed keys from the init config. The device and user ids come from CrashService when
 * non-empty, and a session id stays fixed for this instance.
 */
package tg;

import com.bytedance.crash.ICommonParams;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The common params of every crash report, built from the init config: aid, channel, app name,
 * device and user id (CrashService's when set), the params and this session's id.
 */
public class CrashCommonParams implements ICommonParams {
    private final CrashInitConfig config;
    /**
     * One random id per instance, repeated in every report made through it.
     */
    private final String session = UUID.randomUUID().toString();

    public CrashCommonParams(CrashInitConfig config) {
        this.config = config;
    }

    @Override
    public Map<String, Object> getCommonParams() {
        CrashService service = CrashService.getInstance();
        // Copied into a new map first, so the keys set below replace same-named service params
        // without changing the service's map.
        Map<String, Object> map = new HashMap<>(service.getParams());
        map.put("aid", config.getAid());
        map.put("channel", config.getChannel());
        map.put("app_name", config.getAppName());
        // A non-empty CrashService device id wins; when it is empty, the config's value is used.
        // The user id on the next line follows the same rule.
        map.put("device_id", TextUtils.isEmpty(service.getDeviceId()) ? config.getDeviceId() : service.getDeviceId());
        map.put("user_id", TextUtils.isEmpty(service.getUserId()) ? config.getUserId() : service.getUserId());
        map.put("session_id", session);
        return map;
    }
}
