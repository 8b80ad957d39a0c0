/*
 * Gets one pre-login outcome: an error or a parsed result.
 */
package cn.jiguang.verifysdk.auth;

public interface PreCodeListener {

    void onError(int code, String msg);

    void onResult(int code, String accessCode, String requestId, String operator);
}
