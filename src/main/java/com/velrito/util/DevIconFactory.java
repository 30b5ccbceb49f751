/*
 * Produces map marker icons for devices and caches them per icon id and state. getIcon derives
 * state flags from the device's marker point and activity check and looks them up under the id
 * DeviceIcon builds from those flags. On a miss it builds a bitmap: default icons are drawn by
 * DevDefIconMaker, while other ids resolve to a bundled drawable, a default-maker shape or an
 * image file. Entries are held by soft references, so the system may free them under memory
 * pressure, and they are rebuilt on the next request.
 */
package com.velrito.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import com.velrito.R;
import com.velrito.errors.IconNotFoundError;
import com.velrito.struct.DeviceIcon;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.NaviFlags;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Have this omponents:
 * 1. factory;
 * 2. default icon maker;
 * 3. bitmap getter;
 * 4. bitmap cashe.
 */
public class DevIconFactory {
	private DevDefIconMaker mDefMaker;
	private Map<String,SoftReference<BitmapDescriptor>> mCashe; // key is icon's id.
	//reference only to bitmap without flags. flags have been considered there

	private static final int ICON_SIZE = 35; // dp
	private int mSize;
	private Context mContext;

	public DevIconFactory(Context c){
		super();
		mContext = c;
		mCashe = new HashMap<String,SoftReference<BitmapDescriptor>>();
		mDefMaker = new DevDefIconMaker(c);
		// Icon side in pixels, rounded to nearest: at density 2.0, 35 × 2 + 0.5 = 70.5 gives 70.
		mSize = (int) (ICON_SIZE * (mContext.getResources().getDisplayMetrics().density) + 0.5f);
	}

	public BitmapDescriptor getIcon(MyDevice dev){
		final int flags = detectState(dev);
		SoftReference<BitmapDescriptor> ref = mCashe.get(dev.icon.getIconId(flags));
		BitmapDescriptor dr = ref!=null ? ref.get() : null;
		if(dr==null){
			dr = makeIcon(dev);
			// The id is read again after makeIcon, which may have reset the icon to default, so
			// the entry is filed under the id current at that point.
			mCashe.put(dev.icon.getIconId(flags), new SoftReference<>(dr));
		}
		return dr;
	}

	private BitmapDescriptor makeIcon(MyDevice d){
		return BitmapDescriptorFactory.fromBitmap(makeBitmap(d));
	}
	
	/**
	 * Create new icon bitmap for the device.
	 */
	private Bitmap makeBitmap(MyDevice d){
		Bitmap res=null;
		final int flags = detectState(d);
		final String id = d.icon.getIconId(flags);
		if(d.icon.isDefault()) {
			res = getBitmapForDefault(flags);
		} else {
			try {
				res = getBitmapById(id);
			} catch (IconNotFoundError e) {
				// A missing icon is reset to default and drawn by the default maker.
				d.icon.setDefault();
				res = getBitmapForDefault(flags);
			}
		}
		return res;
	}

	/**
	 * Determine state of the device item.
	 */
	public int detectState(MyDevice dev) {
		// The device must have a marker point. Its speed, its flags and the no-coordinates alert
		// each may add a bit, and exactly one of active, old or very old is always set.
		final MyPoint mp = dev.taildata.markerPoint;
		int flags = 0;
		if (mp.speed>0){
			flags |= DeviceIcon.STATE_MOVE; // on move
		}
		if ((mp.flags&NaviFlags.FLAG_CURRENT_STATE)!=0){
			flags |= DeviceIcon.STATE_CUR_STATE; // current state
		}
		if (dev.taildata.isNoCoordsAlert()) {
			flags |= DeviceIcon.STATE_NOOCOORDS; // no coordinates
		}
		int state = DeviceActivityChecker.checkDevice(dev);
		switch(state){
			case DeviceActivityChecker.DEVICE_STATE_ACTIVE:
				flags |= DeviceIcon.STATE_ACTIVE; // active
				break;
			case DeviceActivityChecker.DEVICE_STATE_OLD:
				flags |= DeviceIcon.STATE_OLD; // old
				break;
			default:
				flags |= DeviceIcon.STATE_VERYOLD; // very old, drawn in the normal color
				break;
		}
		return flags;
	}

	public Bitmap getBitmapForDefault(int flags) {
		return mDefMaker.makeIcon(flags, mSize);
	}

	public Bitmap getBitmapById(String id) throws IconNotFoundError{
		Bitmap icon=null;
		int resid = 0;
		Resources res = mContext.getResources();
		// Known names map to bundled drawables or to a default-maker shape carrying only the move
		// or stop bit. Any other id is treated as a file path, which is read only below Android Q.
		switch(id){
			case "car":
				resid = R.drawable.car;
				break;
			case "truck":
				resid = R.drawable.truck;
				break;
			case "dev_stop":
				icon = mDefMaker.makeIcon(DeviceIcon.STATE_STOP, mSize);
				break;
			case "dev_move":
				icon = mDefMaker.makeIcon(DeviceIcon.STATE_MOVE, mSize);
				break;
			case "BMW":
				resid = R.drawable.logo_bmw;
				break;
			case "MAN":
				resid = R.drawable.logo_man;
				break;
			case "LADA":
				resid = R.drawable.logo_lada;
				break;
			case "FIAT":
				resid = R.drawable.logo_fiat;
				break;
			case "SCANIA":
				resid = R.drawable.logo_scania;
				break;
			case "KRAZ":
				resid = R.drawable.logo_kraz;
				break;
			case "MERCEDESBENZ":
				resid = R.drawable.logo_mercedesbenz;
				break;
			case "DODGE":
				resid = R.drawable.logo_dodge;
				break;
			case "KAMAZ":
				resid = R.drawable.logo_kamaz;
				break;
			case "HINO":
				resid = R.drawable.logo_hino;
				break;
			default:
				// otherwise the id is a path to an icon file
				if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q){
					if(new File(id).exists()){
						icon = BitmapUtils.decodeSampledBitmapFromFile(id, mSize, mSize);
						if (icon!=null){
							icon = getScaledBitmap(icon, mSize);
						}
					}
				}
				break;
		}
		// Drawables are decoded only when no bitmap was made above; both decoding and scaling
		// target an mSize square.
		if(icon==null && resid!=0){
			icon = BitmapUtils.decodeSampledBitmapFromResource(res, resid, mSize, mSize);
			if (icon != null) {
				icon = getScaledBitmap(icon, mSize);
			}
		}
		// A failed decode, failed scaling, missing file, unknown name or file id on Android Q and
		// later all end here, and makeBitmap answers with the default icon.
		if(icon==null){
			throw new IconNotFoundError();
		}
		return icon;
	}

	public void clear(){
		mCashe.clear();
	}

	/**
	 * Reinitialize with a new context.
	 */
	public void init(Context c){
		// Repeats the constructor setup for a new context and discards all cached icons, which
		// were sized with the old display metrics.
		mContext = c;
		mCashe = new HashMap<String,SoftReference<BitmapDescriptor>>();
		mDefMaker = new DevDefIconMaker(c);
		mSize = (int) (ICON_SIZE * (mContext.getResources().getDisplayMetrics().density) + 0.5f);
	}

	/**
	 * Scale our icon.
	 */
	private static Bitmap getScaledBitmap(Bitmap original, int size) {
		try {
			return Bitmap.createScaledBitmap(original, size, size, true);
		} catch(Exception e){
			e.printStackTrace();
		} //TODO temporary decision. think about it 
		return null;
	}

}
