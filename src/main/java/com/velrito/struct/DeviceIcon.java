/*
 * Builds the resource key of a device map icon from a state bit mask. Default icons use fixed base
 * keys and add a suffix for the highest-priority state flag; custom icons use the caller's keys
 * with no suffix.
 */
package com.velrito.struct;

public class DeviceIcon{
	
	private static final String LOG_TAG = "DeviceIcon";
	// состояние устройства
	public static final int STATE_STOP     = 0x00;
	public static final int STATE_MOVE     = 0x01;
	public static final int STATE_CUR_STATE   = 0x02;
	public static final int STATE_ACTIVE        = 0x04;
	public static final int STATE_OLD           = 0x08;
	public static final int STATE_VERYOLD       = 0x10;
	public static final int STATE_NOOCOORDS     = 0x20;
	
    String mMoveKey;
	String mStopKey;
	private boolean mDefault = false;
	
	public boolean isDefault(){
		return mDefault;
	}
	
	/**
	 * The move key is the base when the move bit is set, otherwise the stop key; STATE_STOP is
	 * zero and means only that the move bit is absent. Suffixes follow a fixed priority: a default
	 * icon with state 0x0C (active and old) gives "dev_stop_act".
	 */
	public String getIconId(int state){
		final StringBuffer iconId = new StringBuffer();
		if ((state & STATE_MOVE) != 0) iconId.append(mMoveKey); 
			else iconId.append(mStopKey);
		if (mDefault){
			if ((state & STATE_CUR_STATE) != 0) iconId.append("_cur"); 
			else if ((state & STATE_VERYOLD) != 0) iconId.append("_vold"); 
			else if ((state & STATE_NOOCOORDS) != 0) iconId.append("_nocoords");
			else if ((state & STATE_ACTIVE) != 0) iconId.append("_act");
			else if ((state & STATE_OLD) != 0) iconId.append("_old");
		}

		return iconId.toString(); 
	}

	public DeviceIcon(){		    
	    setDefault();
	}
	
	public DeviceIcon(String MoveKey, String StopKey){
		mDefault = false;
		mMoveKey = MoveKey;
		mStopKey = StopKey;
	}
	
	/**
	 * Keeps the current keys but turns off the state suffixes.
	 */
	public void setCustom(){
		mDefault = false;
	}
	
	public void setDefault(){
		mDefault = true;
		mMoveKey = "dev_move";
		mStopKey = "dev_stop";
	}
    
	/**
	 * Set custom key
	 * @param iconType [0-Stop 1-Move]
	 * @param iconKey
	 */
	public void setIcon(int iconType, String iconKey){
		// Leaves mDefault unchanged, so a key set on a default icon still gets state suffixes; any
		// iconType other than 0 or 1 is ignored.
		if (iconType == 0) mStopKey = iconKey;
		else if (iconType == 1) mMoveKey = iconKey;
		else return;
	}
}
