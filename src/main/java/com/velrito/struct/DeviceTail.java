package com.velrito.struct;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Track of one device on the map: incoming points go to a buffer (mBufdata) and move into the
 * drawn line (mData) via nextPoint(); each list keeps at most MAX_SIZE points.
 */
public class DeviceTail {

   /* ********************************************************
    *                  Переменные класса
    * ********************************************************/
   private final static String LOG_TAG = "DeviceTail";

   private final static boolean DEBUG_MODE = false;
   private static final int MAX_SIZE = 200;
   /**
    * Interval in milliseconds between generated points on the line.
    */
   private static final int DISCRETE = 500; //милисекунды, как часто точки кидать на линию
   public MyPoint markerPoint;
   private MyList<MyPoint> mData = new MyList<MyPoint>(MAX_SIZE);
   private MyList<MyPoint> mBufdata = new MyList<MyPoint>(MAX_SIZE);
   public MyPoint last = null;
   private boolean mNeedDrawFlag = false;
   private String mAddress;
   private boolean mCoordsChange;
   private long mLastAddressUpdate;
   /**
    * Single-element array because Location.distanceBetween writes its result into a float array;
    * -1 marks "no distance computed".
    */
   private float[] mLen = new float[1];
   private long mLastValidTime;

   /* ********************************************************
    *                  Вспомогательные функции
    * ********************************************************/
   public synchronized List<LatLng> getPoints() {
      return mData.transformList(MyPoint.MYPOINT2LATLNG);
   }

   /* ********************************************************
    *                  Основные операции класса
    * ********************************************************/

   public void add(List<MyPoint> list) {
      for (MyPoint p : list)
         add(p);
   }

   /**
    * Drops points older than the last accepted one and valid points implying 300 km/h or more; an
    * invalid point keeps the previous position but its own time.
    */
   public synchronized void add(MyPoint p) {
      mLen[0] = -1;
      if (last != null) {

         //если точка в прошлом по времени (старая) - отбрасываем
         if (p.date < last.date)
            return;

         if (p.valid) {
            Location.distanceBetween(last.pos.latitude, last.pos.longitude, p.pos.latitude, p.pos.longitude, mLen);

            //длина дуги между точками невозможна
            if (mLen[0] < 0)
               return;

            // Metres divided by milliseconds gives m/ms, and 3600 converts to km/h: 100 m in 1000
            // ms gives 0.1 * 3600 = 360 km/h, so the point is dropped. Equal dates give division
            // by zero, so infinity or NaN.
            float v = mLen[0] * 3600f / (p.date - last.date); //в км/час

            //скорость пинка превышает 300 км/час
            if (v >= 300) {
               return;
            }
         }
         else {
            //если координаты плохие, то устанавливаем новое время, но старые координаты
            p.pos = last.pos;
         }
      }
      last = p;

      mBufdata.addLast(p);
      // A buffer over MAX_SIZE is flushed right away so it never keeps growing between next()
      // calls.
      if (mBufdata.size() > MAX_SIZE) {
         nextPoint();
         //Обновить линию внутри следа
         mNeedDrawFlag = true;
      }
   }

   public synchronized boolean needDraw() {
      // Also reports true while the buffer still holds points; the flag is reset on every call.
      boolean b = false | mNeedDrawFlag | !mBufdata.isEmpty();
      mNeedDrawFlag = false;
      return b;
   }



