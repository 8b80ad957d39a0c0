/*
 * Stand-in for the China Telecom sign-in SDK's request timeouts, which can't be had here. The
 * stand-in answers at once, so it keeps none of them.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
    }
}
