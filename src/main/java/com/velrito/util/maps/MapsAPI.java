/*
 * A client for a JSON-over-HTTPS tracking API that holds an access and refresh token pair and
 * fetches device tails, tracks, sensor values and account settings. Each public fetch first calls
 * checkToken, which, under a lock, reuses, refreshes or obtains tokens and keeps the refresh token
 * in UserSettings in step. It then calls sendRequest with a bearer header and passes the parsed
 * Gson tree to MapsJsonParser or reads it directly. sendRequest clears the token flag on any
 * non-200 status, so the next call re-authenticates. All token state lives in instance fields
 * shared by these methods.
 */
package com.velrito.util.maps;

import android.content.Context;
import android.util.Log;

import com.velrito.R;
import com.velrito.errors.AnswerFormatException;
import com.velrito.errors.AuthError;
import com.velrito.errors.BadCodeError;
import com.velrito.errors.MapsError;
import com.velrito.errors.NoDataError;
import com.velrito.struct.AccountInfo;
import com.velrito.struct.MyDate;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyPoint;
import com.velrito.struct.SensorValues;
import com.velrito.struct.TrackHelpers;
import com.velrito.struct.UserInfo;
import com.velrito.struct.UserSettings;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

public class MapsAPI {

    private static final boolean DEBUG_PRINT = false;

    private static final String API_HOST = MyGlobal.host("tracking.example/api/v2");
    private static final String APP_NAME = "droidfleet";
    private static final int TIMEOUT = 120000;
    /**
     * True while the stored tokens are treated as usable; sendRequest clears it on any non-200
     * answer, forcing checkToken to refresh or sign in again.
     */
    private boolean mHasToken;
    private String mAccessToken;
    private String mRefreshToken;

    /**
     * Wall-clock milliseconds when the last valid auth answer was stored; zero marks a refresh
     * token adopted from settings, so it is refreshed at once.
     */
    private long mTokenTime;
    /**
     * Token lifetime in seconds, taken from the server's expires_in.
     */
    private int mExpiresIn;
    /**
     * Credentials of the last successful checkToken, compared by isUserChanged; empty strings
     * until then.
     */
    private String mCurrentLogin;
    private String mCurrentPassword;

    /**
     * Held weakly so this client does not keep the Context alive; getStr falls back to a
     * placeholder once it is gone.
     */
    private WeakReference<Context> mContext;

    /**
     * Serializes checkToken so concurrent callers do not sign in or refresh at the same time.
     */
    private Lock mLock = new ReentrantLock();

    public MapsAPI(Context context) {
        mContext = new WeakReference<>(context);
        mCurrentLogin = "";
        mCurrentPassword = "";
    }

    public String getmRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Ensures a usable access token before each API call, in a fixed order: drop it on a
     * credential change, adopt a stored refresh token, refresh at half life, drop it when expired,
     * then sign in with login and password.
     */
    private void checkToken(UserSettings us) throws AuthError, IOException, MapsError {
        mLock.lock();
        try {
            AccountInfo ai = us.getAccauntInfo();
            // A token obtained for other credentials must not be reused.
            if (mHasToken && isUserChanged(ai)) mHasToken = false;
            // The stored refresh token is taken out of settings while in use and written back only
            // on success at the end, so any failure leaves settings without it.
            if (!mHasToken && us.getRefreshToken() != null) {
                mHasToken = true;
                // Zero time and lifetime make isNeedRefreshToken true at once, so the adopted
                // token is exchanged before any use.
                mTokenTime = 0;
                mExpiresIn = 0;
                mAccessToken = "";
                mRefreshToken = us.getRefreshToken();
                us.setRefreshToken(null);
            }
            // refresh token only after refresh time
            if (mHasToken && isNeedRefreshToken()) {
                // A rejected refresh falls through to a fresh sign-in below; IO and other errors
                // propagate, and the finally block still releases the lock.
                try {
                    refreshToken();
                } catch (AuthError e) {
                    mHasToken = false;
                    us.setRefreshToken(null);
                }
            }
            if (mHasToken && isTokenExpired()) mHasToken = false;
            if (!mHasToken) {
                try {
                    // Sign-in either stores a new token pair through processAuthAnswer or throws.
                    getToken(ai);
                } catch (AuthError e) {
                    us.setRefreshToken(null);
                    throw e;
                }
            }
            if (!mHasToken) {
                us.setRefreshToken(null);
                throw new AuthError(String.format("Bad login %s", mCurrentLogin));
            } else {
                // Persisting the refresh token lets a later instance adopt it instead of signing
                // in; saving the credentials keeps isUserChanged false on the next call.
                us.setRefreshToken(mRefreshToken);
                mCurrentLogin = ai.login;
                mCurrentPassword = ai.psw;
            }
        } finally {
            mLock.unlock();
        }
    }

