package org.cocos2dx.plugin;

import java.util.Hashtable;

/**
 * Stand-in for plugin-x's InterfaceShare: the members a share plugin implements.
 */
public interface InterfaceShare {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void share(Hashtable<String, String> shareInfo);

    void setDebugMode(boolean debug);

    String getSDKVersion();

    String getPluginVersion();
}
