/*
 * Lets the SDK close a login page without knowing its class.
 */
package cn.jiguang.verifysdk;

/**
 * A login page that the SDK can close.
 */
public interface AuthPage {

    void close();
}