    private boolean isUserChanged(AccountInfo ai) {
        return !ai.login.equals(mCurrentLogin) || !ai.psw.equals(mCurrentPassword);
    }

    /**
     * Example: with expires_in 3600 the token counts as expired once 3600 whole seconds have
     * passed since mTokenTime; integer division drops the millisecond remainder.
     */
    private boolean isTokenExpired() {
        long dt = System.currentTimeMillis() - mTokenTime;
        dt /= 1000;
        return dt >= mExpiresIn;
    }

    /**
     * Refresh is due at half the lifetime, e.g. after 1800 s of a 3600 s token, well before
     * isTokenExpired; when mExpiresIn is 0 it is due immediately.
     */
    private boolean isNeedRefreshToken() {
        long dt = System.currentTimeMillis() - mTokenTime;
        dt /= 1000;
        return dt >= mExpiresIn / 2;
    }

    /**
     * Posts the credentials as a JSON object to signin without a bearer header; HTTP-code and
     * empty-body failures become AuthError, and a 401 already arrives from sendRequest as
     * AuthError.
     */
    private void getToken(AccountInfo ai) throws AuthError, IOException, MapsError {
        try {
            Object json;
            Map<String, String> data = new HashMap<>();
            data.put("login", ai.login);
            data.put("password", ai.psw);
            Gson gson = new Gson();
            String params = gson.toJson(data);

            json = sendRequest("POST", makeRequest("signin"), makeHeaders(null), params);

            Map<String, Object> map = (Map<String, Object>) json;
            processAuthAnswer(map);
        } catch (BadCodeError e) {
            Log.e("DROIDFLEETRIWLOGTAG", "Maps auth error", e);
            throw new AuthError("Bad HTTP code error: " + e.code);
        } catch (NoDataError e) {
            Log.e("DROIDFLEETRIWLOGTAG", "Maps auth error", e);
            throw new AuthError("No data error");
        }
    }

    /**
     * Exchanges mRefreshToken for a new pair the same way; it reads the field as it stands, so
     * callers outside checkToken depend on it having been set.
     */
    public void refreshToken() throws AuthError, IOException, MapsError {
        try {
            Object json;
            Map<String, String> data = new HashMap<>();
            data.put("refresh_token", mRefreshToken);
            Gson gson = new Gson();
            String params = gson.toJson(data);

            json = sendRequest("POST", makeRequest("refresh"), makeHeaders(null), params);

            Map<String, Object> map = (Map<String, Object>) json;
            processAuthAnswer(map);
        } catch (BadCodeError e) {
            Log.e("DROIDFLEETRIWLOGTAG", "Maps auth error", e);
            throw new AuthError("Bad HTTP code error: " + e.code);
        } catch (NoDataError e) {
            Log.e("DROIDFLEETRIWLOGTAG", "Maps auth error", e);
            throw new AuthError("No data error");
        }
    }

    /**
     * Requires all three fields, non-empty tokens and a positive lifetime, and changes no state
     * until every check passes, so a bad answer leaves the previous values in place.
     */
    private void processAuthAnswer(Map<String, Object> map) throws AuthError {
        if (!(map.containsKey("access_token") && map.containsKey("expires_in") && map.containsKey("refresh_token"))) {
            throw new AuthError("Auth error. Bad server response");
        }
        String at = (String) map.get("access_token");
        String rt = (String) map.get("refresh_token");
        // Gson parses JSON numbers into Double when the target is Object, so the lifetime is read
        // through Number; 3600.0 becomes 3600.
        int expires = ((Number) map.get("expires_in")).intValue();
        if (at == null || at.length() == 0 || rt == null || rt.length() == 0 || expires <= 0) {
            throw new AuthError("Auth error. Bad server response");
        }
        mTokenTime = System.currentTimeMillis();
        mAccessToken = at;
        mRefreshToken = rt;
        mExpiresIn = expires;
        mHasToken = true;
    }

