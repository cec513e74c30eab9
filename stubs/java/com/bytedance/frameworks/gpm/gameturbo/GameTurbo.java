package com.bytedance.frameworks.gpm.gameturbo;

/**
 * Stand-in for GameTurbo (a vendor's device service, not rebuilt): this device has none, so it
 * reports no support and marks no thread.
 */
public class GameTurbo {
    private static final GameTurbo INSTANCE = new GameTurbo();

    public static GameTurbo getInstance() {
        return INSTANCE;
    }

    public boolean isSupported() {
        return false;
    }

    public void setCoreThreadID(int tid) {
        throw new UnsupportedOperationException("GameTurbo not supported");
    }

    public void setNonCoreThreadId(int tid) {
        throw new UnsupportedOperationException("GameTurbo not supported");
    }
}
