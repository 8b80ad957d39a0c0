/*
 * Stand-in for the China Mobile sign-in SDK's listener, which can't be had here.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {

    void onGetTokenComplete(int code, JSONObject result);
}
