/*
 * Records which map info window is open. type selects the target kind, and val1, val2 or val3
 * holds its key. Each setter resets all state only when the target changes, so clusterScroll and
 * needWork survive a repeated call for the same target.
 */
package com.velrito.struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class InfoWindowState implements Parcelable {
   public int type;
   public int val1;
   public String val2;
   public long val3;
   public int clusterScroll;
   public boolean needWork;

   public static class Type {
      public final static int UNDEFINED = 0;
      public final static int DEVICE = 1;
      public final static int CLUSTER = 2;
      public final static int ARROW = 3;
      public final static int CHECK = 4;
      public final static int STOP = 5;
      public final static int WARNING = 6;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * needWork is not written, so a restored object always has it false. The field order here must
    * match the Parcel constructor.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(type);
      dest.writeInt(val1);
      dest.writeString(val2);
      dest.writeLong(val3);
      dest.writeInt(clusterScroll);
   }

   public static final Parcelable.Creator<InfoWindowState> CREATOR = new Parcelable.Creator<InfoWindowState>() {
      public InfoWindowState createFromParcel(Parcel in) {
         return new InfoWindowState(in);
      }

      public InfoWindowState[] newArray(int size) {
         return new InfoWindowState[size];
      }
   };

   // конструктор для создания класса из посылки
   private InfoWindowState(Parcel in) {
      type = in.readInt();
      val1 = in.readInt();
      val2 = in.readString();
      val3 = in.readLong();
      clusterScroll = in.readInt();
   }

   public InfoWindowState() {
      reset();
   }

   @Override
   public String toString() {
      // Locale.US keeps the digits ASCII whatever the device locale is.
      return String.format(Locale.US, "{type = %d val1 = %d val2 = %s val3 = %d clsc = %d}", type, val1, val2, val3, clusterScroll);
   }

   public void reset() {
      type = Type.UNDEFINED;
      val1 = 0;
      val2 = "";
      val3 = 0;
      clusterScroll = 0;
      needWork = false;
   }

   /**
    * The cluster index is kept in val1. Calling again with the same index leaves the scroll
    * position as it is.
    */
   public void setClusterWindow(int index) {
      if (type != Type.CLUSTER || val1 != index) {
         reset();
         type = Type.CLUSTER;
         val1 = index;
      }
   }

   /**
    * The arrow key is a long, so it goes in val3 rather than val1.
    */
   public void setArrow(long index) {
      if (type != Type.ARROW || val3 != index) {
         reset();
         type = Type.ARROW;
         val3 = index;
      }
   }


   public void setStartPoint(long index) {
      if (type != Type.ARROW || val3 != index) {
         reset();
         type = Type.ARROW;
         val3 = index;
      }
   }

   public void setStopPoint(long index) {
      if (type != Type.ARROW || val3 != index) {
         reset();
         type = Type.ARROW;
         val3 = index;
      }
   }

   /**
    * The name match ignores case, so "Truck1" after "TRUCK1" keeps the current state and leaves
    * val2 unchanged. A null name throws.
    */
   public void setDevice(String name) {
      if (type != Type.DEVICE || val2.compareToIgnoreCase(name) != 0) {
         reset();
         type = Type.DEVICE;
         val2 = name;
      }
   }
}
