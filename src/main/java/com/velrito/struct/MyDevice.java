/*
 * Holds one tracked device: its imei, number and psw strings, a status code, a display name, and
 * map-drawing state. The icon, tail and marker objects are transient, so serializers that honor
 * transient skip them. updateInfo refreshes the identity fields from a newer record and keeps the
 * drawing state.
 */
package com.velrito.struct;

import java.util.List;

public class MyDevice {
	public static final int STATE_OK = 0;
	public static final int STATE_BLACKLIST = 1;
	public static final int STATE_NOT_FOUND = 2;

	public String imei;
	public String psw;
	public String number;
	public String usingName;
	public int status;
	public boolean needReqLastPoint;
	public boolean needPaint;
	public boolean isHided;//не показывать маркер на карте если задано
	public String checkPointTag;

	public MyDevice(String imei, String psw, String number, int state) {
		this.imei=imei;
		this.psw=psw;
		this.number=number;
		status=state;
		makeName();
		protectDevice=false;
		taildata=new DeviceTail();
		mInfo=new MarkerInfo();
		devState=null;
		needPaint=true;
		isHided=false;
		needReqLastPoint=false;
	}

	public MyDevice() {
		this("","","",0);
	}

	/**
	 * Uses the IMEI when the number is empty; number must not be null here.
	 */
	public void makeName(){
		if(number.length()==0){
			usingName=imei;
		}
		else{
			usingName=number;
		}
	}

	public transient DeviceIcon icon=new DeviceIcon();
	public transient DeviceTail taildata;
	public transient MarkerInfo mInfo;
	public List<SensorStruct> devState;

	public float distForMenu;
	public float angleForMenu;

	public boolean protectDevice;
	public String account_id;

	public void updateInfo(MyDevice from){
		this.imei = from.imei;
		this.number = from.number;
		this.status = from.status;
		this.checkPointTag = from.checkPointTag;
		this.makeName();
		this.protectDevice = from.protectDevice;
        // psw is kept only for protected devices and blanked otherwise.
        if(!this.protectDevice)this.psw="";
	}

}
