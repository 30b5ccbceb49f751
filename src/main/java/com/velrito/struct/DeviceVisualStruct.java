/*
 * Holds the map objects drawn for one device: a marker icon, a title marker and a tail polyline.
 * The object keeps them so they can be updated in place instead of recreated. Show and hide calls
 * only touch the map when showFlag disagrees with the request.
 */
package com.velrito.struct;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Класс для временного хранения маркеров и полилинии, чтобы потом не создавать писать проверки для map, а обновлять данные в существующих маркерах
 */

public class DeviceVisualStruct {

   public Marker icon = null; // Иконка автомобиля + стрелка + нумерация
   public Marker title = null; // Название автомобиля
   public Polyline tail = null;
   public int iconStatus;
   public boolean showFlag;

   /**
    * Each shorter constructor passes null for the missing objects, so any of them may be null and
    * every method checks before use.
    */
   public DeviceVisualStruct() {
      this(null);
   }

   public DeviceVisualStruct(Marker icon) {
      this(icon, null);
   }

   public DeviceVisualStruct(Marker icon, Marker title) {
      this(icon, title, null);
   }

   public DeviceVisualStruct(Marker icon, Marker title, Polyline tail) {
      this.icon = icon;
      this.title = title;
      this.tail = tail;
      showFlag = false;
   }

   /**
    * Takes the objects off the map and drops the references, so calling it twice does nothing
    * more.
    */
   public void remove() {
      if (null != icon) {
         icon.remove();
         icon = null;
      }
      if (null != title) {
         title.remove();
         title = null;
      }
      if (null != tail) {
         tail.remove();
         tail = null;
      }
      showFlag = false;
   }

   /**
    * Only the icon and title are shown here; the tail is never made visible or hidden by these
    * methods.
    */
   public void showIcon() {
      if (!showFlag) {
         showFlag = true;
         if (icon != null)
            icon.setVisible(true);
         if (title != null)
            title.setVisible(true);
      }
   }

   public void hideIcon() {
      if (showFlag) {
         showFlag = false;
         if (icon != null)
            icon.setVisible(false);
         if (title != null)
            title.setVisible(false);
      }
   }

   public boolean isShow() {
      return showFlag;
   }
}