   /**
    * Moves buffered points into the line. A jump of more than 60 s and more than 100 m clears the
    * line and carries its last sensor data forward. Smaller gaps are filled with generated points,
    * and a stop point close to the next start is merged. Old points are then trimmed and the
    * marker updated.
    */
   public synchronized void nextPoint() {
      mLen[0] = -1;
      // The distance is measured only when both lists have points; otherwise it stays -1 and both
      // branches below that use it are skipped.
      if (!mData.isEmpty() && !mBufdata.isEmpty()) {
         Location.distanceBetween(mBufdata.getFirst().pos.latitude, mBufdata.getFirst().pos.longitude,
               mData.getLast().pos.latitude, mData.getLast().pos.longitude, mLen);
      }

      //Слишком большой перепад во времени между опорными точками и перепад не менее 100 метров
      if (!mData.isEmpty() && !mBufdata.isEmpty() && (mBufdata.getFirst().date - mData.getLast().date) > MyDate.ONE_MIN && mLen[0] > 100) {
         Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::nextPoint() : mData.clear()");
         List<SensorStruct> ss = null;

         // Переносим все сенсоры с опорной точки
         while (!mData.isEmpty()) {
            MyPoint p = mData.removeFirst();
            if (p.devState != null)
               ss = p.devState;
         }

         if (ss != null && mBufdata.getFirst().devState == null)
            mBufdata.getFirst().devState = ss;
      }

      //на stop point добавляем фальшивые точки
      if (!mData.isEmpty() && !mBufdata.isEmpty() && !mData.getLast().falsePoint && !mBufdata.getFirst().falsePoint && mBufdata.size() < MAX_SIZE && mLen[0] != -1) {
         if (mData.getLast().speed == 0 && mBufdata.getFirst().speed == 0) {
            if (mLen[0] > 20) {
               CreatePoints();
            }
         }
         else if (mLen[0] > 10) {
            CreatePoints();
         }

      }

      //Если точка в буффере пинок старт и последняя точка не пинок , то удаляем последнюю в списке и для новой меняем позицию.
      if (!mBufdata.isEmpty()) {
         //Если пинок старт находится рядом с пинком стоп в ту же сторону и достаточно близко (20 метров если стоим или 10 если двигаемся в обоих точках то удаляем пинок стоп в списке и для пинок старт меняем его позицию

         if (mLen[0] != -1 && !mData.isEmpty() && !mBufdata.getFirst().falsePoint) {

            // When both points stand still, the threshold is 20 m; otherwise it is 10 m. The
            // removed point's position and sensor data pass to the buffered point.
            if (mData.getLast().speed == 0 && mBufdata.getFirst().speed == 0) {
               if (mLen[0] < 20) {
                  MyPoint tmp2 = mData.removeLast();
                  mBufdata.getFirst().pos = tmp2.pos;
                  // нужно ли переносить справку?
                  if (mBufdata.getFirst().devState == null) {
                     mBufdata.getFirst().devState = tmp2.devState;
                  }
               }
            }

            else if (mLen[0] < 10) {
               MyPoint tmp2 = mData.removeLast();
               mBufdata.getFirst().pos = tmp2.pos;
               // нужно ли переносить справку?
               if (mBufdata.getFirst().devState == null) {
                  mBufdata.getFirst().devState = tmp2.devState;
               }
            }
         }


         if (!mData.isEmpty()) {
            // Generated points left at the end of the line are dropped before real points are
            // appended.
            while (!mData.isEmpty() && mData.getLast().falsePoint) {
               mData.removeLast();
            }
         }

         List<SensorStruct> tmpSnsrList = null;
         // Moves at least one point, then keeps moving until the buffer is back to MAX_SIZE.
         do {
            MyPoint p = mBufdata.removeFirst();
            mData.addLast(p);
            if (p.devState != null)
               tmpSnsrList = p.devState;
         } while (mBufdata.size() > MAX_SIZE);

         // если ещё не записана никакая справка
         if (mData.getLast().devState == null) {
            mData.getLast().devState = tmpSnsrList;
         }
      }


      long maxTimePeriod = MyDate.TEN_MIN;

      // время последней точки
      long lastDataTime = mData.getLast().date;

      // а давно ли это было?
      while ((mData.size() > 1 && lastDataTime - mData.getFirst().date > maxTimePeriod) || mData.size() > MAX_SIZE) {
         mData.removeFirst();
      }

      LatLng prevPos = null;
      if (markerPoint != null)
         prevPos = markerPoint.pos;

      markerPoint = mData.getLast();

      // если изменились координаты, значит будем обновлять адрес
      if (markerPoint != null && markerPoint.pos != null) {
         // A move above 0.000001 degrees in either axis flags the address for refresh.
         if (prevPos == null || Math.abs(prevPos.latitude - markerPoint.pos.latitude) > 0.000001 || Math.abs(prevPos.longitude - markerPoint.pos.longitude) > 0.000001) {
            mCoordsChange = true;
         }

         // The first marker counts as valid time even without a fix, so the no-coordinates
         // interval starts there.
         if (markerPoint.valid || mLastValidTime == 0)
            mLastValidTime = markerPoint.date;
      }
   }

