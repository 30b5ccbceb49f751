/*
 * Turns decoded JSON trees, made of lists and string-keyed maps, into device, track point, sensor,
 * stop, run and warning structures. Device lists go through parseDevice and are deduplicated by
 * imei. Tail answers go through parsePoints and parseDevState, and the sensor state is attached to
 * the last point of each track. Track summaries go through parseTrackHelpers, which hands each
 * optional section to a private list parser and collects the results in a TrackHelpers builder.
 * Every method is static, and the only shared state is the two name patterns; points and sensor
 * data carry numeric times, while stops, runs and warnings carry UTC ISO strings with
 * milliseconds.
 */
package com.velrito.util.maps;

import android.util.Log;
import android.util.Pair;

import com.velrito.errors.AnswerFormatException;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.RunInfo;
import com.velrito.struct.SensorInfo;
import com.velrito.struct.SensorStruct;
import com.velrito.struct.SensorValues;
import com.velrito.struct.StopInfo;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.WarningInfo;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class MapsJsonParser {
	/**
	 * Case-insensitive Unicode patterns that infer a sensor type from its name when ooType is
	 * absent or zero: a match on the first gives type 1, and a match on the second gives type 4.
	 */
	private static final Pattern sp_pt = Pattern.compile("скорость", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	private static final Pattern fl_pt = Pattern.compile("топливо", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

	/**
	 * Keeps the first device seen for each imei and drops devices with no imei or a null parse, so
	 * imeis A, "", A, B give the devices for A and B, in that order.
	 */
	public static List<MyDevice> parseDeviceList(List<Object> js_devices){
	    List<MyDevice> dlst = new ArrayList<MyDevice>();
	    Set<String> ds = new HashSet<String>();
		// The double cast is unchecked, so an element that is not a map fails here at runtime.
		for(Map<String, Object> m : (List<Map<String, Object>>) (List) js_devices){
			MyDevice d = parseDevice(m);
			if(d == null || d.imei.length() == 0)
				continue;
			if(ds.contains(d.imei))
				continue;
			ds.add(d.imei);
			dlst.add(d);
		}
		return dlst;
	}

	/**
	 * Returns null when "imei" or "account_id" is missing, which parseDeviceList then skips.
	 */
	public static MyDevice parseDevice(Map<String, Object> imap){
        JsonWrapper p = new JsonWrapper(imap);
        if(!p.has("imei") || !p.has("account_id"))
            return null;
        MyDevice d = new MyDevice();
        d.imei = p.getString("imei", "");
        d.account_id = p.getString("account_id", "");
        String model = p.getString("model", "");
        String num = p.getString("number", "");
        // Joins model and number with a space: model "X" and number "12" give "X 12". If both are
        // empty, number is not assigned here.
        if(model.length() > 0 && num.length() > 0)
            d.number = model + " " + num;
        else if(model.length() > 0 && num.length() == 0)
            d.number = model;
        else if(model.length() == 0 && num.length() > 0)
            d.number = num;
        d.makeName();
        //Когда черный список закончился:
        MyDate sd = new MyDate();
        MyDate bd = p.getDate("black_date", new MyDate(0L));
        MyDate ld = p.getDate("license_black_date", new MyDate(0L));
        boolean is_lic = p.getBoolean("is_licensed", false);
        boolean is_unl = p.getBoolean("is_unlimited", false);
        // Status becomes 1 when the black date compares below the current date. It also becomes 1
        // for a licensed device that is not unlimited when its license date does. A missing date
        // falls back to MyDate(0L).
        if(bd.compare(sd) < 0 || (is_lic && !is_unl && ld.compare(sd) < 0))
            d.status = 1;
        return d;
	}

	/**
	 * A malformed point list in any entry throws AnswerFormatException out of parsePoints, which
	 * discards the whole map rather than just that entry.
	 */
	public static Map<String, List<MyPoint>> parseTails(List<Object> js_tails_) throws AnswerFormatException {
		Map<String, List<MyPoint>> plist_map = new HashMap<>();
		for(Map<String, Object> one : (List<Map<String, Object>>) (List) js_tails_){
            JsonWrapper rp = new JsonWrapper(one);
            // Entries whose status is not "ok" (case-insensitive) are logged with their imei and
            // description, then skipped.
            if(!rp.getString("status", "").equalsIgnoreCase("ok")){
                Log.e("DROIDFLEETRIWLOGTAG", String.format("Tail error: %s. %s", rp.getString("imei", "???"), rp.getString("descr", "???")));
                continue;
            }
            String imei = rp.getString("imei", "");
            List<Object> plist = (List<Object>) rp.get("data", new ArrayList<>());
            List<Object> sensors_ = (List<Object>) rp.get("sensors", new ArrayList<>());
            if(imei!=null && imei.length() > 0){
                List<MyPoint> res = parsePoints(plist);
                // An imei whose point list is empty is left out of the map entirely. A repeated
                // imei replaces the earlier entry.
                if(res.size() > 0){
                    List<SensorStruct> devs_ = parseDevState(sensors_);
                    // The sensor snapshot goes on the last point only. parseDevState returns null
                    // only for null input, and in that case the point keeps its previous devState.
                    if(devs_ != null)
                        res.get(res.size()-1).devState = devs_;
                    plist_map.put(imei, res);
                }
            }
		}
		return plist_map;
	}

	/**
	 * All or nothing: any missing or mistyped field raises a NullPointerException or
	 * ClassCastException, which is logged and rethrown as AnswerFormatException.
	 */
	public static List<MyPoint> parsePoints(List<Object> js_pl) throws AnswerFormatException {
        List<MyPoint> res = null;
        try{
            res = new ArrayList<MyPoint>();
            SimpleDateFormat sfmt = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            for(Map<String, Object> mp : (List<Map<String, Object>>) (List) js_pl){
                Map<String, Object> coords = (Map<String, Object>) mp.get("coords");
                MyPoint p = new MyPoint();
                long mt = ((Number)mp.get("time")).longValue();
                // "time" is in seconds and is scaled to milliseconds, so 1500 becomes 1500000.
                p.date = 1000*mt;
                p.flags = ((Number)mp.get("flags")).longValue();
                // Unboxing a missing "valid" throws here, which ends the parse through the catch
                // below.
                p.valid = ((Boolean)coords.get("valid"));
                double lat = ((Number)coords.get("lat")).doubleValue();
                double lon = ((Number)coords.get("lon")).doubleValue();
                p.pos = new LatLng(lat, lon);
                // speed and dir are narrowed with shortValue, so fractions are truncated.
                p.speed = (((Number)coords.get("speed")).shortValue());
                p.angle = (((Number)coords.get("dir")).shortValue());
                res.add(p);
            }
        }catch(Exception e){
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser::parsePoints parse error", e);
            throw new AnswerFormatException();
        }
        return res;
	}

	/**
	 * Returns null for null input, and otherwise a list that may be empty. Entries lacking "name"
	 * or "value" are skipped.
	 */
	public static List<SensorStruct> parseDevState(List<Object> js_sensors){
		if(js_sensors == null)
			return null;
		List<SensorStruct> slist = new ArrayList<>();
		for(Map<String, Object> mp : (List<Map<String, Object>>) (List) js_sensors){
            if(!mp.containsKey("name") || !mp.containsKey("value"))
                continue;
            String name = mp.get("name").toString();
            String value = mp.get("value").toString();
            long ootype = 0;
            if(mp.containsKey("ooType"))
                ootype = (long)((Number)mp.get("ooType")).intValue();
            // The type is inferred from the name only when no nonzero ooType was given.
            if(ootype == 0){
                if(sp_pt.matcher(name).find())
                    ootype = 1;
                else if(fl_pt.matcher(name).find())
                    ootype = 4;
            }
            // Tests bit 1 rather than equality, so any odd type is dropped: 5 (binary 101) is
            // skipped, while 4 is kept.
            if((ootype & 1) != 0)
                continue; //это скорость - пропускаем.
            // Defaults to the current time in milliseconds. A given "time" is stored unscaled,
            // unlike the seconds-to-milliseconds step in parsePoints.
            long tm = System.currentTimeMillis();
            if(mp.containsKey("time")){
                try{ tm = ((Number)mp.get("time")).longValue(); }
                catch(Exception e){ e.printStackTrace(); }}
            slist.add(new SensorStruct(name, value, ootype, tm));
        }
		return slist;
	}

    /**
     * Each section is parsed only when its key is present; sections that are absent are never
     * passed to the builder.
     */
    public static TrackHelpers parseTrackHelpers(Map<String, Object> jstrack){
		TrackHelpers.Builder b = new TrackHelpers.Builder();
        if(jstrack.containsKey("shifts"))
			b.setRuns(parseRunsList((List) jstrack.get("shifts")));
        if(jstrack.containsKey("stops"))
			b.setStops(parseStopsList((List) jstrack.get("stops")));
        if(jstrack.containsKey("warnings"))
			b.setWarnings(parseWarningList((List) jstrack.get("warnings")));
        jstrack.containsKey("geozones");
        if(jstrack.containsKey("sensors"))
			b.setSensorInfos(parseSensorInfoList((List<Object>) jstrack.get("sensors")));
		return b.build();
    }

    /**
     * Returns an empty list for null input. Entries that parseSensorInfo rejects for lacking
     * "name" are left out.
     */
    private static List<SensorInfo> parseSensorInfoList(List<Object> js_list){
        ArrayList<SensorInfo> lst = new ArrayList<>();
        if(js_list == null)
            return lst;
        for(Object obj: js_list) {
            Map<String, Object> mp = null;
            try {
                mp = (Map<String, Object>) obj;
            } catch (ClassCastException e) {
                e.printStackTrace();
                continue;
            }
            SensorInfo sinfo = parseSensorInfo(mp);
            if(sinfo != null)
                lst.add(sinfo);
        }
        return lst;
    }

    /**
     * Type inference follows the same rule as parseDevState, but speed-type sensors are kept here.
     * Missing "units" and "varName" become empty strings.
     */
    private static SensorInfo parseSensorInfo(Map<String, Object> mp){
        if(!mp.containsKey("name"))
            return null;
        String name = mp.get("name").toString();
        long ootype = 0;
        if(mp.containsKey("ooType"))
            try{ootype = ((Number)mp.get("ooType")).longValue();}
            catch(NumberFormatException e){ e.printStackTrace(); }
        if(ootype == 0){
            if(sp_pt.matcher(name).find())
                ootype = 1;
            else if(fl_pt.matcher(name).find())
                ootype = 4;
        }
        String units = "";
        if(mp.containsKey("units"))
            units = mp.get("units").toString();
        String varname = "";
        if(mp.containsKey("varName"))
            varname = mp.get("varName").toString();
        return new SensorInfo(name, units, varname, ootype);
    }

    /**
     * Null input gives an empty list. Stops that parseStop rejects are dropped.
     */
    private static List<StopInfo> parseStopsList(List orig)
    {
        ArrayList<StopInfo> lst = new ArrayList<>();
        if(orig == null)
            return lst;
        for(Map<String, Object> mp : (List<Map<String, Object>>) orig)
        {
            StopInfo t = parseStop(mp);
            if(t ==  null)
                continue;
            lst.add(t);
        }
        return lst;
    }

    /**
     * Returns null for a null map, invalid coordinates or any failure reading times or position.
     */
    private static StopInfo parseStop(Map origMap)
    {
        if(origMap==null)
            return null;
        StopInfo t = new StopInfo();
        SimpleDateFormat sfmt = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            Map<String, Object> coords = (Map<String, Object>) origMap.get("coords");
            boolean isValid = Boolean.parseBoolean(coords.get("valid").toString());
            // A stop whose coords are marked invalid is discarded before its times are read.
            if(!isValid)
                return null;
            // Times are parsed as UTC with milliseconds into epoch milliseconds.
            t.timeBegin = sfmt.parse(origMap.get("timeBegin").toString()).getTime();
            t.timeEnd = sfmt.parse(origMap.get("timeEnd").toString()).getTime();
            double lat = Double.parseDouble(coords.get("lat").toString());
            double lon = Double.parseDouble(coords.get("lon").toString());
            t.pos = new LatLng(lat, lon);
        }
        catch(Exception e)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
            return null;
        }
        // Properties are read in a separate try, so a missing or bad "properties" list is only
        // logged: the stop is still returned, with params left unset.
        try
        {
            ArrayList<Pair<String, String>> lst = new ArrayList<>();
            for(Object objAsp : (List)origMap.get("properties"))
            {
                Map<String, Object> asp = null;
                try
                {
                    asp = (Map<String, Object>) objAsp;
                }
                catch(ClassCastException e)
                {
                    Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
                    continue;
                }
                // Casting to String means a property whose name or sValue is not a string aborts
                // the whole property list through the outer catch.
                String n = (String)asp.get("name");
                String v = (String)asp.get("sValue");
                lst.add(new Pair<String, String>(n, v));
            }
            t.params = lst;
        }
        catch(Exception e)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
        }
        return t;
    }

    /**
     * Runs that parseRun rejects are dropped before sorting with sRunComparator.
     */
    private static List<RunInfo> parseRunsList(List orig)
    {
        ArrayList<RunInfo> lst = new ArrayList<RunInfo>();
        if(orig==null)
            return lst;
        for(Map<String, Object> mp : (List<Map<String, Object>>) orig)
        {
            RunInfo t = parseRun(mp);
            if(t ==  null)
                continue;
            lst.add(t);
        }
        // Collections.sort is stable, so only type 9 runs move to the end and the others keep
        // their order: types 9, 2, 9, 1 come out as 2, 1, 9, 9.
        if(!lst.isEmpty())
            Collections.sort(lst, sRunComparator);
        return lst;
    }

    /**
     * A run needs "shiftType" and both time strings, or it is dropped. Failures in "properties"
     * are logged but still return the run without params.
     */
    private static RunInfo parseRun(Map origMap){
        if(origMap == null)
            return null;
        RunInfo t = new RunInfo();
        SimpleDateFormat sfmt = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try{
            t.type = ((Number)origMap.get("shiftType")).intValue();
            t.timeBegin = sfmt.parse(origMap.get("timeBegin").toString()).getTime();
            t.timeEnd = sfmt.parse(origMap.get("timeEnd").toString()).getTime();
        }catch(Exception e){
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
            return null;
        }
        try{
            ArrayList<Pair<String, String>> lst = new ArrayList<>();
            for(Map<String, Object> asp : (ArrayList<Map<String, Object>>)origMap.get("properties")){
                String n = (String)asp.get("name");
                String v = (String)asp.get("sValue");
                lst.add(new Pair<String, String>(n, v));
            }
            t.params = lst;
        }catch(Exception e){
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
        }
        return t;
    }

    private static List<WarningInfo> parseWarningList(List orig)
    {
        ArrayList<WarningInfo> lst = new ArrayList<WarningInfo>();
        if(orig==null)
            return lst;
        for(Map<String, Object> mp : (List<Map<String, Object>>) orig)
        {
            WarningInfo t = parseWarning(mp);
            if(t == null)
                continue;
            lst.add(t);
        }
        return lst;
    }

    /**
     * Every field, including coords and "warningMessage", is required. Any failure is logged and
     * gives null, so parseWarningList drops the warning.
     */
    private static WarningInfo parseWarning(Map origMap)
    {
        if(origMap == null)
            return null;
        WarningInfo t = new WarningInfo();
        SimpleDateFormat sfmt = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sfmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            t.type = ((Number)origMap.get("warningType")).intValue();
            t.timeBegin = sfmt.parse(origMap.get("timeBegin").toString()).getTime();
            t.timeEnd = sfmt.parse(origMap.get("timeEnd").toString()).getTime();
            Map<String, Object> coords = (Map<String, Object>) origMap.get("coords");
            Double lat = Double.parseDouble(coords.get("lat").toString());
            Double lon = Double.parseDouble(coords.get("lon").toString());
            t.pos = new LatLng(lat, lon);
            t.msg = origMap.get("warningMessage").toString();
            return t;
        }
        catch(Exception e)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "MapsJsonParser error", e);
        }
        return null;
    }

    /**
     * Returns null for null input. Entries without "time" or "values" are skipped. "time" is kept
     * as given, and every value must be numeric, or a ClassCastException escapes to the caller.
     */
    public static List<SensorValues> parseSensorValues(List<Object> js_sens_hist){
        if(js_sens_hist == null)
            return null;
        List<SensorValues> res = new ArrayList<SensorValues>();
        for(Map<String, Object> vals : (List<Map<String, Object>>) (List) js_sens_hist){
            if(!vals.containsKey("time") || !vals.containsKey("values"))
                continue;
            long tm = ((Number)vals.get("time")).longValue();
            Map<String, Object> map = (Map<String, Object>)vals.get("values");
            Map<String, Double> values = new HashMap<>();
            for(Map.Entry<String, Object> e : map.entrySet())
                values.put(e.getKey(), ((Number)e.getValue()).doubleValue());
            res.add(new SensorValues(tm, values));
        }
        return res;
    }

    // Runs of type 9 go after all other runs
    private static final Comparator<RunInfo> sRunComparator = new Comparator<RunInfo>()
    {
        @Override
        public int compare(RunInfo t_1, RunInfo t_2)
        {
            // Returns 0 when both runs are type 9 or neither is, which keeps their input order
            // under the stable sort.
            if(t_1.type == 9 && t_2.type != 9)
                return 1;
            if(t_1.type != 9 && t_2.type == 9)
                return -1;
            return 0;
        }
    };

}
