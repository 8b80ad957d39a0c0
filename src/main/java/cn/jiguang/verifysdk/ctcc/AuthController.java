/*
 * Carrier-neutral calls the SDK makes on a manager. Only release must be implemented. cancelLogin
 * comes in a plain form and in one carrying a message code, such as the 6002 the China Telecom
 * page sends on back.
 */
package cn.jiguang.verifysdk.ctcc;

import cn.jiguang.verifysdk.AuthPage;

/**
 * What the SDK calls on a carrier's manager. A manager overrides only the calls its carrier has;
 * the others do nothing.
 */
public interface AuthController {

    void release();

    default void cancelLogin() {
    }

    default void cancelLogin(int msgWhat) {
    }

    default void setCallback(AuthPage authPage) {
    }

    default void onCode(int code) {
    }

    default void onFinish() {
    }

    default void clearSession() {
    }

    default void markRecordStart() {
    }

    default void setActivity(AuthPage authPage) {
    }

    default void onDestroy() {
    }

    default void closeActivity() {
    }

    default void clearActivity() {
    }

    default void clearPreLogin() {
    }
}
