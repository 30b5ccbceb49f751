/*
 * Single-method converter from a T to a P, so a lambda can implement it.
 */
package com.velrito.struct;

public interface Transformator<T,P> {
    P transform(T t);
}
