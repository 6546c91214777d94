/*
 * Shows the splash screen, records a device id and model on the shared KApplication, and tries a
 * background auto-login with the stored phone and password. After a 3 second delay it opens
 * MainActivity or GuideActivity, depending on the "start_first" preference. onCreate runs these
 * steps in order: saveApplicationParams must come before outToLogin, because the login request
 * reads the device id and name back from the application. Navigation does not wait for the login
 * response. LoginHandler only updates the login flag and preferences, whenever the response
 * arrives.
 */
package com.brivezo.meirongbang;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Message codes for mHandler: WAKE_UP decides between SWITCH2HOME and FIRST_START, and those
     * two start the next screen.
     */
    private static final int SWITCH2HOME = 1;
    private static final int FIRST_START = 2;
    private String TAG = "SplashActivity";
    private static final int WAKE_UP = 3;
    private KApplication app;
    private Context mContext;

    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity,
     * the UI thread, and can start activities directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWITCH2HOME:
                    Intent homeIntent = new Intent(mContext, MainActivity.class);
                    startActivity(homeIntent);
                    // finish removes the splash from the back stack, so Back on the next screen
                    // does not return here.
                    finish();
                    break;
                case FIRST_START:
                    Intent guideIntent = new Intent(mContext, GuideActivity.class);
                    startActivity(guideIntent);
                    finish();
                    break;
                case WAKE_UP:
                    // A missing "start_first" key reads as false, so on a first run the user goes
                    // to GuideActivity, and only a stored true goes straight to MainActivity.
                    if (getUserSp().getBoolean("start_first", false)) {
                        mHandler.sendEmptyMessage(SWITCH2HOME);
                    } else {
                        mHandler.sendEmptyMessage(FIRST_START);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.app = (KApplication) getApplication();
        setContentView(R.layout.activity_splash);
        saveApplicationParams();
        outToLogin();
        // Scheduled right after the login request is sent; the two run independently.
        goNext();
    }

    private void goNext() {
        // The WAKE_UP decision is posted 3000 ms later rather than made immediately, which keeps
        // the splash layout visible for that time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(WAKE_UP);
            }
        }, 3000);
    }

    /**
     * Left empty to swallow Back, so the splash cannot be closed during the delay.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends a login only when both the stored phone and password are non-empty; otherwise no
     * request is made and the app keeps its login state.
     */
    private void outToLogin() {
        String phone = getUserSp().getString("user_phone", "");
        String pass = getUserSp().getString("user_pass", "");
        if ((!TextUtils.isEmpty(phone)) && (!TextUtils.isEmpty(pass))) {
            Map<String, Object> map = new HashMap<>();
            map.put("phone", phone);
            map.put("password", pass);
            map.put("device_id", app.getDevice_id());
            map.put("device_name", app.getDevice_name());
            // push_token is filled with the device id as well.
            map.put("push_token", app.getDevice_id());
            HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/login.html", map, new LoginHandler());
        }
    }

    /**
     * Handles the auto-login response on the callback thread of the async HTTP client.
     */
    private class LoginHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
                try {
                    JSONObject resultObj = new JSONObject(new String(bytes));
                    // Status "0" is ignored, "1" marks the user logged in and stores the returned
                    // phone, name and icon, and any other status does nothing. If a key is
                    // missing, getString throws after setLogin(true) and any earlier saves, so
                    // later fields stay unsaved.
                    if ("0".equals(resultObj.getString("status"))) {
                        return;
                    } else if ("1".equals(resultObj.getString("status"))) {
                        L.i("自动登录成功");
                        app.setLogin(true);
                        SPUtils.saveString(mContext, "user_phone", resultObj.getString("phone"));
                        SPUtils.saveString(mContext, "user_name", resultObj.getString("name"));
                        SPUtils.saveString(mContext, "icon", resultObj.getString("icon"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // On failure only the response body, if any, is logged; login state is not changed.
            if (bytes != null) {
                Log.i("Request Date : ", new String(bytes));
            }
        }
    }

    /**
     * The device id comes from TelephonyManager, and the Wi-Fi MAC address is used when that is
     * null or empty. It is stored on the application and in preferences under "device_id". The
     * device name is Build.MODEL.
     */
    private void saveApplicationParams() {
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        Log.i(TAG, "dpi = " + dm.densityDpi);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id;
        if (TextUtils.isEmpty(tm.getDeviceId())) {
            device_id = getMacAddress();
        } else {
            device_id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        app.setDevice_id(device_id);
        SPUtils.saveString(mContext, "device_id", device_id);
        app.setDevice_name(Build.MODEL);
    }

    private String getMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        //可以获取mac，唯一性，有时在用，不一定在
        Log.i(TAG, "MAC ： " + info.getMacAddress());
        return info.getMacAddress();
    }

}
