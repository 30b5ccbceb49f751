/*
 * Builds query URLs against the do.main endpoint of connectionInfo.server and sends each one with
 * a Basic authorization value through MyNetworkHelper. Each method then casts the untyped response
 * to a List, a Map or a String and hands lists and maps to MyJSONParser. Device identifiers in
 * URLs come from getCustomDeviceName, which can append a protected device's password. Track and
 * data queries come in two forms: the request methods return the raw response string, and the
 * other methods take an id and ask for its state, next points or contents.
 */
package com.velrito.util;

import android.util.Base64;

import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyPoint;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.TrackHelpersState;
import com.velrito.struct.TrackStatus;
import com.velrito.struct.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RIW {
    /**
     * The values 1, 2, 4, 8 and 1 << 15 = 32768 are distinct bits, so several states can be
     * combined with | and tested with &.
     */
    public static class RequestStatus {
        public static final int STATE_ERROR = 1 << 15;
        public static final int STATE_SENT = 1;
        public static final int STATE_RECEIVING = 2;
        public static final int STATE_DONE = 4;
        public static final int STATE_FORGET = 8;
    }

    public static Object sendRequest(
            String request,
            String auth,
            MyNetworkInformer netInformer
    ) throws Exception {
        // Returns whatever the helper parsed; callers cast it and get a ClassCastException if the
        // shape differs.
        return MyNetworkHelper.sendRequest(request, auth, netInformer);
    }

    public static Map<String, List<MyPoint>> getTailsShort(
            MyConnectionInfo connectionInfo,
            List<MyDevice> devices,
            MyNetworkInformer netInformer)
            throws Exception {

        String imei;
        StringBuilder req = new StringBuilder();
        // With an empty device list, the URL ends in "imei=" with no identifiers.
        req.append(String.format("%s/do.main?q=location&mode=short&imei=", connectionInfo.server));

        for (int i = 0; i < devices.size(); i++) {
            MyDevice device = devices.get(i);
            // A device with no last point, or one flagged for a refresh, is sent without a date.
            // The flag is cleared here, before the request is sent, so later calls send the last
            // point's date again.
            if ((device.taildata.last == null) || device.needReqLastPoint) {
                imei = String.format("%s", getCustomDeviceName(device));
                device.needReqLastPoint = false;
            } else {
                // Otherwise the entry is name@date, with the last point's date in UTC, and entries
                // are joined with commas.
                imei = String.format(
                        "%s@%s",
                        getCustomDeviceName(device),
                        MyDate.formatUTC(device.taildata.last.date));
            }
            if (i > 0) req.append(',');
            req.append(imei);
        }

        Object resp = sendRequest(req.toString(), getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        List<Object> jsonPointList = (List<Object>) resp;
        return MyJSONParser.parseTailMassivShort(jsonPointList);
    }

    public static String getTrackRequest(
            MyConnectionInfo connectionInfo,
            MyDevice device,
            long tDateFrom,
            long tDateTo,
            MyNetworkInformer netInformer
    ) throws Exception {
        // Both bounds are formatted in UTC, and shift_vars is always the fixed pair
        // FuelNormaCalc,Distance.
        String req = String.format(
                "%s/do.main?q=track&mode=short&from=%s&to=%s&imei=%s&shift_vars=%s",
                connectionInfo.server,
                MyDate.formatUTC(tDateFrom),
                MyDate.formatUTC(tDateTo),
                getCustomDeviceName(device),
                "FuelNormaCalc,Distance"
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);
        // The response is returned unparsed, so the helper must have produced a String for this
        // query.
        return (String) resp;
    }

    public static TrackStatus getTrackStatus(
            MyConnectionInfo connectionInfo,
            String id,
            MyNetworkInformer netInformer
    ) throws Exception {
        // action=state asks for the progress of the track with this id, which is parsed from a
        // Map.
        String req = String.format(
                "%s/do.main?q=track&mode=short&id=%s&action=state",
                connectionInfo.server,
                id
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonTrack = (Map<String, Object>) resp;
        return MyJSONParser.ParseTrackStatus(jsonTrack);
    }

    public static List<MyPoint> getTrackNext(
            MyConnectionInfo connectionInfo,
            String id,
            MyNetworkInformer netInformer
    ) throws Exception {
        // action=next fetches the next batch of full points for the track id, parsed from a List.
        String req = String.format(
                "%s/do.main?q=track&mode=short&id=%s&action=next",
                connectionInfo.server,
                id
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        List<Object> jsonPointList = (List<Object>) resp;
        return MyJSONParser.ParseFullPointList(jsonPointList);
    }

    public static UserInfo getUserInfo(
            MyConnectionInfo connectionInfo,
            MyNetworkInformer netInformer
    ) throws Exception {

        // dlst is decided once per call from whether the device's default time zone is currently
        // in daylight saving time.
        boolean isDST = TimeZone.getDefault().inDaylightTime(new Date());
        String req = String.format(
                "%s/do.main?q=info&dlst=%s",
                connectionInfo.server,
                isDST ? "on" : "off"
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonUserInfo = (Map<String, Object>) resp;

        return MyJSONParser.ParseUserInfo(jsonUserInfo);
    }

    public static String getTrackHelpersRequest(
            MyConnectionInfo connectionInfo,
            String track,
            MyNetworkInformer netInformer
    ) throws Exception {
        // The track value is inserted into the query exactly as given.
        String req = String.format(
                "%s/do.main?q=data&track=%s",
                connectionInfo.server,
                track
        );

        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        return (String) resp;
    }

    public static TrackHelpersState getTrackHelpersState(
            MyConnectionInfo connectionInfo,
            String id,
            MyNetworkInformer netInformer
    ) throws Exception {
        // Same q=data query as getTrackHelpers, but with action=state, returning a status Map
        // rather than the data List.
        String req = String.format(
                "%s/do.main?q=data&id=%s&action=state",
                connectionInfo.server,
                id
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        Map<String, Object> jsonState = (Map<String, Object>) resp;
        return MyJSONParser.ParseTrackHelpersState(jsonState);
    }

    public static TrackHelpers getTrackHelpers(
            MyConnectionInfo connectionInfo,
            String id,
            MyNetworkInformer netInformer
    ) throws Exception {
        String req = String.format(
                "%s/do.main?q=data&id=%s",
                connectionInfo.server,
                id
        );
        Object resp = sendRequest(req, getAuth(connectionInfo), netInformer);

        @SuppressWarnings("unchecked")
        List<Object> jsonAnswer = (List<Object>) resp;
        return MyJSONParser.ParseTrackHelpers(jsonAnswer);
    }

    private static String getAuth(MyConnectionInfo connInfo) {
        // NO_WRAP keeps line breaks out of the encoded value. For example, login "a" and psw "b"
        // give "a:b", which becomes "Basic YTpi". getBytes uses the platform default charset.
        return "Basic " + new String(Base64.encode((connInfo.login + ":" + connInfo.psw).getBytes(), Base64.NO_WRAP));
    }

    /**
     * A protected device with a non-empty password is sent as imei!password, the password
     * URL-encoded for the query; otherwise the bare imei is sent.
     */
    private static String getCustomDeviceName(MyDevice device) throws UnsupportedEncodingException {
        return (
                (device.protectDevice && (device.psw.length() > 0))
                        ? device.imei + "!" + URLEncoder.encode(device.psw, "UTF-8")
                        : device.imei
        );
    }
}
