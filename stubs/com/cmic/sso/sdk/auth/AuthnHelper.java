/*
 * Stand-in for the China Mobile sign-in SDK, which can't be had here. It answers from its input
 * and the device: the SIM operator and line number from TelephonyManager, the network from
 * ConnectivityManager. The system property "cmic.apps" lists the known apps as
 * "appId:appKey,..."; unset, every non-empty pair is known. loginAuth stands for the carrier's
 * login page and answers later on the main looper, as if its login was tapped.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuthnHelper {

    private static final List<String> CM_SIMS = Arrays.asList("46000", "46002", "46004", "46007", "46008");
    private static final List<String> CT_SIMS = Arrays.asList("46003", "46005", "46011");
    private static final List<String> CU_SIMS = Arrays.asList("46001", "46006", "46009");
    private static AuthnHelper instance;

    private final Context context;
    /** appId to the line number it was issued for. */
    private final Map<String, String> scrips = new HashMap<String, String>();

    private AuthnHelper(Context context) {
        this.context = context;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The stand-in keeps no log of its own. */
    public static void setDebugMode(boolean debug) {
    }

    /** The stand-in has no SMS login to switch. */
    public void SMSAuthOn(boolean on) {
    }

    /**
     * timeout is ignored and the listener is called before this method returns; in the China
     * Mobile SDK the answer comes after a network request that timeout bounds.
     */
    public void getPhoneInfo(String appId, String appKey, int timeout, TokenListener listener) {
        JSONObject result = new JSONObject();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!isKnownApp(appId, appKey)) {
            put(result, "resultCode", 103119);
        } else {
            boolean cmSim = CM_SIMS.contains(tm.getSimOperator());
            if (cmSim) {
                scrips.put(appId, tm.getLine1Number());
            }
            put(result, "resultCode", 103000);
            put(result, "desc", cmSim);
        }
        listener.onGetTokenComplete(0, result);
    }

    /**
     * Answers at once from the scrip map, whereas the China Mobile SDK fetches the token over the
     * network.
     */
    public void mobileAuth(String appId, String appKey, TokenListener listener) {
        listener.onGetTokenComplete(0, tokenAnswer(appId));
    }

    public void loginAuth(final String appId, String appKey, final TokenListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(0, tokenAnswer(appId));
            }
        });
    }

    public void delScrip() {
        scrips.clear();
    }

    public JSONObject getNetworkType(Context context) {
        String sim = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String operatorType = CM_SIMS.contains(sim) ? "1" : CU_SIMS.contains(sim) ? "2" : CT_SIMS.contains(sim) ? "3" : "0";
        String networkType = "0";
        if (network != null && network.isConnected()) {
            networkType = network.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
        }
        JSONObject result = new JSONObject();
        put(result, "operatortype", operatorType);
        put(result, "networktype", networkType);
        return result;
    }

    private JSONObject tokenAnswer(String appId) {
        JSONObject result = new JSONObject();
        if (scrips.containsKey(appId)) {
            put(result, "resultCode", 103000);
            put(result, "token", appId + "-" + Integer.toHexString(String.valueOf(scrips.get(appId)).hashCode())
                    + "-" + UUID.randomUUID().toString().replace("-", ""));
        } else {
            put(result, "resultCode", 103902);
            put(result, "desc", "scrip invalid, get phone info again");
        }
        return result;
    }

    private static boolean isKnownApp(String appId, String appKey) {
        String apps = System.getProperty("cmic.apps");
        if (apps == null) {
            return appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        }
        return Arrays.asList(apps.split(",")).contains(appId + ":" + appKey);
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
