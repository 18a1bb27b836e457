/*
 * Runs the WeChat login flow end to end under Robolectric. Setup installs a fake WeChat package,
 * sets the IMEI and Android ID, and launches AppActivity so that WXEntryActivity holds its
 * activity. The helpers build the intents WeChat would send through MMessageActV2 and open
 * WXEntryActivity with them. The game side is observed through the bridge's log tag. The tests
 * check that only a successful login answer reaches JavaScript and that every other message only
 * closes the screen.
 */
package com.calrirel.huangshang.wxapi;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.*;

import java.util.List;
import java.util.function.Consumer;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startFromLauncher() throws Exception {
        // The fake WeChat package gets the same signature string the SDK holds in WXApiImplComm,
        // read by reflection.
        var signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("imei-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // Confirms that the manifest's launcher entry is AppActivity, so setup starts the real
        // entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.calrirel.huangshang");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs onCreate, which fills oaid and hands the activity to WXEntryActivity before
        // any test sends a message.
        Robolectric.buildActivity(AppActivity.class, launch).setup();
    }

    /**
     * Sends the bundle as WeChat would and returns the intent this started in the app's package,
     * so it can open a screen or be redelivered.
     */
    private Intent wechatSends(Consumer<Bundle> message) {
        var args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        message.accept(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    private WXEntryActivity screen(Consumer<Bundle> message) {
        return Robolectric.buildActivity(WXEntryActivity.class, wechatSends(message)).create().get();
    }

    private static Consumer<Bundle> login(int errCode) {
        var resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "code-1";
        // toBundle writes the response into whatever bundle wechatSends passes in.
        return resp::toBundle;
    }

    private static List<ShadowLog.LogItem> game() {
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
    }

    @Test
    public void loginReachesWeChatAndItsCodeReachesTheGame() throws Exception {
        // The login request starts WeChat, and the next started activity carries the requested
        // scope.
        WXEntryActivity.sendLoginRequest();
        assertEquals("snsapi_userinfo", shadowOf(app).getNextStartedActivity().getStringExtra("_wxapi_sendauth_req_scope"));
        assertTrue(screen(login(ERR_OK)).isFinishing());
        assertEquals(1, game().size());
        String js = game().get(0).msg;
        // Cuts the 19-character prefix cb_LoginAppWithWx(' and the 3-character suffix '); to get
        // the JSON, and the next line checks the whole call against it.
        JSONObject result = new JSONObject(js.substring(19, js.length() - 3));
        assertEquals("cb_LoginAppWithWx('" + result + "');", js);
        // ERR_OK reaches the game as the string "000", not as a number.
        assertEquals("000", result.getString("errCode"));
        assertEquals("code-1", result.getString("code"));
        assertEquals("imei-1", result.getString("imei"));
        assertEquals("android-1", result.getString("androidId"));
        // A non-empty value shows that the OAID callback ran before login.
        assertFalse(result.getString("oaid").isEmpty());
    }

    @Test
    public void refusedLoginSendsNothingAndALaterAnswerReachesTheOpenScreen() {
        // A denied login and a cancelled login each close their own screen without sending any
        // script.
        for (int refused : new int[] {ERR_AUTH_DENIED, ERR_USER_CANCEL})
            assertTrue(screen(login(refused)).isFinishing());
        assertTrue(game().isEmpty());
        // The screen opened by a cancelled login still handles a later successful answer through
        // onNewIntent, and that answer is the only one logged.
        screen(login(ERR_USER_CANCEL)).onNewIntent(wechatSends(login(ERR_OK)));
        assertEquals(1, game().size());
    }

    @Test
    public void shareAnswerAndWeChatRequestOnlyCloseTheScreen() {
        // Neither a share response nor a message request from WeChat sends anything to the game.
        assertTrue(screen(new SendMessageToWX.Resp()::toBundle).isFinishing());
        var show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage();
        assertTrue(screen(show::toBundle).isFinishing());
        assertTrue(game().isEmpty());
    }
}
