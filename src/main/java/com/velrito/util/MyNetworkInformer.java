/*
 * Receives request progress messages as text or resource ids, and resolves resource strings.
 */
package com.velrito.util;

public interface MyNetworkInformer {
    void informer(String message);
    void informer(int strid);
    String getResString(int strid);
}
