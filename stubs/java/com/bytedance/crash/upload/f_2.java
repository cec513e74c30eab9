package com.bytedance.crash.upload;

import android.util.Log;

import com.bytedance.crash.NpthBus;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Stand-in for the npth crash SDK's uploader (not served): writes each report to
 * files/npth/&lt;time&gt;.json in the app's files dir and the log, and hands it to the app's
 * CrashUploadHandler when one is set.
 */
public class f_2 {
    private static final f_2 INSTANCE = new f_2();
    static CrashUploadHandler sHandler;

    public static f_2 getInstance() {
        return INSTANCE;
    }

    public static File getReportDir() {
        return new File(NpthBus.getApplicationContext().getFilesDir(), "npth");
    }

    public synchronized void uploadGame(JSONObject report) {
        String text = report.toString();
        Log.i("Npth", "upload " + text);
        try {
            File dir = getReportDir();
            dir.mkdirs();
            File file = new File(dir, System.nanoTime() + ".json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e("Npth", "upload failed", e);
        }
        if (sHandler != null) {
            sHandler.upload(text);
        }
    }
}
