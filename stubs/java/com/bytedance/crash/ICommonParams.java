package com.bytedance.crash;

import java.util.Map;

/**
 * Stand-in for the npth crash SDK (not served): the header every report carries.
 */
public interface ICommonParams {
    Map<String, Object> getCommonParams();
}
