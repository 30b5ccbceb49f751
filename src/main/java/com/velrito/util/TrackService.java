/*
 * Loads one device's track for a time range named in the start intent, on a worker thread, and
 * reports progress and the final outcome through the BaseService send methods. onStartCommand
 * interrupts any earlier worker, reads both times, starts the worker and sends a start notice. The
 * worker either calls the maps API once or runs the RIW sequence: send a request across servers,
 * poll its status, pull points in chunks, then fetch helpers. Points, helpers, mileage and maximum
 * speed go into the shared MainTrackInfo held by the globals. Each result method stores a status
 * under ID, sends a finish bundle and stops the service.
 */
package com.velrito.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velrito.BaseService;
import com.velrito.R;
import com.velrito.ServiceStatus;
import com.velrito.errors.AccessdeniedError;
import com.velrito.errors.AuthError;
import com.velrito.errors.BadCodeError;
import com.velrito.errors.DeviceNotFound;
import com.velrito.errors.MyException;
import com.velrito.errors.NoDataError;
import com.velrito.errors.NoMoreDataError;
import com.velrito.errors.ServerAnswerError;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyPoint;
import com.velrito.struct.RunInfo;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.TrackHelpersState;
import com.velrito.struct.TrackStatus;
import com.velrito.struct.UserSettings;
import com.velrito.util.maps.MapsTrackResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackService extends BaseService implements MyNetworkInformer {
	private static final boolean DEBUG = false;
	
	/**
	 * Values put under KEY_UPDATE_TYPE in update bundles: the infobar type carries a TEXT_MESSAGE
	 * string, and the track type only signals that more points were added to trackInfo.
	 */
	public static final int UPDATE_TYPE_INFOBAR = 501;
	public static final int UPDATE_TYPE_TRACK = 502;

	/**
	 * Intent extra keys for the range bounds; both must be present and not -1, or the service
	 * finishes with an error and no worker is started.
	 */
	public static final String KEY_BEGIN_TIME = "KEY_BEGIN_TIME";
	public static final String KEY_END_TIME = "KEY_END_TIME";	
	
	/**
	 * Key for this service's ServiceStatus in the app, also returned by getid.
	 */
	public static final int ID = 116;	
	
	/**
	 * Matches a run parameter name containing the distance label in English or Russian, with any
	 * case; the surrounding .* lets matches() succeed on longer names.
	 */
	private static final Pattern sDistancePattern = Pattern.compile(
			"(.*passable\\s+distance.*)|(.*Пройденное\\s+расстояние.*)",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	/**
	 * The current worker; an interrupt on it is the cancel signal that the RIW loops check.
	 */
	private Thread mThread = null;
	/**
	 * Set true by each of resultError, resultOK and resultCancel, and read by onDestroy to decide
	 * whether a cancel still has to be reported.
	 */
	private boolean rez = false;	
	
	/**
	 * Overwritten on each start and read by the worker thread.
	 */
	private long mBeginTime;
	private long mEndTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// rez is set by every result* method, so a service stopped before any result is reported
		// once as cancelled instead of staying without a final status. This comes before the
		// interrupt, so the cancel reaches the screen ahead of the error the interrupted worker sends.
		if (!rez) resultCancel();
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start replaces the running load, and the old RIW worker sees the interrupt and
		// ends without sending a result.
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
			
		// -1 marks a missing extra.
		mBeginTime = intent.getLongExtra(KEY_BEGIN_TIME, -1);
		mEndTime = intent.getLongExtra(KEY_END_TIME, -1);
		if (mBeginTime != -1 && mEndTime != -1) {
			mThread = new Thread(new Runnable() {			
				public void run() {
					work();
				}
			}, "TrackService-Thread");
			mThread.start();
			sendStart(makeBundle());
		} else {
			resultError(getString(R.string.error_time_range));
		}
		// The system does not recreate the service after it is killed, so a lost load is not
		// restarted.
		return START_NOT_STICKY;
	}
	
	private void work() {		
		// FLAG_LOCARUS_ID chooses between the maps API path and the RIW request and polling
		// path.
		if (getSettings().getFlag(UserSettings.FLAG_LOCARUS_ID)) {
			workLocarusID();
		} else {
			workRIW();			
		}		
	}
	
	/**
	 * Uses the maps API, which returns points and helpers in one call, so there is no polling and
	 * no interrupt check here.
	 */
	private void workLocarusID() {
		new MyDate(mBeginTime);
		new MyDate(mEndTime);
		
		UserSettings settings = getSettings();
		MyGlobal global = getGlobals();
		MyDeviceList deviceList = settings.getDeviceList();
		global.getConnectionInfo();
		MainTrackInfo trackInfo = global.trackInfo;
		MyDevice currentDevice = deviceList.getCurrentDevice();
		
		// Without a current device the worker stops the service without a result, so onDestroy
		// reports a cancel.
		if (currentDevice == null) {
			stopSelf();
			return;
		}
		
		trackInfo.setCurDevice(currentDevice);
		infoBar(getString(R.string.send_req_status_1));
		try {
			
			MapsTrackResult trackResult = getApp().getMapsAPI().getTrack(settings, currentDevice, mBeginTime, mEndTime);
			
			trackInfo.addpoints(trackResult.points);
			trackInfo.setHelpers(trackResult.helpers);
			// Mileage is computed from the points only when helpers came back and
			// checkHelpersDistance found a run without a usable distance; when every run has one,
			// those values are kept.
			if (trackResult.helpers != null && !checkHelpersDistance(trackResult.helpers.runs)) {
				trackInfo.calcMileage(getString(R.string.mileage));
			}
			
			trackInfo.calcMaxSpeed(getString(R.string.max_speed));
			trackInfo.setTrackInfo(currentDevice.imei, mBeginTime, mEndTime);	
			
			// Address lookup runs as a separate service over the track now stored in trackInfo.
			startService(new Intent(this, TrackAddressTask.class));
			resultOK();	
						
		} catch (AuthError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(e2.getMessage());
		} catch (BadCodeError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(getString(R.string.error_code) + ": " + e2.code);
		} catch (NoDataError e2) {
			resultError(getString(R.string.reason) + ": " + e2.getMessage());
		} catch (Exception e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			// Gives the simple class name for the message, e.g. "class
			// java.lang.IllegalStateException" splits on dots into parts whose last is
			// "IllegalStateException".
			String[] names = e2.getClass().toString().split("\\.");
			String errName;
			if (names == null || names.length == 0) {
				errName = e2.getClass().toString();
			} else {
				errName = names[names.length - 1];
			}
			resultError(getString(R.string.reason) + ": " + errName);
		}		
	}
	
	
	private void workRIW() {
		MyDate d1 = new MyDate(mBeginTime);
		MyDate d2 = new MyDate(mEndTime);
		
		UserSettings settings = getSettings();
		MyGlobal global = getGlobals();
		MyDeviceList deviceList = settings.getDeviceList();
		MyConnectionInfo ci = global.getConnectionInfo();
		MainTrackInfo trackInfo = global.trackInfo;
		MyDevice currentDevice = deviceList.getCurrentDevice();
		
		if (currentDevice == null) {
			stopSelf();
			return;
		}
		
		trackInfo.setCurDevice(currentDevice);
		infoBar(getString(R.string.send_req_status_1));
		try {
			long timeBegin;
			long timeEnd;
			String requestid = "";			
			boolean getData = false;
			
			//send 
			int serverCount = global.getServerCount();
			int spos = 0;
			for (; spos<serverCount; spos++) {
				if (requestid.length() == 0 && !getData && !Thread.currentThread().isInterrupted()) {
					try {
						timeBegin = d1.getLongTime();
						timeEnd = d2.getLongTime();
						
						requestid = RIW.getTrackRequest(ci, currentDevice, timeBegin, timeEnd, this);
						getData = true;
					} catch (ServerNotFoundError e) {
						e.printStackTrace();
						global.nextServer(ci.server);
						ci = global.getConnectionInfo();
					} catch (IOException e) {
						e.printStackTrace();
						global.nextServer(ci.server);
						ci = global.getConnectionInfo();						
					}
				}					
			}
			
			//polling
			int parts = 0;
			int pollCounter = 0;
			int total = 1;			
			String requestidHelpers = "";
			TrackStatus status;
			boolean fastData = true;
			long timeOutTime;
			List<MyPoint> nextpoints;
			boolean getHelpers = false;
			boolean helpersDistance = false;
			// true when the server reported that all points were sent
			boolean dataComplete = false;
			
			if (getData) {
				if (requestid.length() == 0) {
					throw new MyException("Bad request id");
				}
				infoBar(getString(R.string.wait_server));
				// One timer spans the status poll and the first empty chunks. It is reset only
				// when a chunk with points arrives, so the 60 s limit counts from here until then.
				timeOutTime = System.currentTimeMillis();
				while (!Thread.currentThread().isInterrupted()) {
					status = RIW.getTrackStatus(ci, requestid, this);
					// A state above 1 means the server has moved past waiting; until then the
					// status is polled once a second.
					if (status.state > 1) break;
					if (System.currentTimeMillis() - timeOutTime > MyDate.ONE_MIN) {
						Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Status = " + status.state + " ; Mes = " + status.message);
						throw new MyException(getString(R.string.error_track_timeout));
					}					
					infoBar(getString(R.string.wait_server));
					Thread.sleep(1000);
				}			
			
				// Chunks are pulled every 300 ms until NoMoreDataError ends the transfer. An empty
				// chunk only checks the timeout and repeats the progress text, while a chunk with
				// points resets the timer.
				while (!Thread.currentThread().isInterrupted()) {
					try {
						nextpoints = RIW.getTrackNext(ci, requestid, this);
					} catch (NoMoreDataError e) {
						dataComplete = true;
						break;
					}
								
					if (nextpoints.isEmpty()) {
						if (System.currentTimeMillis() - timeOutTime > MyDate.ONE_MIN) {
							Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::parts = " + parts);
							throw new MyException(getString(R.string.error_track_timeout));
						}
						String s;
						
						if (fastData) {
							s = getString(R.string.receive_data_from_server) + "...";
						} else {
							s = String.format(Locale.getDefault(), "%s. %.0f%%", getString(R.string.receive_data_from_server), parts * 100.0f / total);
						}
						
						infoBar(s);
					} else {
						timeOutTime = System.currentTimeMillis();
						
						// While fastData is set, the total is unknown, so the text has no
						// percentage. On every fifth chunk with points the status is checked; once
						// its STATE_DONE bit is set, the count becomes the total and helpers are
						// requested early. For example, count 40 with parts 10 gives "…. 25%". A
						// count of 0 becomes 1 to keep the division defined.
						if (fastData) {
							pollCounter++;
							if (pollCounter >= 5) {
								status = RIW.getTrackStatus(ci, requestid, this);
								if ((status.state & RIW.RequestStatus.STATE_DONE) != 0) {
									fastData = false;
									getHelpers = true;
									total = status.count == 0 ? 1 : status.count;
									requestidHelpers = RIW.getTrackHelpersRequest(ci, requestid, this);
								}
								pollCounter = 0;
							}
						}
						
						// parts counts every chunk with points, including those received before
						// the total was known.
						parts++;
						
						trackInfo.addpoints(nextpoints);
						String s;
						
						if (fastData) {
							s = getString(R.string.receive_data_from_server) + "...";
						} else {
							s = String.format(Locale.getDefault(), "%s. %.0f%%", getString(R.string.receive_data_from_server), parts * 100.0f / total);
						}
						
						infoBar(s);
						updateTrack();					
					}				
					Thread.sleep(300);			
				}
				
				// An interrupt leaves dataComplete false, so helpers, mileage and track info are
				// skipped, and the worker ends below without a result.
				if (dataComplete) {
					//получаем помощники
					infoBar(getString(R.string.receive_extra_data_from_server) + "...");
					Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::GetHelpers");
					timeOutTime = System.currentTimeMillis();
					
					TrackHelpers helpers;
					while (!Thread.currentThread().isInterrupted()) {
						
						// Requests helpers here only if they were not already requested while
						// points were fetched; an empty id means ask again on the next pass. The
						// same 60 s timeout holds while no helpers id has come.
						if (!getHelpers) {
							requestidHelpers = RIW.getTrackHelpersRequest(ci, requestid, this);
							if (requestidHelpers.length() > 0) {
								getHelpers = true;
							} else if (System.currentTimeMillis() - timeOutTime > MyDate.ONE_MIN) {
								throw new MyException(getString(R.string.error_extra_track_timeout));
							}
						} else {
							TrackHelpersState trackHelpersState = RIW.getTrackHelpersState(ci, requestidHelpers, this);
							if ((trackHelpersState.state & RIW.RequestStatus.STATE_DONE) != 0) {
								helpers = RIW.getTrackHelpers(ci, requestidHelpers, this);
								trackInfo.setHelpers(helpers);
								// True only if every run carried a parsable distance, which
								// decides below whether mileage is computed from the points
								// instead.
								helpersDistance = checkHelpersDistance(helpers.runs);
								infoBar(getString(R.string.extra_data_received));
								break;
							}
							
							if (System.currentTimeMillis() - timeOutTime > MyDate.ONE_MIN) {
								Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Status = " + trackHelpersState.state + " ; Mes = " + trackHelpersState.message);
								throw new MyException(getString(R.string.error_extra_track_timeout));
							}
						}

						Thread.sleep(1000);
					}
					
					if (!helpersDistance) {
						trackInfo.calcMileage(getString(R.string.mileage));
					}
					trackInfo.calcMaxSpeed(getString(R.string.max_speed));
					trackInfo.setTrackInfo(currentDevice.imei, mBeginTime, mEndTime);
				}				
			} else {
				throw new ServerNotFoundError(getString(R.string.all_server_not_found));
			}
			// Interrupted by a new start, which reports for itself, or by onDestroy, which has
			// reported the cancel.
			if (Thread.currentThread().isInterrupted()) return;
			
			// Started only after a complete transfer and the helpers step; resultOK then stops
			// this service.
			startService(new Intent(this, TrackAddressTask.class));
			resultOK();			
		} catch (AuthError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(e2.getMessage());
		} catch (DeviceNotFound e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			currentDevice.status = 2;
			resultError(String.format(getString(R.string.format_dev_not_found), currentDevice.usingName));					
		} catch (MyException e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(e2.getMessage());
		} catch (AccessdeniedError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(e2.getMessage());
		} catch (ServerNotFoundError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(getString(R.string.reason) + ": " + e2.getMessage());
		} catch (BadCodeError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(getString(R.string.error_code) + ": " + e2.code);
		} catch (NoDataError e2) {
			resultError(getString(R.string.reason) + ": " + e2.getMessage());
		} catch (ServerAnswerError e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			resultError(getString(R.string.server_response) + ": " + e2.getMessage());
		} catch (InterruptedException e2) {
			// The same as an interrupt seen by the loops: no result.
		} catch (Exception e2) {
			Log.e("DROIDFLEETRIWLOGTAG", "Track error", e2);
			String[] names = e2.getClass().toString().split("\\.");
			String errName;
			if (names == null || names.length == 0) {
				errName = e2.getClass().toString();
			} else {
				errName = names[names.length - 1];
			}
			resultError(getString(R.string.reason) + ": " + errName);
		}		
	}
	
	/**
	 * Returns true only when runs is non-empty and every run has a parameter matching
	 * sDistancePattern whose value parses as a double. A comma decimal is turned into a dot, so
	 * "12,5" is stored as mileage 12.5 on that run. Only the first matching parameter of a run is
	 * tried: if it fails to parse, the run counts as missing. Runs checked before a failing run
	 * keep the mileage written to them. A null or empty list gives false.
	 */
	private boolean checkHelpersDistance(List<RunInfo> runs) {
		boolean good = false;
		
		if (runs != null && runs.size() > 0) {
			good = true;
			for (int r = 0; r<runs.size(); r++) {
				RunInfo runInfo = runs.get(r);
				boolean found = false;
				
				for (int p = 0; p<runInfo.params.size(); p++) {
					String name = runInfo.params.get(p).first;
					Matcher matcher = sDistancePattern.matcher(name);
					if (matcher.matches()) {
						try {
							String sValue = runInfo.params.get(p).second;
							if (sValue.contains(",")) {
								sValue = sValue.replaceAll(",", ".");
							}
							runInfo.mileage = Double.parseDouble(sValue);
							found = true;
						} catch (NumberFormatException e) {
							Log.e("DROIDFLEETRIWLOGTAG", "TrackService check Distance", e);							
						}
						break;
					} //if
				} //for find distance

				if (!found) {
					good = false;
					break;
				}
			} //for runs
		} //if
		
		return good;
	}

	/**
	 * Returns an empty string instead of throwing when the resource lookup fails.
	 */
	@Override
	public String getResString(int resid) {
		String res = "";
		
		try {
			res = getString(resid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Creates the status entry under ID if the app has none, otherwise updates it. It then sends
	 * the message in TEXT_MESSAGE, sets rez and stops the service. resultOK and resultCancel
	 * follow the same steps with their own codes and an empty message.
	 */
	private void resultError(String mes) {
		ServiceStatus status = getApp().getServiceStatus(ID);
		if (status == null) {
			status = new ServiceStatus();
			status.setStatus(ServiceStatus.CODE_FINISH_ERROR, mes);
			getApp().setServiceStatus(ID, status);
		} else {
			status.setStatus(ServiceStatus.CODE_FINISH_ERROR, mes);
		}
		
		Bundle b = makeBundle();
		b.putString("TEXT_MESSAGE", mes);
		sendFinishError(b);
		rez = true;		
		stopSelf();		
	}
	
	private void resultOK() {
		ServiceStatus status = getApp().getServiceStatus(ID);
		if (status == null) {
			status = new ServiceStatus();
			status.setStatus(ServiceStatus.CODE_FINISH_OK, "");
			getApp().setServiceStatus(ID, status);
		} else {
			status.setStatus(ServiceStatus.CODE_FINISH_OK, "");
		}
		
		sendFinishOk(makeBundle());
		rez = true;
		stopSelf();		
	}
	
	private void resultCancel() {
		ServiceStatus status = getApp().getServiceStatus(ID);
		if (status == null) {
			status = new ServiceStatus();
			status.setStatus(ServiceStatus.CODE_FINISH_CANCEL, "");
			getApp().setServiceStatus(ID, status);	
		} else {
			status.setStatus(ServiceStatus.CODE_FINISH_CANCEL, "");
		}
		
		sendFinishCancel(makeBundle());
		rez = true;
		stopSelf();		
	}	

	@Override
	public int getid() {
		return ID;
	}
	
	/**
	 * Progress callbacks from MyNetworkInformer are ignored; progress reaches the screen through
	 * infoBar instead.
	 */
	@Override
	public void informer(int percent) {}

	@Override
	public void informer(String mes) {}
	
	/**
	 * Sends a text update for the progress line, stamped by makeBundle like every other bundle
	 * here.
	 */
	private void infoBar(String mes) {
		Bundle b = makeBundle();
		b.putInt("KEY_UPDATE_TYPE", UPDATE_TYPE_INFOBAR);
		b.putString("TEXT_MESSAGE", mes);
		sendUpdate(b);		
	}
	
	/**
	 * Tells the receiver to redraw from trackInfo, which addpoints has already extended.
	 */
	private void updateTrack() {
		Bundle b = makeBundle();
		b.putInt("KEY_UPDATE_TYPE", UPDATE_TYPE_TRACK);
		sendUpdate(b);		
	}	
}
