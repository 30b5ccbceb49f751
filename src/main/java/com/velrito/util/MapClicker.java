package com.velrito.util;

import android.location.Location;
import android.os.Handler;

import com.velrito.AsyncWorker;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyPoint;
import com.velrito.ui.activity.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;

/**
 * вычисление точки из TrackInfo после нажатия в MainActivity на карту
 *
 */
public class MapClicker extends AsyncWorker {
	
	/** обработка нажатия на карту */
	public void mapClick(LatLng point, float zoom, LatLngBounds Bounds){
		// The nearest-point search runs through post() away from the caller; the result comes back
		// through mHandler.
		post(new MapClickWorkRunnable((MainActivity)mAct, mTrackInfo, mHandler, point, zoom, Bounds));		
	}
	
	/**
	 * Поиск ближайшей точки трека к точке (видимой части карты), по которой
	 * совершен клик пользователя и вывод на нее маркера
	 */	
	private static class MapClickWorkRunnable implements Runnable{
		/**
		 * Held weakly so the search does not keep the Activity alive.
		 */
		private WeakReference<MainActivity> mAct;
		private MainTrackInfo mInfo;
		private Handler mHandler;
		private LatLng mPoint;
		private float mZoom;
		private LatLngBounds mBounds;
		
		public MapClickWorkRunnable(MainActivity act, MainTrackInfo info, Handler handler, LatLng point, float zoom, LatLngBounds bounds) {
			mAct = new WeakReference<MainActivity>(act);
			mInfo = info;
			mHandler = handler;
			mPoint = point;
			mZoom = zoom;
			mBounds = bounds;
		}

		public void run() {
			MainActivity act = mAct.get();
			if (act != null && mInfo != null) {
				// порог расстояния в метрах: при зуме 15 он равен 100 м,
				// при других значениях зума масштаб другой
				float threshold = (float) (100d * Math.pow(2d, 15 - mZoom));
				MyPoint targetPoint = null;
				float minDist = -1;
				float[] res = new float[1];
				for (int i = 0; i < mInfo.sizeRunPoint(); i++) {
					MyPoint tp;
					try {
						tp = mInfo.getRunPoint(i);
					} catch (Exception e) {
						e.printStackTrace();
						// If a point cannot be read, the search stops with no callback, so the
						// marker is left as it was.
						return;
					}
					// Only points on the visible part of the map count.
					if (false == mBounds.contains(tp.pos)) {
						continue;
					}
					Location.distanceBetween(mPoint.latitude, mPoint.longitude,
							tp.pos.latitude, tp.pos.longitude, res);
					if (res[0] < 0 || res[0] >= threshold) {
						continue;
					}
					if (minDist < 0 || minDist > res[0]) {
						minDist = res[0];
						targetPoint = tp;
					}
				}
				
				// When nothing is within the limit, null is passed on to the marker update.
				mHandler.post(new MapClickRunnable(mAct.get(), targetPoint));
			}
		}
	}
	
	/** Загрузка в слушатель */
	private static class MapClickRunnable implements Runnable {
		private MyPoint mPoint;
		private WeakReference<MainActivity> mAct;
		
		public MapClickRunnable(MainActivity act, MyPoint point) {
			mAct = new WeakReference<MainActivity>(act);
			mPoint = point;
		}
		@Override
		public void run() {
			MainActivity act = mAct.get();
			if (act != null) {
				act.updateTrackMarker(mPoint, true);
			}
		}
	}
}
