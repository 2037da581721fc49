/*
 * Bridges JavaScript calls to native Android features: opening three WebView screens, reading and
 * removing the stored member access token, downloading a URL into a local file, opening the app's
 * settings page, and reporting location provider state, location permission and the last known
 * position. execute first stores each call's CallbackContext under its action name, then
 * dispatches on that name. The launched activities and onActivityResult later look the callback up
 * by the same literal string, so those names must stay identical in all three places. A result
 * goes back either at once, or later from an activity, a worker thread or a location task.
 */
package jp.co.quarenia.musenavi.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusenaviPlugin extends CordovaPlugin {

    private static final String TAG = "MusenaviPlugin";

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which
     * screen returned; only the user-edit and entry-survey codes are acted on there, and the
     * ticket screen reports through its own onDestroy.
     */
    private static final int RC_SHOW_USER_EDIT = 1;
    private static final int RC_SHOW_ENTRY_SURVEY = 2;
    private static final int RC_SHOW_TICKET = 3;
    private static final int RC_OPEN_APP_SETTINGS = 4;

    /**
     * Created in pluginInitialize, which Cordova runs before any execute call, and used only by
     * getLastLocation.
     */
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(cordova.getActivity());
    }

    /**
     * Returns true for every action, so an action name that matches no branch gets no error and no
     * callback result; each handler answers its own callbackContext.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // "Activity.onActivityResult"からCallbackContextを呼び出し可能にするため、こちらの処理でCallbackContextの値を保存します。
        // 確実に保存されていることを確認するため、以下の処理実行前に保存します。
        CallbackContextLocator.setCallbackContext(action, callbackContext);

        if (action.equals("showUserEditWebView")) {
            showUserEditWebView(args, callbackContext);
        }
        else if (action.equals("showEntrySurveyWebView")) {
            showEntrySurveyWebView(args, callbackContext);
        }
        else if (action.equals("showTicketWebView")) {
            showTicketWebView(args, callbackContext);
        }
        else if (action.equals("getNativeUserAccessToken")) {
            getNativeUserAccessToken(callbackContext);
        }
        else if (action.equals("removeNativeUserAccessToken")) {
            removeNativeUserAccessToken(callbackContext);
        }
        else if (action.equals("download")) {
            download(args, callbackContext);
        }
        else if (action.equals("openAppSettings")) {
            openAppSettings(args, callbackContext);
        }
        else if (action.equals("isLocationServicesEnabled")) {
            isLocationServicesEnabled(args, callbackContext);
        }
        else if (action.equals("isLocationServicesNotAuthorized")) {
            isLocationServicesNotAuthorized(args, callbackContext);
        }
        else if (action.equals("getLastLocation")) {
            getLastLocation(args, callbackContext);
        }
        return true;
    }

    // UserEditWebView
    private void showUserEditWebView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The first argument must be a JSON object; if it is missing, or lacks "title" or
        // "userAccessToken", a JSONException leaves execute before any activity is started.
        JSONObject obj = args.getJSONObject(0);
        Intent intent = new Intent(cordova.getActivity(), UserEditWebViewActivity.class);
        setCommonExtras(intent, obj);
        intent.putExtra(UserEditWebViewActivity.EXTRA_USER_ACCESS_TOKEN, obj.getString("userAccessToken"));
        // No result is sent here; the callback stored under "showUserEditWebView" is completed in
        // onActivityResult when the screen returns RESULT_OK.
        cordova.startActivityForResult(this, intent, RC_SHOW_USER_EDIT);
    }

    // EntrySurveyWebView
    private void showEntrySurveyWebView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject obj = args.getJSONObject(0);
        Intent intent = new Intent(cordova.getActivity(), EntrySurveyWebViewActivity.class);
        setCommonExtras(intent, obj);
        // Unlike the user-edit screen, this one also needs a "url", and both keys are required.
        intent.putExtra(EntrySurveyWebViewActivity.EXTRA_URL, obj.getString("url"));
        intent.putExtra(EntrySurveyWebViewActivity.EXTRA_USER_ACCESS_TOKEN, obj.getString("userAccessToken"));
        cordova.startActivityForResult(this, intent, RC_SHOW_ENTRY_SURVEY);
    }

    // TicketWebView
    private void showTicketWebView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject obj = args.getJSONObject(0);
        Intent intent = new Intent(cordova.getActivity(), TicketWebViewActivity.class);
        setCommonExtras(intent, obj);
        intent.putExtra(TicketWebViewActivity.EXTRA_URL, obj.getString("url"));
        intent.putExtra(TicketWebViewActivity.EXTRA_USER_ACCESS_TOKEN, obj.getString("userAccessToken"));
        // The JavaScript side is answered by TicketWebViewActivity itself, through purchase events
        // and a final "closed" message, not by onActivityResult.
        cordova.startActivityForResult(this, intent, RC_SHOW_TICKET);
    }

    /**
     * Fills the extras shared by every WebView screen: "title" is required and "backEnabled"
     * defaults to true. Each styling or note key is copied only when present and not JSON null,
     * because isNull is also true for a missing key, so an absent key adds no extra at all.
     */
    private void setCommonExtras(Intent intent, JSONObject obj) throws JSONException {
        intent.putExtra(AbstractWebViewActivity.EXTRA_TITLE, obj.getString("title"));
        intent.putExtra(AbstractWebViewActivity.EXTRA_BACK_ENABLED, obj.optBoolean("backEnabled", true));
        if (!obj.isNull("toolbarTextColor")) intent.putExtra(AbstractWebViewActivity.EXTRA_TOOLBAR_TEXT_COLOR, obj.optString("toolbarTextColor"));
        if (!obj.isNull("toolbarTintColor")) intent.putExtra(AbstractWebViewActivity.EXTRA_TOOLBAR_TINT_COLOR, obj.optString("toolbarTintColor"));
        if (!obj.isNull("tintColor")) intent.putExtra(AbstractWebViewActivity.EXTRA_TINT_COLOR, obj.optString("tintColor"));
        if (!obj.isNull("noteTextColor")) intent.putExtra(AbstractWebViewActivity.EXTRA_NOTE_TEXT_COLOR, obj.optString("noteTextColor"));
        if (!obj.isNull("noteTextStyle")) intent.putExtra(AbstractWebViewActivity.EXTRA_NOTE_TEXT_STYLE, obj.optString("noteTextStyle"));
        // The number is narrowed to float, so 14 becomes 14.0f; a value that is not numeric yields
        // NaN from optDouble.
        if (!obj.isNull("noteTextSize")) intent.putExtra(AbstractWebViewActivity.EXTRA_NOTE_TEXT_SIZE, (float) obj.optDouble("noteTextSize"));
        if (!obj.isNull("note")) intent.putExtra(AbstractWebViewActivity.EXTRA_NOTE, obj.optString("note"));
        if (!obj.isNull("buttonText")) intent.putExtra(AbstractWebViewActivity.EXTRA_BUTTON_TEXT, obj.optString("buttonText"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a RESULT_OK return completes the stored callback; a cancel or any other result code
        // sends nothing, and the ticket and settings request codes fall to default.
        switch (requestCode) {
            case RC_SHOW_USER_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    CallbackContextLocator.getCallbackContext("showUserEditWebView").success();
                }
                break;
            case RC_SHOW_ENTRY_SURVEY:
                if (resultCode == Activity.RESULT_OK) {
                    CallbackContextLocator.getCallbackContext("showEntrySurveyWebView").success();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 会員アクセストークンを取得
     */
    private void getNativeUserAccessToken(CallbackContext callbackContext) {
        // Reads the "accessToken" key from the app's default SharedPreferences; when the key is
        // absent, the null default is passed to success.
        String userAccessToken = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity()).getString("accessToken", null);
        callbackContext.success(userAccessToken);
    }

    /**
     * 会員アクセストークンを削除する
     */
    private void removeNativeUserAccessToken(CallbackContext callbackContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        // apply writes to storage in the background, but the in-memory preferences change at once,
        // so a getNativeUserAccessToken call made right after already sees no token.
        pref.edit().remove("accessToken").apply();
        callbackContext.success();
    }

    /**
     * ファイルのダウンロード及び保存
     */
    private void download(JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Both keys are read before the worker starts, so a missing "url" or "saveUrl" throws
        // JSONException synchronously from execute.
        JSONObject obj = args.getJSONObject(0);
        final String url = obj.getString("url");
        final String saveUrl = obj.getString("saveUrl");

        // The transfer runs on Cordova's thread pool, keeping network and file I/O off the UI
        // thread, and the callback is answered from that worker.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                final int BUFF_SIZE = 1024*4;
                final byte buff[] = new byte[BUFF_SIZE];

                HttpURLConnection httpConn = null;
                InputStream in = null;
                OutputStream out = null;
                BufferedOutputStream writer = null;

                try {
                    int total = 0;

                    // ファイルをダウンロードする
                    URL uri = new URL(url);
                    httpConn = (HttpURLConnection)uri.openConnection();
                    httpConn.connect();                     // 接続
                    in = httpConn.getInputStream();         // InputStream
                    out = new FileOutputStream(new URL(saveUrl).getFile());             // OutputStream
                    writer = new BufferedOutputStream(out);

                    // read returns -1 only at end of stream; zero-length reads are skipped, and
                    // total counts every byte written.
                    while (true) {
                        int len = in.read(buff); // 読み込み
                        if (len == -1) { break; }
                        if (len > 0) {
                            total += len;
                            writer.write(buff,0,len);
                        }
                    }
                    // The buffered bytes are pushed to the file stream before the {"total": bytes}
                    // result is reported.
                    writer.flush();

                    JSONObject calbackmessage = new JSONObject();
                    calbackmessage.put("total", total);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, calbackmessage);
                    callbackContext.sendPluginResult(pluginResult);
                }
                catch(JSONException e) {
                    // Any connection, read or write failure ends in the same "error!!" message;
                    // the exception detail goes only to the log.
                    callbackContext.error("error!!");
                    Log.w(TAG, "download:exception", e);
                }
                catch(IOException e) {
                    callbackContext.error("error!!");
                    Log.w(TAG, "download:exception", e);
                }
                finally {
                    // Each stream is closed in its own try, so a failing close does not stop the
                    // remaining closes or the disconnect.
                    if (writer != null) {
                        try { writer.close(); }
                        catch (IOException ex) {}
                    }
                    if (out != null) {
                        try { out.close(); }
                        catch (IOException ex) {}
                    }
                    if(in != null) {
                        try { in.close(); }
                        catch (IOException ex) {}
                    }
                    if(httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        });

        // Answers the call at once with NO_RESULT and keepCallback set, which keeps the JavaScript
        // callback open for the OK or error result the worker sends later.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true); // Keep callback
        callbackContext.sendPluginResult(pluginResult);

    }


    private void openAppSettings(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The "package:" URI makes the settings intent open this app's own details page.
        String packageName = "package:"+ cordova.getActivity().getPackageName();
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse(packageName));
        cordova.startActivityForResult(this, intent, RC_OPEN_APP_SETTINGS);
        // Success is reported as soon as the settings screen is launched, not when the user leaves
        // it; RC_OPEN_APP_SETTINGS has no branch in onActivityResult.
        callbackContext.success();
    }

    private void isLocationServicesEnabled(JSONArray args, CallbackContext callbackContext) throws JSONException {
        LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on, so a device with only network
        // location enabled still reports enabled.
        boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, enable);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void isLocationServicesNotAuthorized(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the coarse location permission is checked; the result is true when it is not
        // granted, the reverse of an "is authorized" check.
        boolean notAuthorized = ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, notAuthorized);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void getLastLocation(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The listener is tied to the activity, so it is removed when that activity stops.
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(cordova.getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        // getLastLocation can succeed with a null result when no fix is cached.
                        // That case is also reported as an error, with a possibly null exception
                        // in the log.
                        if (task.isSuccessful() && task.getResult() != null) {
                            Location lastLocation = task.getResult();
                            callbackContext.success(convertMessage(lastLocation));
                        } else {
                            Log.w(TAG, "getLastLocation:exception", task.getException());
                            callbackContext.error("error!!");
                        }
                    }
                });
    }

    /**
     * Builds {"coords":{"latitude":35.0,"longitude":139.0}} from a fix at those values; no other
     * Location fields are copied.
     */
    private JSONObject convertMessage(Location location){
        JSONObject message = new JSONObject();
        try {

            JSONObject coords = new JSONObject();
            coords.put("latitude",location.getLatitude());
            coords.put("longitude",location.getLongitude());

            message.put("coords",coords);
            return message;
        }
        catch (JSONException e){
            // put throws JSONException only for NaN or infinite coordinates; it is rethrown
            // unchecked here and does not reach the callback.
            throw new RuntimeException(e);
        }
    }
}
