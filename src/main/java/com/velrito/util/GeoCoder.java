/*
 * Turns a coordinate into a short address text by querying the OpenStreetMap Nominatim
 * reverse-geocoding service. getAddress builds the request URL, sendRequest fetches it and parses
 * the JSON with Gson, and getAddress then joins place, road and house number. An empty string is
 * returned when the reply is unusable.
 */
package com.velrito.util;

import android.util.Log;

import com.velrito.struct.MyGlobal;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

public class GeoCoder {
    /**
     * Gates the request and response-code log lines.
     */
    private static boolean DEBUG_PRINT;
    /**
     * Applied to both the connect and the read timeout, in milliseconds.
     */
    private final static int TIMEOUT = 30000;

    /**
     * Synchronized on the class, so only one lookup runs at a time across threads.
     */
    public synchronized static String getAddress(LatLng pos) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // Locale.US keeps a decimal point in %f, which prints six decimals, whatever the device
        // locale.
        String s = String.format(Locale.US, MyGlobal.host("https://nominatim.openstreetmap.org/reverse?format=json&lat=%f&lon=%f&zoom=18&addressdetails=1"), pos.latitude, pos.longitude);
        String result = "";
        if (DEBUG_PRINT) {Log.v("DROIDFLEETRIWLOGTAG", "GEOREQ: " + s);}
        Object json = sendRequest(s);
        if (json == null) {return result;}

        // Gson parses a JSON object into a Map when the target is Object.class, so anything else
        // is treated as no result.
        if (!(json instanceof Map)) {return result;}
        Map fields = (Map) json;

        if(!fields.containsKey("address")) {return result;}
        Map addr = (Map)fields.get("address");

        String place = "";
        // Place is the first of city, county or state found, or stays empty, in which case the
        // result starts with ", ".
        if (addr.containsKey("city")) {
            place = place + addr.get("city").toString();
        }
        else if (addr.containsKey("county")) {
            place = place + addr.get("county").toString();
        }
        else if (addr.containsKey("state")) {
            place = place + addr.get("state").toString();
        }
        if (addr.containsKey("road")) {
            String road = addr.get("road").toString();
            result = place + ", " + road;
            if (addr.containsKey("house_number")) {
                result = result + ", " + addr.get("house_number").toString();
            }
            else {
                // Without a house number, the first comma part of display_name is added unless it
                // just repeats the road; for example, city A, road B and display_name "12, B, A"
                // give "A, B, 12".
                String tmpStr = fields.get("display_name").toString().split(",")[0];
                if (!tmpStr.equals(road)) {
                    result = result + ", " + fields.get("display_name").toString().split(",")[0];
                }
            }
        }
        else {
            // Without a road, place is joined with the first part of display_name.
            result = place + ", " + fields.get("display_name").toString().split(",")[0];
        }

        return result;
    }

    /**
     * Returns the parsed JSON, or null for any status other than 200; network and read errors are
     * thrown to the caller.
     */
    private static Object sendRequest(String myurl) throws IOException {
        URL url = new URL(myurl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        InputStream stream = null;
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/77.0.3865.90 Safari/537.36");

            // Sends the request and blocks until the status arrives or a timeout throws.
            int code = connection.getResponseCode();
            if (DEBUG_PRINT) {Log.v("DROIDFLEETRIWLOGTAG", "GEOCODER::code=" + code);}
            if (code != 200) {return null;}
            stream = new BufferedInputStream(connection.getInputStream());

            // Parse the JSON response
            InputStreamReader reader = new InputStreamReader(stream);
            Gson gson = new Gson();
            return gson.fromJson(reader, Object.class);
        }

        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        finally {
            // Runs on every path, including the early null return, where no stream was opened.
            connection.disconnect();
            if (stream  != null) {
                stream.close();
            }
        }
    }
}
