/*
 * Relays WeChat sign-in results to the cocos2d-x JavaScript side. The static setAppActivity has to
 * run first: it stores the host activity and registers the app, which creates the shared static
 * IWXAPI. sendLoginRequest then uses that IWXAPI to ask WeChat for an auth code. WeChat afterwards
 * opens this activity, which passes its intent to the API and closes itself. The API calls back
 * into onReq or onResp, and a successful auth response becomes a JSON payload sent to a JS
 * callback.
 */
package com.calrirel.huangshang.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG="WXEntryActivity";
    private static IWXAPI api;
    private static AppActivity activity;

    public static void setAppActivity( AppActivity act) {
        activity=act;
        WXEntryActivity.regToWx();
    }

    public static void regToWx()
    {
        Log.i(TAG, "----- regToWx: iwxapi");
        // The API object is created only once and then reused, but registerApp still runs on every
        // call.
        if(api==null)
            api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID",true);
        api.registerApp("YOUR_WX_APP_ID");
    }

    public static void sendLoginRequest(){
        Log.i(TAG, "---- wxlogin");
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_5484";
        // If neither setAppActivity nor regToWx has run, api is still null here and this call
        // throws a NullPointerException.
        api.sendReq(req);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: 000");
        // If the process was started fresh by WeChat, the static api is gone, so it is recreated
        // here without calling registerApp.
        if (api ==null) {
            Log.i(TAG, "------ onCreate: 001");
            api = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
        }
        try{
            Log.i(TAG, "------ onCreate: 002");
            Intent intent=this.getIntent();
            // handleIntent reads WeChat's data from the intent and dispatches it to onReq or
            // onResp on this handler.
            api.handleIntent(intent, this);
        }catch(Exception e) {
            e.printStackTrace();
        }
        // The activity shows no screen, so it finishes whether or not dispatch worked.
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before it is dispatched again.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i(TAG, "------ onReq");
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                handleGetMessage();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                handleShowMessage((ShowMessageFromWX.Req)baseReq);
                break;
            default:
                break;
        }
        this.finish();
    }

    private void handleGetMessage() {
        // todo 如果需要从微信发送消息给第三方使用
    }

    private void handleShowMessage(ShowMessageFromWX.Req req) {
        //todo 处理微信发送过来的 消息
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(TAG, "------ onResp");

        // Only ERR_OK leads anywhere: cancel, unsupported and denied are just logged, other codes
        // are ignored, and JS gets no callback in any of those cases.
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_OK: // 用户同意
                handleAuthResponse(baseResp);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: //用户取消
                Log.i(TAG, "--- 用户取消");
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            case BaseResp.ErrCode.ERR_AUTH_DENIED: //用户拒绝授权
                Log.i(TAG, "---- 用户拒绝授权");
                break;
            default:
                break;
        }
        this.finish();
    }

    public void handleAuthResponse(BaseResp baseResp){
        // An OK response can come from either an auth request or a message share, and only
        // SendAuth carries a code.
        if(baseResp.getType()==ConstantsAPI.COMMAND_SENDAUTH){
            String code=((SendAuth.Resp)baseResp).code;
            sendLoginResult(code);
        }else if(baseResp.getType()==ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
            Log.i(TAG, "------ onRespForUserAgree 002");
        }
    }

    public void sendLoginResult(String code){
        String imei= AppActivity.getIMEI(this);
        String androidId=AppActivity.getAndroidID(this);
        String oaid=AppActivity.getOaid();
        Map<String,String> map=new HashMap<>();
        // The fixed "000" marks success for the JS side, since only successful auth responses
        // reach this method.
        map.put("errCode","000");
        map.put("code",code);
        map.put("imei",imei);
        map.put("androidId",androidId);
        map.put("oaid",oaid);
        JSONObject jsonObject=new JSONObject(map);
        AppActivity.RunJS("cb_LoginAppWithWx",jsonObject.toString());
    }
}
