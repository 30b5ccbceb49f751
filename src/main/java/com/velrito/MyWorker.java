/*
 * A WorkManager job that fetches a UserInfo using login input data and stores it in the private
 * SharedPreferences file named USER_INFO_RESULT. The input holds a login, a password, a refresh
 * token and a boolean that picks the path. When the boolean is set, MapsAPI.getSettings is used
 * and its renewed refresh token is kept. Otherwise RIW.getUserInfo is called against each reserve
 * server in turn. On success the Gson JSON of the UserInfo and the refresh token are written to
 * preferences and the work succeeds. Otherwise the work fails and returns the localized error text
 * under EXCEPTION.
 */
package com.velrito;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velrito.errors.AccessdeniedError;
import com.velrito.errors.AuthError;
import com.velrito.errors.BadCodeError;
import com.velrito.errors.LoginError;
import com.velrito.errors.NoDataError;
import com.velrito.errors.ServerAnswerError;
import com.velrito.errors.ServerNotFoundError;
import com.velrito.struct.MyConnectionInfo;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserInfo;
import com.velrito.struct.UserSettings;
import com.velrito.util.MyNetworkInformer;
import com.velrito.util.RIW;
import com.velrito.util.maps.MapsAPI;
import com.google.gson.Gson;

import java.io.IOException;

public class MyWorker extends Worker implements MyNetworkInformer {
    public static final String EXCEPTION="EXCEPTION";
    public static final String KEY_LOGIN = "KEY_LOGIN";
    public static final String KEY_PSW = "KEY_PSW";
    public static final String KEY_LOCARUS_ID = "KEY_LOCARUS_ID";
    public static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
    public static final String KEY_USER_INFO_RESULT = "USER_INFO_RESULT";
    public static final String RESULT_JSON = "RESULT_JSON";
    private String login;
    private String psw;
    private Boolean locarus_id;
    String mRefreshToken;
    /**
     * Field initializers run after the super constructor, so getApplicationContext is already
     * usable here.
     */
    SharedPreferences sharedPreferences = getApplicationContext().
            getSharedPreferences(KEY_USER_INFO_RESULT, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    String exception;
    UserInfo uinfo;

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
    @NonNull
    @Override
    public Result doWork() {

        login = getInputData().getString(KEY_LOGIN);
        psw = getInputData().getString(KEY_PSW);
        // A missing flag defaults to false, which selects the RIW path.
        locarus_id = getInputData().getBoolean(KEY_LOCARUS_ID,false);
        mRefreshToken = getInputData().getString(KEY_REFRESH_TOKEN);

        try {
            work();
            String jsonText;
            // A null uinfo means the chosen path caught an error and left its text in exception.
            if (uinfo != null){
                jsonText = serializeToJson(uinfo);
                Log.d("MyNew","WorkManager failed"+ jsonText);
                editor.putString(RESULT_JSON, jsonText);
                editor.putString(KEY_REFRESH_TOKEN, mRefreshToken);
                // apply stores both values in memory at once and writes them to disk in the
                // background.
                editor.apply();
                Log.d("MyNew","WorkManager success!!!");

            }
            else {
                jsonText = exception;
                Data.Builder output = new Data.Builder();

                output.putString(EXCEPTION,jsonText);
                return Result.failure(output.build());
            }
        }
        catch (Exception e){
            // Exceptions thrown here, such as during serialization, give a failure with no output
            // data.
            return Result.failure();
        }
        return Result.success();
    }

    private void work() {
        if (locarus_id){
            workLocarusID();
        }else {
            workRIW();
        }

    }

    private void workLocarusID(){

        UserSettings usSet = new UserSettings();
        usSet.setLogin(login);
        usSet.setPassword(psw);
        usSet.setRefreshToken(mRefreshToken);
        MapsAPI api = new MapsAPI(getApplicationContext());

        try {
            uinfo = api.getSettings(usSet);
            // The token after the call replaces the input token, and doWork saves it.
            mRefreshToken = api.getmRefreshToken();

        } catch (BadCodeError badCodeError) {
            badCodeError.printStackTrace();
            exception = getApplicationContext().getString(R.string.error_code)+badCodeError.code;
        } catch (AuthError error) {
            error.printStackTrace();
            exception = getApplicationContext().getString(R.string.auth_error);
        } catch (NoDataError noDataError) {
            noDataError.printStackTrace();
            exception = noDataError.toString();
        } catch (Exception e) {
            // Any other exception becomes its toString text.
            exception = e.toString();
            e.printStackTrace();
        }
    }
    private void workRIW(){
        try{
            boolean find = false;
            // Servers are tried in the order of reserveServers; the first one that returns the
            // matching login ends the search.
            for (String str_ip : MyGlobal.reserveServers) {
                MyConnectionInfo mc = new MyConnectionInfo(str_ip, login, psw);
                try {
                    // Cleared for each server so a result from an earlier server is not reused.
                    uinfo = null;
                    // up to three attempts until the login matches and devices are present
                    for (int j = 0; j < 3; j++) {
                        uinfo = RIW.getUserInfo(mc, this);
                        // A call is accepted when its login matches, ignoring case, and it lists
                        // at least one device. Otherwise the worker sleeps 10 s, including after
                        // the third call, so a server can cost three calls and 30 s of sleeping.
                        if (uinfo.login.equalsIgnoreCase(mc.login) && (uinfo.devs.size() > 0)) {
                            break;
                        }
                        Thread.sleep(10000);
                    }
                    // After the retries, a matching login with no devices still counts as success.
                    // A mismatch clears uinfo and throws LoginError.
                    if (!uinfo.login.equalsIgnoreCase(mc.login)) {
                        uinfo = null;
                        throw new LoginError("Login error. Try again...");
                    }
                    find = true;
                    break;
                }
                catch (ServerNotFoundError | IOException e) {
                    Log.d("MyNewLog","WorkRIW fail"+ e);

                }
            }
            if (!find) {
                // Reached only when every server failed with a network error; it is caught just
                // below and reported as the server-not-found text.
                throw new ServerNotFoundError(getApplicationContext().getString(R.string.all_server_not_found));
            }
         } catch (ServerNotFoundError serverNotFoundError) {
            serverNotFoundError.printStackTrace();
            exception = getApplicationContext().getString(R.string.server_not_found);
        } catch (BadCodeError badCodeError) {
            badCodeError.printStackTrace();
            exception = getApplicationContext().getString(R.string.error_code)+badCodeError.code;
        } catch (AccessdeniedError error) {
            error.printStackTrace();
            exception = getApplicationContext().getString(R.string.auth_error);
        } catch (AuthError authError) {
            authError.printStackTrace();
            exception = getApplicationContext().getString(R.string.auth_error);
        } catch (NoDataError noDataError) {
            noDataError.printStackTrace();
            exception = noDataError.toString();
        } catch (ServerAnswerError serverAnswerError) {
            serverAnswerError.printStackTrace();
            exception = serverAnswerError.toString();
        } catch (Exception e) {
            exception = e.toString();
            e.printStackTrace();
        }
    }

    /**
     * Progress messages and codes from RIW are ignored by this worker.
     */
    @Override
    public void informer(String message) {

    }

    @Override
    public void informer(int code) {

    }

    public String serializeToJson(UserInfo uinfo){
        Gson gson = new Gson();
        return gson.toJson(uinfo);
    }

    @Override
    public String getResString(int resID) {
        // RIW gets null for any resource string it asks for.
        return null;
    }
}