   /**
    * Inserts evenly spaced generated points between the line's last point and the buffer's first
    * point, interpolating position, time and speed. Each is put at the buffer head, so the last
    * one generated ends up first.
    */
   private void CreatePoints() {
      long curTime = System.currentTimeMillis();
      long lastPointTime;
      long deltaTime;
      long step;

      if (last != null)
         lastPointTime = last.date;
      else
         lastPointTime = curTime;

      deltaTime = lastPointTime - mBufdata.getFirst().date;

      // The step is negative because points are placed backwards in time from the buffer's first
      // point. A larger backlog gives a coarser step: more than 400 s of lag gives -2000 ms.
      if (deltaTime > 400_000) {
         step = (-2000);
      }
      else if (deltaTime > 300_000) {
         step = (-1500);
      }
      else if (deltaTime > 200_000) {
         step = (-1000);
      }
      else {
         step = (-500);
      }

      int i;
      MyPoint tmpfpoint = mBufdata.getFirst();
      MyPoint tmplpoint = mData.getLast();
      double lat = tmpfpoint.pos.latitude;
      double lon = tmpfpoint.pos.longitude;
      long t = tmpfpoint.date;
      double sp = tmpfpoint.speed;
      // For example, a gap of 6000 ms with step = -500 gives 12 points. A zero gap gives zero points,
      // and the later divisions by zero then produce only NaN or infinity, never used in the loop.
      int ccount = (int) Math.abs(((tmplpoint.date - tmpfpoint.date) / step));
      // The count is capped to the free buffer space, and the step is widened so the points still
      // span the whole gap.
      if (ccount > MAX_SIZE - mBufdata.size()) {
         ccount = MAX_SIZE - mBufdata.size();
         step = (tmplpoint.date - tmpfpoint.date) / ccount;
      }

      double dlat = (tmplpoint.pos.latitude - tmpfpoint.pos.latitude) / ccount;
      double dlon = (tmplpoint.pos.longitude - tmpfpoint.pos.longitude) / ccount;
      double dsp = (double) (tmplpoint.speed - tmpfpoint.speed) / ccount;
      for (i = 0; i < ccount; i++) {
         lat += dlat;
         lon += dlon;
         t += step;
         sp += dsp;

         MyPoint p = new MyPoint(tmpfpoint);
         p.date = (t);
         p.pos = (new LatLng(lat, lon));
         p.speed = (short) sp;
         p.falsePoint = true;

         mBufdata.addFirst(p);
      }
   }

   /**
    * Not synchronized itself; it flushes while the buffer exceeds MAX_SIZE or the marker is older
    * than 30 s.
    */
   public void next() {
      if (!mBufdata.isEmpty())
         nextPoint();

      long timeDelta = 30000;
      long time = System.currentTimeMillis();

      while (mBufdata.size() > MAX_SIZE
            //Если с момента последней отображённой точки прошло больше таймаута,
            //переносим точки из буфера
            || (!mBufdata.isEmpty() && (markerPoint != null && (time - markerPoint.date) > timeDelta))

            )
         //другого пути нет, как вкорячить новую точку
         nextPoint();
   }

   /**
    * Same trimming as in nextPoint; returns true if anything was removed.
    */
   public synchronized boolean removeOldPoints() {
      boolean b = false;
      long maxTimePeriod = MyDate.TEN_MIN;
      int i = 0;

      if (!mData.isEmpty()) {
         long lastDataTime = mData.getLast().date;

         // а давно ли это было?
         while ((mData.size() > 1 && lastDataTime - mData.getFirst().date > maxTimePeriod) || mData.size() > MAX_SIZE) {
            mData.removeFirst();
            b = true;
            i++;
         }
      }
      return i > 0 ? true : b;
   }

   public boolean hasPoints() {
      return !mData.isEmpty();
   }

   public synchronized void clear() {
      mBufdata.clear();
      mData.clear();
   }

   public String getAddress() {
      return mAddress;
   }

   /**
    * Refresh at most every 30 s, and only after the coordinates change.
    */
   public boolean isNeedUpdateAddress() {
      //раз в 30 секунд, только когда меняются координаты
      return (System.currentTimeMillis() - mLastAddressUpdate > 30 * 1000) && mCoordsChange;
   }

   public void updateAddress(String address) {
      mAddress = address;
      mLastAddressUpdate = System.currentTimeMillis();
      mCoordsChange = false;
   }

   public long getLastValidTime() {
      return mLastValidTime;
   }

   public long getNoValidCoordsTime() {
      // Time the current marker has gone without a valid fix; 0 when the marker is valid or
      // absent.
      return markerPoint != null && !markerPoint.valid ? markerPoint.date - mLastValidTime : 0;
   }

   public boolean isNoCoordsAlert() {
      return getNoValidCoordsTime() > MyDate.ONE_MIN;
   }
}
