/*
 * Wraps the carrier's CtAuth. init passes the app credentials through, and requestPreCode runs a
 * pre-login and turns its JSON answer into exactly one PreCodeListener call.
 */
package cn.jiguang.verifysdk.auth;

import android.content.Context;

import org.json.JSONObject;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;

/**
 * Gets a China Telecom access code (pre-code) through the carrier SDK's pre-login.
 */
public class CtAuthHelper {

    private static CtAuthHelper instance;

    /**
     * Lazy singleton; synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CtAuthHelper getInstance() {
        if (null == instance) {
            instance = new CtAuthHelper();
        }
        return instance;
    }

    public void init(Context context, String appKey, String appSecret) {
        CtAuth.getInstance().init(context, appKey, appSecret, null);
    }

    public void requestPreCode(final PreCodeListener listener) {
        CtAuth.getInstance().requestPreLogin(new CtSetting(10000, 10000, 20000), new ResultListener() {
            @Override
            public void onResult(String s) {
                JSONObject answer;
                // An answer that is not a JSON object goes to onError with -1, and the return
                // keeps onResult from also being called.
                try {
                    answer = new JSONObject(s);
                } catch (Throwable e) {
                    listener.onError(-1, "unreadable answer: " + e);
                    return;
                }
                JSONObject data = answer.optJSONObject("data");
                // A missing result becomes -1, a missing data object gives a null access code and
                // operator, and a missing reqId becomes an empty string.
                listener.onResult(answer.optInt("result", -1),
                        data == null ? null : data.optString("accessCode", null),
                        answer.optString("reqId"),
                        data == null ? null : data.optString("operatorType", null));
            }
        });
    }
}
