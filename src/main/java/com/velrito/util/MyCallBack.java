/*
 * Declares a callback with one method that takes no arguments and returns nothing.
 */
package com.velrito.util;

public interface MyCallBack {
    void func();
}
