/*
 * Stand-in for the China Telecom sign-in SDK, which can't be had here. It answers at once from its
 * input and the device: the SIM operator and line number from TelephonyManager. The system
 * property "ctauth.apps" lists the known apps as "appKey:appSecret,..."; unset, every non-empty
 * pair is known. An access code it issues logs in once.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CtAuth {

    private static final List<String> CT_SIMS = Arrays.asList("46003", "46005", "46011");
    private static CtAuth instance;

    private final Set<String> issuedCodes = new HashSet<String>();
    private Context context;
    private String appKey;
    private String appSecret;

    public static synchronized CtAuth getInstance() {
        if (instance == null) {
            instance = new CtAuth();
        }
        return instance;
    }

    /**
     * The logger is dropped here, so this stub never calls TraceLogger, whereas the China Telecom
     * SDK logs through the one passed to init.
     */
    public void init(Context context, String appKey, String appSecret, TraceLogger logger) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * setting is ignored and the listener is called before this method returns; the China Telecom
     * SDK answers only after its network request, within the timeouts in setting.
     */
    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject data = new JSONObject();
        int result = 0;
        String msg = "success";
        if (!isKnownApp()) {
            result = -20005;
            msg = "appKey unknown";
        } else if (!CT_SIMS.contains(tm.getSimOperator())) {
            result = -10001;
            msg = "not a China Telecom SIM";
        } else {
            String code = newCode();
            issuedCodes.add(code);
            String number = String.valueOf(tm.getLine1Number());
            put(data, "accessCode", code);
            put(data, "number", number.length() < 7 ? number
                    : number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            put(data, "operatorType", "CT");
        }
        listener.onResult(answer(result, msg, data));
    }

    public void requestLogin(String accessCode, CtSetting setting, ResultListener listener) {
        JSONObject data = new JSONObject();
        if (issuedCodes.remove(accessCode)) {
            put(data, "accessCode", newCode());
            listener.onResult(answer(0, "success", data));
        } else {
            listener.onResult(answer(30901, "accessCode invalid", data));
        }
    }

    private boolean isKnownApp() {
        String apps = System.getProperty("ctauth.apps");
        if (apps == null) {
            return appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        }
        return Arrays.asList(apps.split(",")).contains(appKey + ":" + appSecret);
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String answer(int result, String msg, JSONObject data) {
        JSONObject json = new JSONObject();
        put(json, "result", result);
        put(json, "msg", msg);
        put(json, "reqId", newCode());
        put(json, "data", data);
        return json.toString();
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
