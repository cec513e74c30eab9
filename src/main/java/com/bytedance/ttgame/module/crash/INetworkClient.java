/*
 * Network contract: one GET and two POSTs, using string pairs or raw bytes, each taking a URL and
 * a string map and returning a String.
 */
package com.bytedance.ttgame.module.crash;

import android.util.Pair;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

@Keep
public interface INetworkClient {
    String get(String url, Map<String, String> map);

    String post(String url, List<Pair<String, String>> params, Map<String, String> map);

    String post(String url, byte[] body, Map<String, String> map);
}
