/*
 * Stand-in for the China Telecom sign-in SDK's listener, which can't be had here.
 */
package cn.com.chinatelecom.account.api;

public interface ResultListener {

    void onResult(String result);
}
