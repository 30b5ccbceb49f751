/*
 * Groups map devices into clusters on a background thread and delivers them to the activity
 * through a Handler made in init, so init must run first, on a thread with a Looper. cluster
 * records a zoom and raises a flag that the worker polls once a second, so calls made within one
 * second collapse into one pass at the latest zoom. reset interrupts the thread, and later cluster
 * calls do nothing until init runs again.
 */
package com.velrito.util;

import android.os.Handler;
import android.util.Log;

import com.velrito.struct.Cluster;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.UserSettings;
import com.velrito.ui.activity.MainActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class clustering my markers.
 * 
 */
public class ClusterWorker {

	private WorkerThread mThread;
	private static final String LOG_TAG = "ClusterWorker";
	private static final boolean DEBUG_MODE = false;

	private static final Comparator<MyDevice> DEV_BY_IMEI = new Comparator<MyDevice>() {
		@Override
		public int compare(MyDevice dev1, MyDevice dev2) {
			return dev1.imei.compareToIgnoreCase(dev2.imei);
		}
	};
	/**
	 * Orders clusters by the IMEI of their first device, ignoring case; a cluster emptied during
	 * grouping has no first device and sorts after non-empty ones.
	 */
	private static final Comparator<Cluster<MyDevice>> CLUSTER_BY_IMEI = new Comparator<Cluster<MyDevice>>() {
		@Override
		public int compare(Cluster<MyDevice> cl1,
				Cluster<MyDevice> cl2) {
			if(cl1.size()==0){
				return 1;
			}
			if(cl2.size()==0){
				return -1;
			}
			return cl1.getItem(0).imei.compareToIgnoreCase(cl2.getItem(0).imei);
		}
	};

	public void cluster(float zoom) {
		if(mThread!=null){
			mThread.work(zoom);
		}
	}

	/**
	 * Initialize worker.
	 */
	public void init(MainActivity act, UserSettings s) {
		mThread = new WorkerThread();
		mThread.init(act, s, new Handler());
		mThread.start();
	}

	/**
	 * Interrupt and clean the worker.
	 */
	public void reset() {
		if(mThread!=null){
			mThread.interrupt();
			mThread =null;
		}
	}

	private static class WorkerThread extends Thread {

		private volatile boolean mFlag;
		private Handler mHandler;
		private List<Cluster<MyDevice>> mClusters;
		private WeakReference<MainActivity> mAct;
		private float mZoom;
		private UserSettings mSettings;
		public static final int MAX_DISTANCE_AT_ZOOM = 50; // 50px

		private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

		@Override
		public void run(){
			// Interruption ends the loop here or, during sleep, through the caught exception; a
			// collected activity also ends it.
			while(!isInterrupted()){
				if(mFlag){
					// The flag is cleared before the pass, so a work call made during the pass
					// raises it again and triggers another pass.
					mFlag = false;
					MainActivity act = mAct.get();
					if(act == null)
						return;
					mClusters = getClusters((int) mZoom);
					if(isInterrupted()){
						return;
					}
					mHandler.post(new ClusterRunnable(mAct.get(), mClusters));
				}
				try {
					sleep(1000);
				} catch (Exception e){
					return;
				}
			}
		}

