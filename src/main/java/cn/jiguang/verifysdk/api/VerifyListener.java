/*
 * Receives each verification outcome as a code, content text and carrier operator.
 */
package cn.jiguang.verifysdk.api;

/**
 * The caller's listener for the result of a verification call.
 */
public interface VerifyListener {

    void onResult(int code, String content, String operator);
}
