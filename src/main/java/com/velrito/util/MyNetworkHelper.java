/*
 * Sends authorized POST requests to a server address and turns the JSON reply into either the
 * value of its result field or a typed exception. sendRequest is the entry point: it calls
 * _sendRequest and maps URL, host and connection failures to ServerNotFoundError, telling the
 * optional informer what went wrong. _sendRequest limits concurrent requests through a shared
 * semaphore and picks an HTTPS or plain HTTP connection from the address prefix. It reports
 * progress to the informer, then checks the status code and the reply's result, code and
 * description fields.
 */
package com.velrito.util;

import android.util.Log;

import com.velrito.R;
import com.velrito.errors.AccessdeniedError;
import com.velrito.errors.AuthError;
import com.velrito.errors.BadCodeError;
import com.velrito.errors.DeviceNotFound;
import com.velrito.errors.NoDataError;
import com.velrito.errors.NoMoreDataError;
import com.velrito.errors.RequestNotSentError;
import com.velrito.errors.ServerAnswerError;
import com.velrito.errors.ServerNotFoundError;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MyNetworkHelper {
    private static final boolean DEBUG_PRINT = true;
    private static final boolean DEBUG_PRINT_ANS = DEBUG_PRINT&&false;
    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), used for both the connect and the read
     * timeout.
     */
    private static final int TIMEOUT = 1000*60*2;
    /**
     * Shared by every caller in the process: at most five requests run at once, and a sixth caller
     * blocks in acquire until one finishes.
     */
    private static Semaphore sem = new Semaphore(5);

    /**
     * Single-bit flags with values 1 through 32, so several can be combined in one int with OR and
     * tested with AND.
     */
    public static final int STATE_CLIENT_ADMIN = 1<<0;
    public static final int STATE_SUPER_ADMIN = 1<<1;
    public static final int STATE_DISPATCHER = 1<<2;
    public static final int STATE_NAVIGATOR = 1<<3;
    public static final int STATE_CALCULATOR = 1<<4;
    public static final int STATE_MANAGER = 1<<5;

    /**
     * 1 << 15 is 0x8000; the error codes below sit just above it, and _sendRequest compares the
     * server's code field with some of them.
     */
    public static final int ERROR_SUCCESS = 1<<15;
    public static final int ERROR_IO_ERROR =  0x8001;
    public static final int ERROR_ACCESS_DENIED = 0x8002;
    public static final int ERROR_INVALID_REQUEST = 0x8003;
    public static final int ERROR_DEVICE_NOT_FOUND = 0x8004;
    public static final int ERROR_SQL = 0x8005;
    public static final int ERROR_PARSE = 0x8006;
    public static final int ERROR_LICENSE_NOT_FOUND = 0x8007;
    public static final int ERROR_REQUEST_NOT_SENT = 0x8008;
    public static final int ERROR_NO_MORE_DATA = 0x800b;
    public static final int ERROR_REQUEST_TYPE = 0x800a;
    public static final int ERROR_REQUEST_NOT_FOUND = 0x8009;
    public static final int ERROR_UNKNOWN = 0x8FFF;

    /**
     * Resolves a string resource through the informer; without an informer, exception messages
     * built from it are empty.
     */
    private static String getStr(MyNetworkInformer in, int id) {
        if(in!=null) {
            return in.getResString(id);
        }
        return "";
    }

    /**
     * Returns the value of the reply's result field, which Gson yields as a map, list, string,
     * number or boolean, depending on the JSON. A 200 reply whose result is the string error
     * becomes a typed exception chosen by its code field. A 401 status throws AuthError, 404
     * throws ServerNotFoundError, and any other status other than 200 throws BadCodeError.
     */
    private static Object _sendRequest(String address, String auth, MyNetworkInformer in) throws Exception {
        //try request
        Gson gson = new Gson();
        // Acquired before the try, so the finally releases only a permit that is actually held; an
        // interrupt while waiting leaves the count untouched.
        sem.acquire();
        try {
            if(DEBUG_PRINT) Log.v("DROIDFLEETRIWLOGTAG", "MyNetworkHelper::Req="+address);
            if(in!=null) in.informer(R.string.send_req_status_1);
            // The scheme is chosen by a case-insensitive prefix check; any address not starting
            // with https takes the plain HTTP branch.
            if(address.toLowerCase().startsWith("https"))
            {
                int responseCode;
                Object obj;
                //https
                HttpsURLConnection urlConnection = null;
                InputStreamReader inputStream = null;
                try {
                    URL urls = new URL(address);
                    urlConnection = (HttpsURLConnection)urls.openConnection();
                    urlConnection.setDoOutput(true);
                    // The verifier passes every check to the platform's default hostname verifier.
                    urlConnection.setHostnameVerifier(
                            new HostnameVerifier() {
                                public boolean verify(String hostname, SSLSession session) {
                                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                                }
                            });
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(TIMEOUT);
                    urlConnection.setReadTimeout(TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Authorization", auth);
                    // getResponseCode sends the request with an empty POST body, since nothing is
                    // written, and waits up to TIMEOUT for the reply.
                    responseCode = urlConnection.getResponseCode();
                    if(DEBUG_PRINT) Log.v("DROIDFLEETRIWLOGTAG", "MyNetworkHelper::code="+responseCode);
                    if(responseCode==200) {
                        if(in!=null) in.informer(R.string.send_req_status_2);
                        InputStream in2 = urlConnection.getInputStream();
                        InputStream inputStream1 = new BufferedInputStream(in2);
                        inputStream = new InputStreamReader(inputStream1);
                        // Only a 200 body is read; Gson parses it without a fixed type, so a JSON
                        // object arrives as a Map and an empty body as null.
                        obj = gson.fromJson(inputStream, Object.class);
                    } else obj = null;
                } finally {
                    // The reader is closed before the connection is dropped, and both steps run
                    // even when parsing throws.
                    if (inputStream != null) inputStream.close();
                    if(urlConnection != null) urlConnection.disconnect();
                }
                // The status checks run after cleanup, so the connection is already closed when
                // any of these exceptions leaves.
                if(responseCode==401) {
                    throw new AuthError(getStr(in, R.string.error_auth_check_login));
                } else if(responseCode==404) {
                    throw new ServerNotFoundError(getStr(in, R.string.server_not_found));
                } else if(responseCode==200) {
                    // A null here means the 200 body parsed to nothing, such as an empty reply.
                    if(obj==null) throw new NoDataError(getStr(in, R.string.error_parse_response));

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    obj = map.get("result");
                    // A missing or JSON-null result is reported as an invalid response instead of
                    // being returned.
                    if(obj==null) throw new NoDataError(getStr(in, R.string.error_invalid_response));
                    if(obj instanceof String && obj.equals("error")) {
                        String descrip = "";
                        int code = 0;

                        try {
                            // A missing description leaves descrip empty, and the failure is only
                            // logged.
                            descrip = map.get("description").toString();
                        } catch(Exception e) {
                            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
                        }

                        try {
                            // Gson parses JSON numbers as Double, hence the Number cast; a missing
                            // or non-numeric code leaves 0, which falls to the default case.
                            code = ((Number)map.get("code")).intValue();
                        } catch(Exception e) {
                            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
                        }

                        // Example: {"result":"error","code":32770} parses the code as 32770.0,
                        // whose intValue 32770 equals 0x8002, so AccessdeniedError is thrown; 0 or
                        // any unlisted code becomes a ServerAnswerError carrying that code.
                        switch(code) {
                            case ERROR_ACCESS_DENIED:
                                throw new AccessdeniedError(descrip);
                            case ERROR_DEVICE_NOT_FOUND:
                                throw new DeviceNotFound(descrip);
                            case ERROR_REQUEST_NOT_SENT:
                                throw new RequestNotSentError(descrip);
                            case ERROR_NO_MORE_DATA:
                                throw new NoMoreDataError(descrip);
                            default:
                                throw new ServerAnswerError(code, descrip);
                        }
                    }
                    // Any result other than the string error is returned unchanged to the caller.
                    return obj;
                } else throw new BadCodeError(responseCode);
            } else {
                //http
                int responseCode;
                Object obj;
                HttpURLConnection urlConnection = null;
                InputStreamReader inputStream = null;
                try {
                    URL urlAddr = new URL(address);
                    urlConnection = (HttpURLConnection) urlAddr.openConnection();
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(TIMEOUT);
                    urlConnection.setReadTimeout(TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Authorization", auth);
                    // Unlike the HTTPS branch, this one asks the server to close the connection
                    // after the reply and sets no hostname verifier.
                    urlConnection.setRequestProperty("Connection", "close");
                    responseCode = urlConnection.getResponseCode();
                    if(DEBUG_PRINT) Log.v("DROIDFLEETRIWLOGTAG", "MyNetworkHelper::code="+responseCode);
                    if(responseCode==200) {
                        if(in!=null) in.informer(R.string.send_req_status_2);
                        InputStream in1 = urlConnection.getInputStream();
                        InputStream inputStream1 = new BufferedInputStream(in1);
                        inputStream = new InputStreamReader(inputStream1);
                        obj = gson.fromJson(inputStream, Object.class);
                    } else obj = null;
                } finally {
                    if (inputStream != null) inputStream.close();
                    if(urlConnection != null) urlConnection.disconnect();
                }
                // Same status and result handling as the HTTPS branch above.
                if(responseCode==401) {
                    throw new AuthError(getStr(in, R.string.error_auth_check_login));
                } else if(responseCode==404) {
                    throw new ServerNotFoundError(getStr(in, R.string.server_not_found));
                } else if(responseCode==200) {
                    if(obj==null) throw new NoDataError(getStr(in, R.string.error_parse_response));

                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    obj = map.get("result");
                    if(obj==null) throw new NoDataError(getStr(in, R.string.error_invalid_response));
                    if(obj instanceof String && obj.equals("error")) {
                        String descrip = "";
                        int code = 0;

                        try {
                            descrip = map.get("description").toString();
                        } catch(Exception e) {
                            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
                        }

                        try {
                            code = ((Number)map.get("code")).intValue();
                        } catch(Exception e) {
                            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
                        }

                        switch(code) {
                            case ERROR_ACCESS_DENIED:
                                throw new AccessdeniedError(descrip);
                            case ERROR_DEVICE_NOT_FOUND:
                                throw new DeviceNotFound(descrip);
                            case ERROR_REQUEST_NOT_SENT:
                                throw new RequestNotSentError(descrip);
                            case ERROR_NO_MORE_DATA:
                                throw new NoMoreDataError(descrip);
                            default:
                                throw new ServerAnswerError(code, descrip);
                        }
                    }
                    return obj;
                } else throw new BadCodeError(responseCode);
            }
        } finally {
            // Released on every exit path, including each exception thrown above.
            sem.release();
        }
    }

    /**
     * Callers get the same results as from _sendRequest, except that some network failures are
     * translated here. The NoMoreDataError clause comes first, so that exception always leaves
     * unchanged, with no log or informer message. Other exceptions that match none of these
     * clauses pass through untouched.
     */
    public static Object sendRequest(String address, String auth, MyNetworkInformer in) throws Exception {
        try {
            return _sendRequest(address, auth, in);
        } catch(NoMoreDataError e) {
            throw e;
        } catch(MalformedURLException e) {
            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
            if(in!=null) in.informer(R.string.error_invalid_address);
            throw new ServerNotFoundError(getStr(in, R.string.server_not_found));
        } catch(UnknownHostException e) {
            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
            if(in!=null) in.informer(R.string.error_server_not_found);
            throw new ServerNotFoundError(getStr(in, R.string.server_not_found));
        } catch(ConnectException e) {
            if(in!=null) in.informer(R.string.error_connect);
            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
            throw new ServerNotFoundError(getStr(in, R.string.server_not_found));
        } catch(IOException e) {
            // Any other IOException is reported as a connect error and rethrown as it is.
            if(in!=null) in.informer(R.string.error_connect);
            Log.e("DROIDFLEETRIWLOGTAG", "MyNetworkHelper error", e);
            throw e;
        }
    }
}