		/**
		 * Get clusters.
		 */
		public List<Cluster<MyDevice>> getClusters(double zoom) {
			// The projection maps the world to a unit square, which at zoom z spans 256·2^z
			// pixels, so 50 px is 50/(256·2^z) units; at zoom 10 that is about 0.00019. A
			// fractional zoom is truncated first.
			final double tileSize = 256;
			final double radius = MAX_DISTANCE_AT_ZOOM / Math.pow(2,(int) zoom);
			final double mapWidth = radius / tileSize;

			final Set<ITEM> clusteredItems = new HashSet<>();

			final List<Cluster<MyDevice>> clusters = new ArrayList<>();

			final Map<ITEM, Double> itemToRadius = new HashMap<>();

			final Map<ITEM, Cluster<MyDevice>> itemToCluster = new HashMap<>();

			final ArrayList<ITEM> ITEMS = new ArrayList<>();
			MyDeviceList devs = mSettings.getDeviceList();
			// the current device is shown separately, not in clusters
			int cur = mSettings.getFlag(UserSettings.FLAG_TRACKING) ? devs.getCurrent() : -1;
			// Skips the tracked current device, hidden devices, devices without a marker point and
			// any whose lookup throws.
			for (int i=0;i<devs.size();i++){
				if(i==cur){
					continue;
				}
				MyDevice dev;
				try {
					dev = devs.get(i);
					if(dev.isHided || dev.taildata.markerPoint==null){
						continue;
					}
				} catch (Exception e){
					e.printStackTrace();
					continue;
				}
				ITEMS.add(new ITEM(dev));
			}

			// Each item not yet claimed seeds a square of side mapWidth around itself, and every
			// item inside it, including items claimed by earlier clusters, is considered for the
			// new cluster.
			for (ITEM clusterItem : ITEMS) {

				if (clusteredItems.contains(clusterItem)) {
					continue;
				}

				Bounds bounds = createBoundsFromSpan(clusterItem.getPoint(), mapWidth);

				List<ITEM> items = new ArrayList<>();

				for (ITEM cur_item : ITEMS) {
					if (bounds.contains(cur_item.getPoint())) {
						items.add(cur_item);
					}
				}

				// The square always holds its own seed, so a count of one means a lone item, which
				// becomes a one-device cluster at distance 0.
				if (items.size() == 1) {
					ITEM single = items.iterator().next();
					clusters.add(new Cluster<>(single.getPosition(), (single.mItem)));
					clusteredItems.add(clusterItem);
					itemToRadius.put(clusterItem, 0d);
					continue;
				}

				Cluster<MyDevice> cluster = new Cluster<>(clusterItem.getPosition());
				clusters.add(cluster);

				for (ITEM item : items) {
					Double distance = itemToRadius.get(item);
					double dist = distanceSquared(item.getPoint(), clusterItem.getPoint());
					// An item already placed stays where it is when that centre is strictly
					// closer; otherwise it leaves its old cluster for this one, which can leave
					// the old cluster empty.
					if (distance != null) {
						// Items closer to that cluster win
						if (distance < dist) {
							continue;
						} else {
							// Item was in other cluster, remove it
							Cluster<MyDevice> oldCluster = itemToCluster.get(item);
							oldCluster.remove(item.mItem);
						}

					}

					itemToRadius.put(item, dist);
					cluster.add(item.mItem);
					itemToCluster.put(item, cluster);
				}

				clusteredItems.addAll(items);

			}

			// Devices within each cluster, and then the clusters by first device, are ordered by
			// IMEI, so the result does not follow device list order.
			for(Cluster<MyDevice> cl: clusters){
				cl.sort(DEV_BY_IMEI);
			}
			Collections.sort(clusters, CLUSTER_BY_IMEI);
			return clusters;

		}
		
		private double distanceSquared(Point p, Point q) {
			return (p.x - q.x) * (p.x - q.x) + (p.y - q.y) * (p.y - q.y);
		}

		private static class ITEM {
			private final LatLng mPosition;
			private final Point mPoint;
			private MyDevice mItem;

			private ITEM(MyDevice mi) {
				mPosition = mi.taildata.markerPoint.pos;
				mPoint = PROJECTION.toPoint(mPosition);
				this.mItem = mi;
			}

			public Point getPoint() {
				return mPoint;
			}

			public LatLng getPosition() {
				return mPosition;
			}
		}

		private Bounds createBoundsFromSpan(Point p, double span) {
			// TODO: Use a span that takes into Map Zoom for qt
			// Width to determine the actual Bounds, then scale the span by Sqrt(2)
			// so we can include Markers that are only partially contained in
			// the bounds.
			double halfSpan = span / 2;
			return new Bounds(p.x - halfSpan, p.x + halfSpan, p.y - halfSpan,
					p.y + halfSpan);
		}

		/**
		 * Set initial data.
		 */
		public void init(MainActivity act, UserSettings s, Handler h) {
			// The activity is held weakly, so the thread does not keep it from being collected.
			mAct = new WeakReference<>(act);
			mHandler = h;
			mSettings = s;
		}

		/**
		 * Start clustering.
		 */
		public void work(float zoom) {
			mZoom = zoom;
			mFlag = true;
		}

	}

	/**
	 * This class updating clusters on markers in UI-thread.
	 */
	private static class ClusterRunnable implements Runnable {

		private WeakReference<MainActivity> mAct;
		private List<Cluster<MyDevice>> mClusters;

		/**
		 * Accept data.
		 */
		public ClusterRunnable(MainActivity act, List<Cluster<MyDevice>> cls) {
			mAct = new WeakReference<>(act);
			mClusters = cls;
		}

		@Override
		public void run() {
			// The activity may be collected between posting and running, in which case the result
			// is logged and dropped.
			MainActivity act = mAct.get();
			if(act==null){
				Log.e("DROIDFLEETRIWLOGTAG", getClass().getSimpleName()+"::onPostExecute : Activity is null");
				return;
			}
			act.updateClusters(mClusters);				
		}

	}


}
