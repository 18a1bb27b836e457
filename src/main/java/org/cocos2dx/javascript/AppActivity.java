/*
 * Starts the game activity, asks the device-identifier SDK for the OAID and keeps it in a static
 * field, then registers itself with WXEntryActivity. The static helpers read device identifiers
 * and pass a string to JavaScript by calling a named function with one quoted argument.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.calrirel.huangshang.wxapi.WXEntryActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Activity {

    private static String oaid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // oaid stays empty until this callback runs, and it stays empty for good if the device
        // reports no support.
        MdidSdkHelper.InitSdk(this, true, (isSupport, supplier) -> {
            if (isSupport)
                oaid = supplier.getOAID();
        });
        WXEntryActivity.setAppActivity(this);
    }

    public static String getIMEI(Context context) {
        try {
            // Returns an empty string when phone-state access is refused and a SecurityException
            // is thrown.
            return context.getSystemService(TelephonyManager.class).getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOaid() {
        return oaid;
    }

    /**
     * param goes in as it is, between single quotes, so RunJS("f", "x") evaluates f('x');.
     */
    public static void RunJS(String funcName, String param) {
        Cocos2dxJavascriptJavaBridge.evalString(funcName + "('" + param + "');");
    }
}
