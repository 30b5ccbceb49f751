/*
 * Pairs a Drawable with its display name and code; note the constructor takes name before code.
 */
package com.velrito.struct;

import android.graphics.drawable.Drawable;

public class ImageListStruct {

   public Drawable icon;
   public String code;
   public String name;

   public ImageListStruct(Drawable drawable, String name, String code) {
      this.icon = drawable;
      this.name = name;
      this.code = code;
   }
}
