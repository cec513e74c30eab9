/*
 * Thrown on the main thread by uninstall to end the nested loop that install starts.
 */
package com.lanrevo.sdk.crashlytics;

public class UninstallException extends RuntimeException {

    private static final long serialVersionUID = -8687131088157812075L;

    /**
     * Custom exception
     */
    public UninstallException(String message) {
        super(message);
    }
}
