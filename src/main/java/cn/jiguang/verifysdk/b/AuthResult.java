/*
 * Collects one carrier's outcome for a step. The parse methods fill code, message, detail, access
 * code and number from the carrier's JSON, while applyPreCode and setResult set those fields
 * directly. isSuccess accepts either carrier's success form. toJson and describe build the report
 * form and the log form from the same fields, and both keep message out on success.
 */
package cn.jiguang.verifysdk.b;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One carrier's result for a step. China Mobile answers carry "resultCode" (103000 is success) and
 * a "token"; China Telecom answers carry "result" (0 is success), "msg", "reqId" and "data".
 */
public class AuthResult {

    public int code;
    public String message;
    public String detail;
    public String operator;
    public String accessCode;
    public String mobile;

    public AuthResult(String operator) {
        this.operator = operator;
    }

    /**
     * China Mobile mobileAuth answer: on success the token goes into message.
     */
    public boolean parseTokenResult(JSONObject result) {
        if (result == null) {
            detail = "result is null";
            return false;
        }
        // optInt gives 0 for a missing resultCode, which is not 103000, so an answer without it
        // fails.
        code = result.optInt("resultCode");
        String token = result.optString("token");
        if (code == 103000 && !TextUtils.isEmpty(token)) {
            message = token;
            return true;
        }
        // On failure message is left as it was and the reason goes to detail; for example, desc
        // "scrip invalid" with code 103902.
        detail = result.optString("desc", "no token");
        return false;
    }

    /**
     * China Mobile loginAuth answer, read as the mobileAuth one.
     */
    public boolean parseLoginResult(JSONObject result) {
        return parseTokenResult(result);
    }

    /**
     * China Telecom pre-login answer.
     */
    public boolean parsePreLogin(JSONObject result) {
        if (result == null) {
            detail = "result is null";
            return false;
        }
        code = result.optInt("result");
        message = result.optString("msg");
        JSONObject data = result.optJSONObject("data");
        if (data != null) {
            // A missing accessCode or number becomes null, and a missing operatorType keeps the
            // operator given to the constructor.
            accessCode = data.optString("accessCode", null);
            mobile = data.optString("number", null);
            operator = data.optString("operatorType", operator);
        }
        // Success needs both result 0 and a non-empty access code, so an empty object gives code 0
        // but still fails.
        return code == 0 && !TextUtils.isEmpty(accessCode);
    }

    /**
     * China Telecom login answer: the login token comes in data.accessCode.
     */
    public boolean parseLogin(JSONObject result) {
        return parsePreLogin(result);
    }

    public boolean applyPreCode(int code, String accessCode, String message, String operator) {
        this.code = code;
        this.accessCode = accessCode;
        this.message = message;
        // A null operator keeps the earlier one.
        if (operator != null) {
            this.operator = operator;
        }
        return code == 0 && !TextUtils.isEmpty(accessCode);
    }

    public void setResult(String operator, int code, String message, String detail) {
        this.operator = operator;
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public boolean isSuccess() {
        // Accepts either success form: 103000 on its own, or 0 together with an access code.
        return code == 103000 || (code == 0 && !TextUtils.isEmpty(accessCode));
    }

    /**
     * Never holds a token, access code or number: on success message is the token, so it is left
     * out then.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("operator", operator);
            json.put("code", code);
            if (!isSuccess() && !TextUtils.isEmpty(message)) {
                json.put("message", message);
            }
            if (!TextUtils.isEmpty(detail)) {
                json.put("detail", detail);
            }
        } catch (JSONException e) {
        }
        return json;
    }

    public String describe() {
        // The reason is detail when set, otherwise message only on failure. For example, code
        // 103902 with detail "scrip invalid" gives "[CM 103902 scrip invalid]", and a bare success
        // gives "[CM 103000]".
        String reason = !TextUtils.isEmpty(detail) ? detail : (isSuccess() ? null : message);
        return "[" + operator + " " + code + (TextUtils.isEmpty(reason) ? "" : " " + reason) + "]";
    }
}