    /**
     * Requests the latest points for each device with an account id; the answer must be a JSON
     * array for MapsJsonParser.parseTails.
     */
    public Map<String, List<MyPoint>> getTails(UserSettings us, List<MyDevice> devices) throws
            AuthError, IOException, BadCodeError, NoDataError, AnswerFormatException, MapsError {
        checkToken(us);

        List<Map<String, Object>> devList = new ArrayList<>();
        for (MyDevice d : devices) {
            // Devices without account_id are left out of the request entirely.
            if (d.account_id == null || d.account_id.length() == 0) continue;
            Map<String, Object> properties = new HashMap<>();
            properties.put("account_id", d.account_id);
            properties.put("imei", d.imei);
            if (d.taildata.last != null) {
                // The last known point's date is divided by 1000 with truncation, e.g. 90500
                // becomes 90; the key is omitted when the device has no last point.
                properties.put("lastTime", d.taildata.last.date / 1000);
            }
            devList.add(properties);
        }
        Gson gson = new Gson();
        String params = gson.toJson(devList);
        Log.d("GETTAILS", params);
        Object json = sendRequest("POST", makeRequest("tail"), makeHeaders(mAccessToken), params);
        return MapsJsonParser.parseTails((List<Object>) json);
    }

    /**
     * Fetches the points between from and to, which MyDate.formatUTC writes into the query string,
     * along with a fixed shift_vars list.
     */
    public MapsTrackResult getTrack(UserSettings us, MyDevice device, long from, long to) throws AuthError, IOException, BadCodeError, NoDataError, AnswerFormatException, MapsError {
        checkToken(us);

        Map<String, Object> map = (Map<String, Object>) sendRequest("GET",
                makeRequest(String.format("track?imei=%s&account_id=%s&from=%s&to=%s&shift_vars=%s",
                        device.imei, device.account_id,
                        MyDate.formatUTC(from), MyDate.formatUTC(to), "FuelNormaCalc,Distance")),
                makeHeaders(mAccessToken), null);

        // The data key is required; helpers are optional.
        if (!map.containsKey("data"))
            throw new NoDataError("Track has no points error");

        long timer = System.currentTimeMillis();
        List<MyPoint> pt = MapsJsonParser.parsePoints((List<Object>) map.get("data"));
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::parsePoints" + " time = " + (System.currentTimeMillis() - timer));

        timer = System.currentTimeMillis();
        // Builder defaults are used when the answer has no helpers key.
        TrackHelpers th = new TrackHelpers.Builder().build(); // default values
        if (map.containsKey("helpers")) {
            th = MapsJsonParser.parseTrackHelpers((Map<String, Object>) map.get("helpers"));
            Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::parseTrackHelpers" + " time = " + (System.currentTimeMillis() - timer));
            timer = System.currentTimeMillis();
            Log.v("DROIDFLEETRIWLOGTAG", "Helper 5: " + new Gson().toJson(th.sensorInfos));
        }

        return new MapsTrackResult(pt, th);
    }

    /**
     * Follows the same request pattern as getTrack for the single variable named by varName; the
     * answer must contain data.
     */
    public List<SensorValues> getSensorValues(UserSettings us, MyDevice device, long from, long to, String varName) throws AuthError, IOException, BadCodeError, NoDataError, AnswerFormatException, MapsError {
        checkToken(us);

        Map<String, Object> map = (Map<String, Object>) sendRequest("GET",
                makeRequest(String.format("sensors/values?imei=%s&account_id=%s&from=%s&to=%s&varname=%s",
                        device.imei, device.account_id,
                        MyDate.formatUTC(from), MyDate.formatUTC(to), varName)),
                makeHeaders(mAccessToken), null);

        if (!map.containsKey("data"))
            throw new NoDataError("Result has no data error");
        long timer = System.currentTimeMillis();
        List<SensorValues> pt = MapsJsonParser.parseSensorValues((List<Object>) map.get("data"));
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::parseSensorValues" + " time = " + (System.currentTimeMillis() - timer));

        timer = System.currentTimeMillis();
        return pt;
    }

