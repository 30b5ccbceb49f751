/*
 * Converts JSON that has already been decoded into nested Map and List objects into device, point,
 * stop, run, warning, checkpoint, sensor, user and status structures. Each list method walks a raw
 * list, passes each element to a single-item parser and keeps only the non-null results, so an
 * item its parser rejects is dropped instead of ending up in the output. Single-item parsers read
 * required fields inside a try block that returns null on any failure, and read optional fields
 * after it. Timestamps are read either with a per-call UTC SimpleDateFormat or with
 * MyDate.parseUTC. ParseDevice, ParseUserInfo, ParseTrackHelpers and parseTailMassiv combine these
 * parsers into nested results.
 */
package com.velrito.util;

import android.util.Log;
import android.util.Pair;

import com.velrito.struct.CheckPointEvent;
import com.velrito.struct.CheckPointInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.RunInfo;
import com.velrito.struct.SensorInfo;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.StopInfo;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.TrackHelpersState;
import com.velrito.struct.TrackStatus;
import com.velrito.struct.UserInfo;
import com.velrito.struct.WarningInfo;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class MyJSONParser {
	/**
	 * Bit masks tested against the numeric "state" field in ParseDevice. The values 32, 64 and 128
	 * are separate bits, so they combine: a state of 96 has both the 32 and 64 bits set, and 224
	 * has all three.
	 */
	private final static int STATE_LICENSED = 32; //!< Устройство лицензировано
	private static final int STATE_LICENSED_FOREVER = 64; //!< Лицензировано навсегда
	private static final int STATE_PROTECTED = 128; //!< Защита включена

	/**
	 * Used only when a sensor has no usable numeric ooType. CASE_INSENSITIVE on its own folds only
	 * US-ASCII letters, so UNICODE_CASE is required for the match to ignore case in Cyrillic text.
	 */
	private static final Pattern sp_pt = Pattern.compile("скорость", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern fl_pt = Pattern.compile("топливо", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	/**
	 * Needs a "coord" map with lat and lon. They are parsed from toString(), so JSON numbers and
	 * numeric strings both work. If the map or either coordinate is missing, the
	 * NullPointerException is caught and null is returned.
	 */
	public static CheckPointInfo ParseCheckPoint(Map point)  {
		if (point == null) return null;
                CheckPointInfo t = new CheckPointInfo();
    
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		try {
    			Map coords = (Map)point.get("coord");
    			double lat = Double.parseDouble(coords.get("lat").toString());
    			double lon = Double.parseDouble(coords.get("lon").toString());
    			t.coords = new LatLng(lat, lon);
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}

    		// Name and address are optional and are trimmed. The address key must be spelled
    		// exactly "addres"; any other spelling leaves addr unset.
    		if (point.containsKey("name")) {
			t.name = point.get("name").toString().trim(); 
		}
		if (point.containsKey("addres")) {
			t.addr = point.get("addres").toString().trim(); 
		}
		return t;
	} 
  
  	/**
  	 * Reads the capitalised "Coords" map plus a top-level "time". It returns null when the point
  	 * is flagged invalid or when any required field fails to parse.
  	 */
  	public static MyPoint ParseFullPoint(Map point) {
		if (point == null) return null;
    		MyPoint p = new MyPoint();
    
    		// A new formatter is created per call because SimpleDateFormat is not thread-safe. The
    		// pattern treats Z as literal text, so the UTC zone has to be set explicitly;
    		// otherwise the device's zone would shift every timestamp.
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Map coords;
    		try {
			coords = (Map)point.get("Coords");
                        // Boolean.parseBoolean is true only for "true", ignoring case. A value of
                        // "1" or "yes" counts as invalid and the point is dropped.
                        boolean valid = Boolean.parseBoolean(coords.get("valid").toString());
			if (!valid) {
				return null;
			}
    			// Stored as epoch milliseconds. The text must include the three-digit millisecond
    			// part; a timestamp without it throws ParseException and the point becomes null.
    			p.date = dateFormat.parse(point.get("time").toString()).getTime();
			Double lat = Double.parseDouble(coords.get("lat").toString());
			Double lon = Double.parseDouble(coords.get("lon").toString());
			p.pos = new LatLng(lat, lon);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
    
    		// Speed and dir are parsed outside the try, so when present they must be numeric text
    		// or the NumberFormatException leaves this method. The cast to short drops the
    		// fraction: 12.9 becomes 12.
    		if (coords.containsKey("speed")) {
			p.speed = (short) Double.parseDouble(coords.get("speed").toString());
		}

		if (coords.containsKey("dir")) {
			p.angle = (short) Double.parseDouble(coords.get("dir").toString());
	    	}

		// Flags are optional. The inner value must be a JSON Number; a string causes a
		// ClassCastException that is logged and ignored, flags stays at its default, and the point
		// is still returned.
		if (point.containsKey("Flags")) {
			try { 
				Map flags = (Map)point.get("Flags");
				if (flags.containsKey("flags")) {
					p.flags = ((Number) flags.get("flags")).longValue();
				}
			} catch (Exception e) {
				Log.e("DROIDFLEETRIWLOGTAG", "MyJSONParser::ParseFullPoint::Flags", e);
			}
		}   
    		return p;
	}

	/**
	 * Reads the same keys under the same rules as ParseFullPoint and builds an identical MyPoint;
	 * ParseShortPointList is its caller.
	 */
	public static MyPoint ParseShortPoint(Map point) {
		if (point == null) return null;
    		MyPoint p = new MyPoint();
    
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Map coords;
    		try {
			coords = (Map)point.get("Coords");
                        boolean valid = Boolean.parseBoolean(coords.get("valid").toString());
			if (!valid) {
				return null;
			}
    			p.date = dateFormat.parse(point.get("time").toString()).getTime();
			Double lat = Double.parseDouble(coords.get("lat").toString());
			Double lon = Double.parseDouble(coords.get("lon").toString());
			p.pos = new LatLng(lat, lon);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}

    		if (coords.containsKey("speed")) {
			p.speed = (short) Double.parseDouble(coords.get("speed").toString());
		}

		if (coords.containsKey("dir")) {
			p.angle = (short) Double.parseDouble(coords.get("dir").toString());
	    	}

		if (point.containsKey("Flags")) {
			try { 
				Map flags = (Map)point.get("Flags");
				if (flags.containsKey("flags")) {
					p.flags = ((Number) flags.get("flags")).longValue();
				}
			} catch (Exception e) {
				Log.e("DROIDFLEETRIWLOGTAG", "MyJSONParser::ParseFullPoint::Flags", e);
			}
		}
    		return p;
	}

	/**
	 * All steps share one try, so any cast or parse failure rejects the whole device with null.
	 * The order matters: protection from the password is set first and can only be raised by the
	 * state bit afterwards, and the options block may overwrite the number read earlier before
	 * makeName uses it.
	 */
	public static MyDevice ParseDevice(Map point)  {
		Log.e("DROIDFLEETRIWLOGTAG", "MyJSONParser::ParseFullPoint::Flags");
                if (point == null) return null;
		MyDate my_today = new MyDate();
		MyDevice v = new MyDevice();
                try {
                    // With no "imei" key, v.imei keeps whatever MyDevice starts with. A key that
                    // is present but null or empty rejects the device, and a non-String value
                    // throws and also yields null.
                    if (point.containsKey("imei")) {
                        v.imei = (String)point.get("imei");
                        if (v.imei == null || v.imei.length() == 0) {
                            return null;
                        }
                    }
		
                    // A password of "0" or empty text means none: psw is normalised to "" and
                    // protection is off. Any other text turns protection on.
                    if (point.containsKey("password")) {
                        v.psw = (String)point.get("password");
                        if (v.psw == null || v.psw.equals("0") || v.psw.length() == 0) {
                            v.psw = ""; 
                            v.protectDevice = false;
		        } else {
                            v.protectDevice = true;
                        }
                    }
			
			// An invalid location is simply not added to taildata. If ParseFullPoint throws
			// instead, for example on a non-numeric speed, the outer catch rejects the whole
			// device.
			if (point.containsKey("location")) {
                                MyPoint full_point = ParseFullPoint((Map)point.get("location"));
				if (full_point != null) {
					v.taildata.add(full_point);
				}
			}
		
			if (point.containsKey("number")) {
				v.number = (String)point.get("number");
                                if (v.number == null) {
                                    v.number = "";
                                }
			}		

			// This bit can only switch protection on. Password "0" together with state 128 still
			// ends with protectDevice true.
			if (point.containsKey("state")) {
				Number state = (Number)point.get("state");
                                if (state == null) {
                                    state = 0L;
                                }
				if ((state.longValue() & STATE_PROTECTED) != 0) {
					v.protectDevice = true;
				} 
			}

			// Block status is decided only when both "state" and "blackDate" are present. status
			// is set to 1 when blocked; otherwise it is left as MyDevice initialised it. A null
			// blackDate counts as blocked.
			if (point.containsKey("state") && point.containsKey("blackDate")) {
				Number state = (Number)point.get("state");
                                if (state == null) {
                                    state = 0L;
                                }
				
                                String blackDate = (String) point.get("blackDate");
                                
				if (blackDate == null) {
					v.status = 1;
				} else {
                                    // toDateAngry is true when MyDate.compare of blackDate against
                                    // today returns a negative value.
                                    boolean toDateAngry = MyDate.parseUTC(blackDate).compare(my_today) < 0;
                                    
					// The second date is checked only for a time-limited licence, meaning the 32
					// bit is set and the 64 bit is clear, and only when the first date has not
					// already triggered. Example: state 32, a blackDate still ahead and a
					// licenseBlackDate already passed gives status 1. State 96 ignores
					// licenseBlackDate entirely.
					if ((state.longValue() & STATE_LICENSED_FOREVER) == 0 && (state.longValue() & STATE_LICENSED) != 0) {
                                            if (!toDateAngry && point.containsKey("licenseBlackDate")) {
                                                // licenseBlackDate must be a String. Any other type
                                                // throws ClassCastException, and the outer catch
                                                // discards the device.
                                                MyDate licenseBlackDateObj = MyDate.parseUTC((String) point.get("licenseBlackDate"));
                                                toDateAngry = licenseBlackDateObj.compare(my_today) < 0;
                                            }
					}
					boolean blocked = false;
					if (toDateAngry) {
						blocked = true;
					}
					if (blocked) {
						v.status = 1;
					}
				}
			}
		
			// The "options" map wins. "parameters" is read only when "options" is absent or null.
			Map param_iter = (Map)point.get("options");
			if (param_iter == null) {
				param_iter = (Map)point.get("parameters");
			}
			
			if (param_iter != null) {
				// The tag is set only when IsCtrlPoints reads exactly "1" as text, and it keeps
				// the part before the first dot. "route.v2" becomes "route"; a name with no dot is
				// kept whole.
				if (param_iter.containsKey("IsCtrlPoints") && param_iter.containsKey("ControlPoints") && 
				    param_iter.get("IsCtrlPoints").toString().equals("1")) {
						 v.checkPointTag = param_iter.get("ControlPoints").toString().split("\\.")[0];
				}
                                
                                // Model and Number override the top-level "number" key. If they
                                // are equal ignoring case, Number is dropped, so "AB" and "ab"
                                // give "AB", while "AB" and "12" give "AB 12". When both are
                                // empty, v.number keeps its earlier value.
                                String model = "";
                                String number = "";
                                
				if (param_iter.containsKey("Model")) {
					model = param_iter.get("Model").toString();
				}

				if (param_iter.containsKey("Number")) {
					number = param_iter.get("Number").toString();
				}
				if (model.equalsIgnoreCase(number)) {
					number = "";
				}
				if (model.length() > 0 && number.length() > 0) {
					v.number = model + " " + number;
				} else if (model.length() > 0 && number.length() == 0) {
					v.number = model;
				} else if (model.length() == 0 && number.length() > 0) {
					v.number = number;
				}
			}
		
			// Called last so it sees the final number and imei.
			v.makeName();

		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
				
		return v;
	}

	/**
	 * A null list gives an empty list. Elements that are not Maps are skipped after printing the
	 * stack trace. Null elements reach ParseCheckPoint, which returns null, so they are dropped.
	 */
	public static List<CheckPointInfo> ParseCheckPointList(List points)  {
                List<CheckPointInfo> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point;
                    try {
                        point = (Map) points1; 
                    } catch (ClassCastException ex) {
                        ex.printStackTrace(); 
                        continue;
                    }
                    CheckPointInfo t = ParseCheckPoint(point);
                    if (t != null) {
                        list.add(t);
                    }
                }
        
                return list;
	} 

	/**
	 * Same walk as ParseCheckPointList, but it drops every device that ParseDevice rejects.
	 */
	public static List<MyDevice> ParseDeviceList(List points)  {
                List<MyDevice> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point;
                    try {
                        point = (Map) points1;
                    } catch (ClassCastException ex) {
                        ex.printStackTrace(); 
                        continue;
                    }
                    MyDevice d = ParseDevice(point);
                    if (d != null) list.add(d);
                }
                return list;
        }

	/**
	 * Elements are cast without a catch, so each one must be a Map or null; null elements are
	 * dropped by ParseStop.
	 */
	public static List<StopInfo> ParseStopsList(List points)  {
                List<StopInfo> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point = (Map) points1;
                    StopInfo stop = ParseStop(point);
                    if (stop != null) {
                        list.add(stop);
                    }
                }

                return list;
	} 	

    	/**
    	 * Requires a lowercase "coords" map flagged valid, plus timeBegin and timeEnd in the same
    	 * millisecond UTC format as the point parsers. Otherwise it returns null.
    	 */
    	private static StopInfo ParseStop(Map point) {
		if (point == null) return null;
                
		StopInfo s = new StopInfo();
    
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		try {
			Map coords = (Map)point.get("coords");
                        boolean valid = Boolean.parseBoolean(coords.get("valid").toString());
			if (!valid) {
				return null;
			}

    			s.timeBegin = dateFormat.parse(point.get("timeBegin").toString()).getTime();

			s.timeEnd = dateFormat.parse(point.get("timeEnd").toString()).getTime();

			double lat = Double.parseDouble(coords.get("lat").toString());
			double lon = Double.parseDouble(coords.get("lon").toString());
			s.pos = new LatLng(lat, lon);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
            
                // Properties use a separate try, so a missing or malformed "properties" block
                // leaves s.params unassigned while the stop is still returned. Entries that are
                // not Maps are skipped. Name and SValue must be Strings or null; any other type
                // abandons the whole params list. Null values are kept inside the Pair.
                try {
                    List<Pair<String, String>> params = new ArrayList<>();
                    Map param_iter = (Map)point.get("properties");

                    for (Object param_iter1 : (List) param_iter.get("Properties")) {
                        Map cur;
                        try {
                            cur = (Map) param_iter1;
                        } catch (ClassCastException ex) {
                            ex.printStackTrace();
                            continue;
                        }
                        String type = (String) cur.get("Name");
                        String value = (String) cur.get("SValue");
                        params.add((new Pair<String, String>(type, value)));
                    }

                    s.params = params;
                } catch (Exception e) {
                    e.printStackTrace();
                }

    		return s;
	}

    	/**
    	 * Elements must be Maps or null. Points that ParseFullPoint rejects, including invalid
    	 * ones, are left out.
    	 */
    	public static List<MyPoint> ParseFullPointList(List points)  {
                List<MyPoint> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point = (Map) points1;
                    MyPoint my_point = ParseFullPoint(point);
                    if (my_point != null) {
                        list.add(my_point);
                    }
                }

                return list;
	} 

    	/**
    	 * Same as ParseFullPointList but uses ParseShortPoint.
    	 */
    	public static List<MyPoint> ParseShortPointList(List points)  {
                List<MyPoint> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point = (Map) points1;
                    MyPoint my_point = ParseShortPoint(point);
                    if (my_point != null) {
                        list.add(my_point);
                    }
                }

                return list;
	} 

	/**
	 * A null list gives an empty one. Non-Map elements are skipped, and events missing a field are
	 * dropped.
	 */
	public static List<CheckPointEvent> ParseCheckEventPointList(List points) {
                List<CheckPointEvent> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point;
                    try {
                        point = (Map) points1;
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                    CheckPointEvent event = ParseCheckEventPoint(point);
                    if (event != null) {
                        list.add(event);
                    }
                }

                return list;
	} 

	/**
	 * Each field starts at the -1 sentinel and is replaced only if its key exists and parses. Each
	 * field fails on its own and logs its own stack trace.
	 */
	private static CheckPointEvent ParseCheckEventPoint(Map point) {
		if (point == null) return null;
                
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                int id = -1;
                if (point.containsKey("CPNo")) {
                    try {
                        Number id_cons = (Number)point.get("CPNo");
                        id = id_cons.intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long arriveTime = -1;
                if (point.containsKey("timeBegin")) {
		    try {
                        arriveTime = dateFormat.parse(point.get("timeBegin").toString()).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long leaveTime = -1;
                if (point.containsKey("timeEnd")) {
		    try {
                        leaveTime = dateFormat.parse(point.get("timeEnd").toString()).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

    		// If any field is still -1, the event is rejected. Example: CPNo 3 with timeBegin but
    		// no timeEnd gives null. A real CPNo of -1 is rejected the same way.
    		if (id == -1 || arriveTime == -1 || leaveTime == -1) return null;
                return new CheckPointEvent(id, arriveTime, leaveTime);
	}

    	/**
    	 * Collections.sort is stable, so only type 9 moves. Types [9, 2, 9, 5] become [2, 5, 9,
    	 * 9], and the two type-9 runs keep their input order.
    	 */
    	public static List<RunInfo> ParseRunsList(List points)  {
                List<RunInfo> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point = (Map) points1;
                    RunInfo im = ParseRun(point);
                    if (im != null) {
                        list.add(im);
                    }
                }

                if (!list.isEmpty()) {
                    Collections.sort(list, sRunComparator);
                }

                return list;
        } 

    	/**
    	 * ShiftType must be a JSON Number, and both times must parse, or the run is null.
    	 * Properties are optional as in ParseStop.
    	 */
    	private static RunInfo ParseRun(Map point) {
                if (point == null) return null;
  
    		RunInfo im = new RunInfo();
    
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		try {
                        Number n = (Number) point.get("ShiftType");
    			im.type = n.intValue();

    			im.timeBegin = dateFormat.parse(point.get("timeBegin").toString()).getTime();

			im.timeEnd = dateFormat.parse(point.get("timeEnd").toString()).getTime();
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
    		try {
                    List<Pair<String, String>> params = new ArrayList<>();
                    Map param_iter = (Map)point.get("properties");
                    // The Properties value must be an ArrayList at runtime. Here a non-Map entry
                    // or a non-String Name or SValue stops the whole loop, and im.params stays
                    // unassigned.
                    for (Object i : (ArrayList<Object>)param_iter.get("Properties")) {
                        Map cur = (Map)i;
                        String type = (String)cur.get("Name");
                        String value = (String)cur.get("SValue");
                        params.add(new Pair<String, String>(type, value));
                    }
                    im.params = params;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    
            return im;
	} 

	/**
	 * Elements must be Maps or null. Warnings that ParseWarning rejects are left out.
	 */
	public static List<WarningInfo> ParseWarningList(List points) {
                List<WarningInfo> list = new ArrayList<>();

                if (points == null) return list;

                for (Object points1 : points) {
                    Map point = (Map) points1;
                    WarningInfo warn = ParseWarning(point);
                    if (warn != null) {
                        list.add(warn);
                    }
                }

                return list;
	} 

	/**
	 * Every field is required: a numeric warningType, both times, coordinates under lowercase
	 * "coords", and warningMessage. Any gap returns null. No valid flag is checked here.
	 */
	private static WarningInfo ParseWarning(Map point) {
		if (point == null) return null;
                
		WarningInfo s = new WarningInfo();
    
    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		try {
			Number n = (Number) point.get("warningType");
    			s.type = n.intValue();

    			s.timeBegin = dateFormat.parse(point.get("timeBegin").toString()).getTime();

			s.timeEnd = dateFormat.parse(point.get("timeEnd").toString()).getTime();

                        Map coords = (Map)point.get("coords");
			double lat = Double.parseDouble(coords.get("lat").toString());
			double lon = Double.parseDouble(coords.get("lon").toString());
			s.pos = new LatLng(lat, lon);
			s.msg = point.get("warningMessage").toString();
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
		
    		return s;
	}
    
    // Runs of type 9 are sorted to the end
    private static final Comparator<RunInfo> sRunComparator = new Comparator<RunInfo>() {
        @Override
        public int compare(RunInfo lhs, RunInfo rhs) {
            // Any two non-9 runs, or two type-9 runs, compare as 0, so this comparator sets no
            // order beyond placing 9 last.
            if (lhs.type == 9 && rhs.type != 9) return 1;
            else if (lhs.type != 9 && rhs.type == 9) return -1;
            else return 0;
        }
    };

    /**
     * time, state, count, imei, from and to are required, and times go through MyDate.parseUTC
     * rather than SimpleDateFormat. A failure returns null. message is optional.
     */
    public static TrackStatus ParseTrackStatus(Map point) {
        if (point == null) return null;

        TrackStatus.Builder res = new TrackStatus.Builder();

        try {
            res.setTime( MyDate.parseUTC(point.get("time").toString()).getLongTime() );
            Number n = (Number) point.get("state");
            res.setState( n.intValue() );
            n = (Number) point.get("count");
            res.setCount( n.intValue() );
            res.setImei( point.get("imei").toString() );
            res.setFrom( MyDate.parseUTC(point.get("from").toString()).getLongTime() );
            res.setTo( MyDate.parseUTC(point.get("to").toString()).getLongTime() );
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (point.containsKey("message")) {
            res.setMessage( point.get("message").toString() );
        }

        return res.build();
    }
    /**
     * Each section is optional, and a builder setter is called only for a section that is present.
     */
    public static UserInfo ParseUserInfo(Map point) {
        if (point == null) return null;

        UserInfo.Builder res = new UserInfo.Builder();

        if (point.containsKey("devices")) {
            List<MyDevice> devs_list = MyJSONParser.ParseDeviceList((List)point.get("devices"));
            // ParseDeviceList never returns null.
            if (devs_list != null) {
                res.setDevs(devs_list);
            }
        }

        if (point.containsKey("login")) {
            res.setLogin( point.get("login").toString() );
        }

        // checkPoints maps a group key to a list of checkpoints. Keys are stored through
        // toString(), groups that parse to an empty list are dropped, and setChks is called only
        // if at least one group remains.
        if (point.containsKey("checkPoints")) {
            Map<String, List<CheckPointInfo>> list_res = new HashMap<>();
            Map points = (Map)point.get("checkPoints");
            for (Object p : points.keySet()) {
                List<CheckPointInfo> points_list = MyJSONParser.ParseCheckPointList((List)points.get(p));
                if (points_list != null && !points_list.isEmpty()) {
                    list_res.put(p.toString(), points_list);
                }
            }

            if (!list_res.isEmpty()) {
                res.setChks(list_res);
            }
        }

        return res.build();
    }

    /**
     * Each entry needs both "type" and "data". Types 1 to 4 choose which list the data is parsed
     * into, and any other type is ignored. Two entries with the same type call the same setter
     * twice.
     */
    public static TrackHelpers ParseTrackHelpers(List point) {
        if (point == null) return null;
            
        TrackHelpers.Builder res = new TrackHelpers.Builder();

        for (Object i : point) {
            Map p;
            try {
                p = (Map) i;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                continue;
            }
        
            // A type that is not a Number skips only that entry. data is cast to List without a
            // catch, and a null data list gives an empty result.
            if ( p.containsKey("type") && p.containsKey("data") ) {
                int type;
                try {
                    Number n = (Number) p.get("type");
                    type = n.intValue();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                List data = (List) p.get("data");
                switch (type) {
                case 1: // STOP
                    res.setStops(MyJSONParser.ParseStopsList(data));
                    break;
                case 2: // RUN
                    res.setRuns(MyJSONParser.ParseRunsList(data));
                    break;
                case 3: // WARNING
                    res.setWarnings(MyJSONParser.ParseWarningList(data));
                    break;
                case 4: // CHECKPOINT
                    res.setChecks(MyJSONParser.ParseCheckEventPointList(data));
                    break;
                }
            }
             
        }

        return res.build();
    }

    /**
     * A null list gives an empty result. Non-Map entries are skipped, and fields without a name
     * are dropped.
     */
    private static List<SensorInfo> ParseGraphFieldsList(List actual_fields) {
        List<SensorInfo> res = new ArrayList<>();

        if (actual_fields == null) return res;

        for (Object g : actual_fields) {
            Map graph_iter;
            try {
                graph_iter = (Map) g;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                continue;
            }
            SensorInfo name = MyJSONParser.ParseGraphField(graph_iter);
            if (name != null) {
                res.add(name);
            }
        }

        return res;
    }

    /**
     * f must not be null. An entry without "name" returns null. A non-Number ooType is logged and
     * treated as 0, which sends it to the name guess below.
     */
    private static SensorInfo ParseGraphField(Map f) {
        if (f.containsKey("name")) {
            String sensor_name = f.get("name").toString();
            long sensor_type = 0;
            if (f.containsKey("ooType")) {
                try {
                    Number type = (Number) f.get("ooType");
                    sensor_type = type.longValue();
                } catch (ClassCastException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            
            // The guess runs only while the type is still 0. Speed is checked first, so a name
            // that matches both patterns gets 0x01. A name matching neither stays 0.
            if(sensor_type == 0) {
                // guess the type from the sensor name
                if (sp_pt.matcher(sensor_name).find()) {
                    sensor_type = 0x01;
                } else if (fl_pt.matcher(sensor_name).find()) {
                    sensor_type = 0x04;
                }
            }

            String sensor_unit = "";
            if (f.containsKey("units")) {
                sensor_unit = f.get("units").toString();
            }

            String var_name = "";
            if (f.containsKey("varName")) {
                var_name = f.get("varName").toString();
            }

            return new SensorInfo(sensor_name, sensor_unit, var_name, sensor_type);
        }
    
        return null;
    }

    /**
     * Same as ParseTrackStatus but requires only time, state and count.
     */
    public static TrackHelpersState ParseTrackHelpersState(Map point) {
        if (point == null) return null;

        TrackHelpersState.Builder res = new TrackHelpersState.Builder();

        try {
            res.setTime( MyDate.parseUTC(point.get("time").toString()).getLongTime() );
            Number n = (Number) point.get("state");
            res.setState( n.intValue() );
            n = (Number) point.get("count");
            res.setCount( n.intValue() );
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (point.containsKey("message")) {
            res.setMessage( point.get("message").toString() );
        }

        return res.build();
    }

    /**
     * Unlike the list parsers, a null input returns null, which callers test before using the
     * result. Elements must be Maps, and any entry lacking name or value is skipped.
     */
    public static List<SensorStruct> parseDevState(List st) {
        if (st == null) return null;
        
        List<SensorStruct> res = new ArrayList<>();

        for (Object object1 : st) {
            Map l = (Map) object1;
            if (l.containsKey("name") && l.containsKey("value")) {
                String name = l.get("name").toString();
                String value = l.get("value").toString();
                long type = 0;
                if (l.containsKey("ooType")) {
                    try {
                        Number ooType = (Number)l.get("ooType");
                        type = ooType.longValue();
                    } catch (ClassCastException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if(type == 0) {
                    // guess the type from the sensor name
                    if (sp_pt.matcher(name).find()) {
                        type = 0x01;
                    } else if (fl_pt.matcher(name).find()) {
                        type = 0x04;
                    }
                }

                // Any type with the 0x01 bit set is left out. An ooType of 5 is skipped, 4 is
                // kept, and a name-matched speed sensor is skipped too.
                if ((type & 0x01) != 0) continue; //SKIP SPEED


                // Defaults to the device clock in milliseconds when time is absent or not a
                // Number. A supplied value is stored as given, with no unit conversion.
                long time = System.currentTimeMillis();
                if (l.containsKey("time")) {
                    try {
                        Number time_cons = (Number)l.get("time");
                        time = time_cons.longValue();
                    } catch (ClassCastException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                res.add(new SensorStruct(name, value, type, time));
            }
        }

        return res;
    }

	/**
	 * Builds a map from imei to its points. Entries missing any of imei, location or sensors are
	 * skipped, as are entries whose points all fail. Sensor state attaches only to the last parsed
	 * point. A repeated imei replaces the earlier entry, because HashMap.put overwrites.
	 */
	public static Map<String, List<MyPoint>> parseTailMassiv(List validpointsList) {
		Map<String, List<MyPoint>> res =  new HashMap();
		int i;
		for (i = 0; i < validpointsList.size(); i++) {
			Map s = (Map)validpointsList.get(i);
			if (!(s.containsKey("imei") && s.containsKey("location") && s.containsKey("sensors"))) continue;
			String imei = s.get("imei").toString();
                        List location = (List)s.get("location");
			List sens = (List)s.get("sensors");
			List<MyPoint> tail = MyJSONParser.ParseFullPointList(location);
			if (tail == null || tail.isEmpty()) continue;
			List<SensorStruct> state = parseDevState(sens);
			// state is null when the sensors value itself is null; the last point's devState is
			// then left unchanged.
			if (state != null) tail.get(tail.size() - 1).devState = state;  
			res.put(imei, tail);
		}
		return res;
	}

	/**
	 * Same as parseTailMassiv but builds points with ParseShortPointList.
	 */
	public static Map<String, List<MyPoint>> parseTailMassivShort(List validpointsList) {
		Map<String, List<MyPoint>> res =  new HashMap();
		int i;
		for (i = 0; i < validpointsList.size(); i++) {
			Map s = (Map)validpointsList.get(i);
			if (!(s.containsKey("imei") && s.containsKey("location") && s.containsKey("sensors"))) continue;
			String imei = s.get("imei").toString();
                        List location = (List)s.get("location");
			List sens = (List)s.get("sensors");
			List<MyPoint> tail = MyJSONParser.ParseShortPointList(location);
			if (tail == null || tail.isEmpty()) continue;
			List<SensorStruct> state = parseDevState(sens);
			if (state != null) tail.get(tail.size() - 1).devState = state;  
			res.put(imei, tail);
		}
		return res;
	}
}
