/*
 * Carries graph data between Android components as a Parcelable. Each Line pairs a sensor
 * description with parallel arrays of timestamps and values. A Line.Builder collects points one at
 * a time in growable lists and unboxes them into those arrays.
 */
package com.velrito.struct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GraphInfo implements Parcelable {
   public final Line[] lines;

   /**
    * Copies the list into an array, so later changes to the list do not affect the graph; a null
    * list throws.
    */
   public GraphInfo(List<Line> list) {
      lines = list.toArray(new Line[0]);
   }

   protected GraphInfo(Parcel in) {
      lines = in.createTypedArray(Line.CREATOR);
   }

   public static final Creator<GraphInfo> CREATOR = new Creator<GraphInfo>() {
      @Override
      public GraphInfo createFromParcel(Parcel in) {
         return new GraphInfo(in);
      }

      @Override
      public GraphInfo[] newArray(int size) {
         return new GraphInfo[size];
      }
   };

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The typed array is read back through Line.CREATOR, so each element goes through
      // Line.writeToParcel and the Line(Parcel) constructor.
      dest.writeTypedArray(lines, flags);
   }

   public static class Line implements Parcelable {
      public final SensorInfo info;
      public final long[] time;
      public final double[] values;

      public Line(SensorInfo info, long[] time, double[] values) {
         this.info = info;
         this.time = time;
         this.values = values;
      }

      /**
       * Must read in the same order writeToParcel writes: info, then the time array, then the
       * values array. Otherwise values land in the wrong fields.
       */
      protected Line(Parcel in) {
         info = in.readParcelable(SensorInfo.class.getClassLoader());
         time = in.createLongArray();
         values = in.createDoubleArray();
      }

      public static final Creator<Line> CREATOR = new Creator<Line>() {
         @Override
         public Line createFromParcel(Parcel in) {
            return new Line(in);
         }

         @Override
         public Line[] newArray(int size) {
            return new Line[size];
         }
      };

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeParcelable(info, flags);
         dest.writeLongArray(time);
         dest.writeDoubleArray(values);
      }

      public static class Builder {
         private SensorInfo info;
         private ArrayList<Long> time;
         private ArrayList<Double> values;

         public Builder(SensorInfo info) {
            this.info = info;
            this.time = new ArrayList<>();
            this.values = new ArrayList<>();
         }

         /**
          * Adds to both lists at once, so index b in time always matches index b in values. For
          * example, three calls give two arrays of length three.
          */
         public void addPoint(long t, double v) {
            time.add(t);
            values.add(v);
         }

         public Line build() {
            long[] time = new long[this.time.size()];

            for (int b = 0; b < this.time.size(); b++)
               time[b] = this.time.get(b);

            double[] values = new double[this.values.size()];

            for (int b = 0; b < this.values.size(); b++)
               values[b] = this.values.get(b);

            return new Line(info, time, values);
         }

         /**
          * Checking only time is enough, because addPoint keeps both lists the same length.
          */
         public boolean isEmpty() {
            return time.isEmpty();
         }
      }
   }
}
