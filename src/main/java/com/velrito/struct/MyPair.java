package com.velrito.struct;

/**
 * Two values held together, e.g. a device and whether it is selected.
 */
public class MyPair<F, S> {
    /**
     * The fields are public and mutable, so callers change second in place, for example to toggle
     * a selection.
     */
    public F first;
    public S second;

    public MyPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> MyPair<F, S> makePair(F first, S second) {
        return new MyPair<F, S>(first, second);
    }
}
