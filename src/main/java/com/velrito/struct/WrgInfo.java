/*
 * Named, numbered entry with a sel flag that starts true for every new instance.
 */
package com.velrito.struct;

public class WrgInfo {
    public final String name;
    public final int num;
    public boolean sel;

    public WrgInfo(String name, int num) {
        this.name = name;
        this.num = num;
        this.sel = true;
    }
}
