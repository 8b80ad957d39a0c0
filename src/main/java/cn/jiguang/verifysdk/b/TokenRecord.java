/*
 * Collects the timing, outcome and per-carrier results of one token, pre-login or login attempt,
 * and turns them into a JSON report through the BaseRecord hooks. Callers fill code, message and
 * the three AuthResult slots, and bracket the attempt with markStart and markEnd. They may also
 * bracket a config fetch with startConfigTiming and stopConfigTiming. The action picks both the
 * report key and the server switch that enables reporting.
 */
package cn.jiguang.verifysdk.b;

import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.verifysdk.b.a.BaseRecord;

public class TokenRecord extends BaseRecord {

    /**
     * Decides the info key, the enabling switch and whether tid is serialized.
     */
    private VerifySession.Step action;
    private long startRealtime;
    public int code;
    public String tid = "";
    private int lasts;
    public String message;

    public AuthResult cmResult;
    public AuthResult cuResult;
    public AuthResult ctResult;

    /**
     * Set by startConfigTiming; config_lasts is measured against it, and only once, because
     * configLasts must still be zero.
     */
    private long configRealtime;
    private int configLasts;
    private long timeoutMs;
    /**
     * Static, so it is shared by every record: startConfigTiming on any record makes each later
     * computeConfigLasts fall back to timeoutMs until stopConfigTiming runs.
     */
    private static boolean usingServerTime = true;

    public TokenRecord(VerifySession.Step action, long eventTime, long timeoutMs) {
        super(eventTime);
        this.action = action;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Measures the config fetch once, e.g. started at 10000 and computed at 10350 gives 350; while
     * timing is started and not yet stopped, the timeout (e.g. 5000) overrides any measured value.
     */
    private void computeConfigLasts() {
        if (configRealtime > 0 && configLasts == 0) {
            configLasts = (int) Math.abs(SystemClock.elapsedRealtime() - configRealtime);
        }
        if (!usingServerTime) {
            configLasts = (int) timeoutMs;
        }
    }

    @Override
    public String getInfoKey() {
        String infoKey = "";

        switch (action) {
            case GetToken:
                infoKey = "verify_info";
                break;
            case PreLogin:
                infoKey = "prelogin_info";
                break;
            case LoginAuth:
                infoKey = "logintoken_info";
                break;
        }

        return infoKey;
    }

    @Override
    protected boolean isConfigEnabled() {
        // Reporting stays on when the config is not loaded or has no switches; otherwise only a
        // flag equal to 1 enables it.
        if (ConfigManager.getInstance().isConfigLoaded()) {
            ServerConfig config = ConfigManager.getInstance().getConfig();

            ServerConfig.Switches switches = config.switches;
            if (switches == null) {
                return true;
            }

            boolean result = true;
            switch (action) {
                case GetToken:
                    result = (switches.getTokenEnabled == 1);
                    break;
                case PreLogin:
                    result = (switches.preLoginEnabled == 1);
                    break;
                case LoginAuth:
                    result = (switches.loginAuthEnabled == 1);
                    break;
            }

            return result;
        } else {
            return true;
        }
    }

    @Override
    protected JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("lasts", lasts);
            // PreLogin reports carry no tid.
            if (action == VerifySession.Step.GetToken || action == VerifySession.Step.LoginAuth) {
                jsonObject.put("tid", tid);
            }
            if (configLasts > 0) {
                jsonObject.put("config_lasts", configLasts);
            }
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("message", message);
            }

            // Results go in CM, CU, CT order, skipping empty slots; a JSONException drops the
            // remaining keys and the partial object is still returned.
            JSONArray jsonArray = new JSONArray();
            if (cmResult != null) {
                jsonArray.put(cmResult.toJson());
            }
            if (cuResult != null) {
                jsonArray.put(cuResult.toJson());
            }
            if (ctResult != null) {
                jsonArray.put(ctResult.toJson());
            }

            jsonObject.put("token_response", jsonArray);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Only the first non-null slot in CM, CT, CU order decides: a failed CM result gives false
     * even if CT succeeded.
     */
    public boolean hasValidResult() {
        AuthResult authResult = null;
        if (cmResult != null) {
            authResult = cmResult;
        } else if (ctResult != null) {
            authResult = ctResult;
        } else if (cuResult != null) {
            authResult = cuResult;
        } else {
            return false;
        }

        return authResult.isSuccess();
    }

    /**
     * Joins the describe texts in CM, CU, CT order with no separator; empty when no slot is set.
     */
    public String getMessages() {
        StringBuilder builder = new StringBuilder();
        if (cmResult != null) {
            builder.append(cmResult.describe());
        }
        if (cuResult != null) {
            builder.append(cuResult.describe());
        }
        if (ctResult != null) {
            builder.append(ctResult.describe());
        }

        return builder.toString();
    }

    public void markStart() {
        startRealtime = SystemClock.elapsedRealtime();
    }

    /**
     * lasts stays zero unless markStart ran; Math.abs keeps it non-negative before the int cast.
     */
    public void markEnd() {
        if (startRealtime > 0) {
            lasts = (int) Math.abs(SystemClock.elapsedRealtime() - startRealtime);
        }
        computeConfigLasts();
    }

    public void startConfigTiming() {
        usingServerTime = false;
        configRealtime = SystemClock.elapsedRealtime();
    }

    public void stopConfigTiming() {
        usingServerTime = true;
        computeConfigLasts();
    }
}