    /**
     * Builds a UserInfo from the settings answer: the user's email becomes the login, and the
     * devices array is parsed into MyDevice entries; missing keys leave the builder's defaults.
     */
    public UserInfo getSettings(UserSettings us) throws AuthError, BadCodeError, NoDataError, IOException, MapsError {
        checkToken(us);

        Map<String, Object> map = (Map<String, Object>) sendRequest("GET",
                makeRequest("settings"), makeHeaders(mAccessToken), null);

        UserInfo.Builder b = new UserInfo.Builder();
        if (map.containsKey("user")) {
            Map<String, Object> t = (Map<String, Object>) map.get("user");
            if (t.containsKey("email"))
                b.setLogin(t.get("email").toString());
        }
        if (map.containsKey("devices")) {
            List<Object> devs = (List<Object>) map.get("devices");
            List<MyDevice> list = MapsJsonParser.parseDeviceList(devs);
            b.setDevs(list);
        }

        return b.build();
    }

    // Sends an HTTPS request and returns the parsed JSON response.
    private Object sendRequest(String type, String path, Map<String, String>
            headers, String params) throws IOException, NoDataError, AuthError, BadCodeError, MapsError {
        Object res = null;
        InputStreamReader is = null;
        Gson gson = new Gson();
        HttpsURLConnection conn = null;
        long timer = System.currentTimeMillis();
        try {
            URL url = new URL(path);
            conn = (HttpsURLConnection) url.openConnection();
            // Timeouts and headers must be set before the body, since writing the body opens the
            // connection. Both connect and read wait up to 120000 ms, two minutes.
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Every caller passes makeHeaders output, so the JSON content type is set on each
            // request, and so is the bearer token once a call is signed in.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
            conn.setRequestMethod(type);
            // Only a POST with a non-empty body writes output; GET requests send no body.
            if ("POST".equals(type)) {
                if (params != null && params.length() > 0) {
                    conn.setDoOutput(true);
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(conn.getOutputStream());
                        // The body is encoded as UTF-8 to match the declared content type.
                        byte[] data = params.getBytes("utf-8");
                        os.write(data, 0, data.length);
                    } finally {
                        if (os != null) os.close();
                    }
                }
            }
            // Reading the status sends the request and waits for the answer, up to the read
            // timeout.
            int httpResult = conn.getResponseCode();
            if (httpResult == 200) {
                is = new InputStreamReader(new BufferedInputStream(conn.getInputStream()));
            } else if (httpResult == 406 || httpResult == 400) {
                // Every non-200 status clears mHasToken, so the next checkToken refreshes or signs
                // in again, even after errors unrelated to auth.
                mHasToken = false;
                throw new BadCodeError(httpResult);
            } else if (httpResult == 500) {
                mHasToken = false;
                throw new BadCodeError(httpResult);
            } else if (httpResult == 401) { // not authorized
                // A 401 becomes AuthError with a localized message instead of BadCodeError.
                mHasToken = false;
                throw new AuthError(getStr(R.string.error_auth_check_login));
            } else {
                mHasToken = false;
                throw new BadCodeError(httpResult);
            }
            timer = System.currentTimeMillis();
            // Parsing into Object yields nested maps, lists, strings, doubles and booleans, which
            // callers cast to the shape they expect.
            res = gson.fromJson(is, Object.class);
            // Gson returns null for an empty body, which is reported as NoDataError.
            if (res == null) {
                throw new NoDataError(getStr(R.string.error_parse_response));
            }
        } finally {
            // Runs on success and on every thrown error, closing the reader and dropping the
            // connection.
            if (is != null) is.close();
            if (conn != null) conn.disconnect();
        }
        return res;
    }

    /**
     * Resolves a string resource through the weakly held Context, or returns a fixed placeholder
     * once the Context has been collected.
     */
    private String getStr(int id) {
        Context ctx = mContext.get();
        if (ctx != null) {
            return ctx.getString(id);
        }
        return "???";
    }

    /**
     * A null token leaves out Authorization, as sign-in and refresh require; Connection: close
     * asks the server not to keep the connection, matching the disconnect in sendRequest.
     */
    private static Map<String, String> makeHeaders(String at) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; utf-8");
        headers.put("Accept", "application/json");
        headers.put("X-Client-Type", APP_NAME);
        headers.put("Connection", "close");
        if (at != null) headers.put("Authorization", String.format("Bearer %s", at));

        return headers;
    }

    /**
     * Prefixes the scheme and API_HOST to a path that may carry a query string, e.g. settings or
     * track?imei=…
     */
    private static String makeRequest(String path) {
        return String.format("https://%s/%s", API_HOST, path);
    }
}
