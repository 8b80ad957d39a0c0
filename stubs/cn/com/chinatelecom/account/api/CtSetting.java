/*
 * Stand-in for the China Telecom sign-in SDK's request timeouts, which can't be had here.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {

    public final int connTimeout;
    public final int readTimeout;
    public final int totalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
