package com.velrito.util.devwrg;

/**
 * What TaskDevWrgCheck reports to the service that runs it.
 */
public interface DevWrgCallback {
    void infoBar(int percent);
    void resultOK(int warningsCount);
    void resultError(String message);
    void safeSettings();
    void makeDevWrgNoti(int warningsCount);
    /**
     * The owner decides how to stop here: the job or the service.
     */
    void finish();
}
