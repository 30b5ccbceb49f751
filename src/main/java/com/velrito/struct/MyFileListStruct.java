/*
 * Holds one entry of a file listing: its icon, display name, path, and whether it is a file rather
 * than a directory.
 */
package com.velrito.struct;

import android.graphics.drawable.Drawable;

public class MyFileListStruct {
    public Drawable image;
    public String name;
    public String path;
    public boolean isFile;

    public MyFileListStruct(Drawable icon, String nm, String pth, boolean type) {
        image = icon;
        name = nm;
        path = pth;
        isFile = type;
    }

}
