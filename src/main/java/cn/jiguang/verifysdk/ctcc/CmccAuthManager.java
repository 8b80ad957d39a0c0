/*
 * Runs the CM carrier flows on one shared AuthnHelper: a phone-number pre-fetch followed by a
 * token request, pre-login, and login authorization. Each flow writes its AuthResult into
 * session.record.cmResult and reports the outcome by posting a message code to the session. A
 * successful phone-info lookup is saved in preLoginCache. loginAuth reads that cache to skip
 * straight to authorization, and release empties it. currentSession and loginCompleted track the
 * running login so that cancelLogin, clearSession and markRecordStart can act on it.
 */
package cn.jiguang.verifysdk.ctcc;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.verifysdk.AuthPage;
import cn.jiguang.verifysdk.b.AuthResult;
import cn.jiguang.verifysdk.b.VerifySession;
import cn.jiguang.verifysdk.f.Logger;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;

import org.json.JSONObject;

public class CmccAuthManager implements AuthController {

    private AuthnHelper authnHelper;
    /**
     * The login session that cancelLogin, clearSession and markRecordStart act on; loginAuth sets
     * it.
     */
    private VerifySession currentSession;
    /**
     * Holds the last successful phone-info result; non-null means login can skip getPhoneInfo.
     */
    private PreLoginCache<AuthResult> preLoginCache = new DefaultPreLoginCache<>();

    private static volatile CmccAuthManager instance = null;
    private static Context appContext;
    /**
     * Reset by loginAuth and set when the authorization callback fires, so cancelLogin reports a
     * cancel only before that.
     */
    private boolean loginCompleted = false;
    private String appId;

    private CmccAuthManager() {
    }

    /**
     * Double-checked locking over the volatile instance; if creating AuthnHelper throws, null is
     * returned and instance stays null, so a later call tries again.
     */
    public static CmccAuthManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CmccAuthManager.class) {
                if (instance == null) {
                    try {
                        if (context != null) {
                            // A null context leaves appContext as it was, so AuthnHelper receives
                            // that earlier value.
                            appContext = context.getApplicationContext();
                        }
                        AuthnHelper authnHelper = AuthnHelper.getInstance(appContext);
                        CmccAuthManager manager = new CmccAuthManager();
                        manager.authnHelper = authnHelper;
                        instance = manager;
                    } catch (Throwable e) {
                        Logger.error("JVerificationInterface", "init cmcc sdk failed:" + e);
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Passes fromLogin false, so getPhoneInfo neither uses the cache nor deletes the scrip, and
     * the listener below replaces the default one.
     */
    public void preGetPhoneInfo(final String appId, final String appKey, final VerifySession session) {
        TokenListener tokenListener = new TokenListener() {

            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                try {
                    if (result != null) {
                        AuthResult cmResult = session.record.cmResult;
                        // Only resultCode 103000 together with a true desc moves on to mobileAuth;
                        // 103119 posts 2017 and anything else posts 1.
                        cmResult.code = result.optInt("resultCode");

                        boolean isSupport = result.optBoolean("desc");
                        if (cmResult.code == 103000 && isSupport) {
                            Logger.info("JVerificationInterface", "start cm getToken");
                            preLoginCache.save(cmResult);
                            // mobileAuth starts only after the result is cached, so a later
                            // loginAuth can use it.
                            authnHelper.mobileAuth(appId, appKey, new TokenListener() {

                                @Override
                                public void onGetTokenComplete(int code, JSONObject result) {
                                    try {
                                        Logger.debug("JVerificationInterface", "cm getToken resultCode=" + (result == null ? null : result.opt("resultCode")));
                                        // Read again from the session rather than captured, so it
                                        // is the record current when the token arrives.
                                        AuthResult cmResult = session.record.cmResult;
                                        // On success the session takes message and operator from
                                        // the result and 2000 is posted; a failed parse still sets
                                        // operator before posting 1.
                                        if (cmResult.parseTokenResult(result)) {
                                            session.message = cmResult.message;
                                            session.operator = cmResult.operator;
                                            session.sendMessage(2000);
                                        } else {
                                            session.operator = cmResult.operator;
                                            session.sendMessage(1);
                                        }
                                    } catch (Throwable e) {
                                        Logger.error("JVerificationInterface", "cmcc getToken e:" + e);
                                        session.sendMessage(1);
                                    }
                                }
                            });
                        } else if (cmResult.code == 103119) {
                            session.sendMessage(2017);
                        } else {
                            Logger.severe("JVerificationInterface", "CM getToken result error, resultCode is : " + cmResult.code);
                            session.sendMessage(1);
                        }
                    } else {
                        Logger.severe("JVerificationInterface", "CM getToken result error, result is null ! ");
                        session.sendMessage(1);
                    }
                } catch (Throwable e) {
                    Logger.error("JVerificationInterface", "cmcc getToken e:" + e);
                    session.sendMessage(1);
                }
            }
        };
        getPhoneInfo(false, appId, appKey, session, tokenListener);
    }

    /**
     * setDebugMode is static on AuthnHelper, but it is only called once the helper exists.
     */
    public void setDebugMode(boolean debug) {
        if (authnHelper != null) {
            AuthnHelper.setDebugMode(debug);
        }
    }

    /**
     * With fromLogin and a cached result, the cache is copied into the record and 7000 is posted
     * without calling AuthnHelper. Otherwise a fresh AuthResult is stored first, so the 2006
     * missing-key failure and any later callback both write into it.
     */
    public void getPhoneInfo(final boolean fromLogin, final String appId, final String appKey, final VerifySession session, TokenListener tokenListener) {
        Logger.info("JVerificationInterface", "CM start preGetPhoneInfo");
        if (fromLogin && preLoginCache.get() != null) {
            session.record.cmResult = preLoginCache.get();
            session.operator = "CM";
            session.sendMessage(7000);
            return;
        }
        if (fromLogin) {
            // A login without a cached result deletes the scrip before asking again.
            authnHelper.delScrip();
        }
        final AuthResult cmResult = new AuthResult("CM");

        try {
            session.record.cmResult = cmResult;

            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                cmResult.code = 2006;
                cmResult.detail = "fetch config failed";
                session.sendMessage(7001);
                return;
            }

            // The default listener is the pre-login path: success caches the result and posts
            // 7000, 103119 posts 2017, and other codes or a null result post 7001.
            if (tokenListener == null) {
                tokenListener = new TokenListener() {
                    @Override
                    public void onGetTokenComplete(int code, JSONObject result) {
                        try {
                            if (result != null) {
                                AuthResult cmResult = session.record.cmResult;
                                cmResult.code = result.optInt("resultCode");
                                boolean isSupport = result.optBoolean("desc");

                                if (cmResult.code == 103000 && isSupport) {
                                    preLoginCache.save(cmResult);
                                    session.operator = "CM";
                                    session.sendMessage(7000);

                                } else if (cmResult.code == 103119) {
                                    session.sendMessage(2017);
                                } else {
                                    Logger.severe("JVerificationInterface", "CM getPhoneInfo result error, resultCode is : " + cmResult.code);
                                    cmResult.detail = "getPhoneInfo result failed";
                                    session.sendMessage(7001);
                                }
                            } else {
                                Logger.severe("JVerificationInterface", "CM getPhoneInfo result error, result is null ! ");
                                session.sendMessage(7001);
                            }
                        } catch (Throwable e) {
                            Logger.logThrowable("JVerificationInterface", "CM getPhoneInfo result error." + e.getMessage(), e);
                            session.sendMessage(7001);
                        }
                    }
                };
            }
            // 12 * 1000 = 12000 is passed as the timeout argument.
            authnHelper.getPhoneInfo(appId, appKey, 12 * 1000, tokenListener);
        } catch (Throwable e) {
            Logger.error("JVerificationInterface", "cmcc getToken e:" + e);
            session.sendMessage(7001);
        }
    }

    public JSONObject getNetworkType(Context context) {
        // Returns null when the helper or context is missing, otherwise AuthnHelper's result for
        // the application context.
        if (authnHelper != null && context != null) {
            return authnHelper.getNetworkType(context.getApplicationContext());
        }
        return null;
    }

    @Override
    public void cancelLogin() {
        // Only a login still waiting for its authorization callback gets the 6010 result and a
        // 6002 post; the guard is closed and the session dropped in every case.
        if (currentSession != null && currentSession.currentStep == VerifySession.Step.LoginAuth && !loginCompleted) {
            currentSession.message = "用户取消登录";
            AuthResult cmResult = new AuthResult("CM");
            cmResult.setResult("CM", 6010, currentSession.message, null);
            currentSession.record.cmResult = cmResult;
            currentSession.sendMessage(6002);
        }
        SessionGuard.close();
        currentSession = null;
    }

    /**
     * Passes false to SMSAuthOn and resets loginCompleted before either branch runs.
     */
    public void loginAuth(final String appId, final String appKey, final VerifySession session) {
        Logger.debug("JVerificationInterface", "start cm loginAuth");
        currentSession = session;
        authnHelper.SMSAuthOn(false);
        loginCompleted = false;
        // With a cached pre-login, pending 2005 messages for this session are cancelled. Unless
        // the session has already finished, authorization then starts at once with an empty CM
        // result.
        if (preLoginCache.get() != null) {
            session.cancelPending(2005);
            if (session.finished) {
                return;
            }
            AuthResult cmResult = new AuthResult("CM");
            session.operator = "CM";
            session.record.cmResult = cmResult;
            startLoginAuth(appId, appKey, session);
            return;
        }
        // Without a cache, a fresh phone-info lookup must succeed before authorization; its
        // callback also cancels 2005 and stops if the session finished meanwhile.
        authnHelper.delScrip();
        getPhoneInfo(true, appId, appKey, session, new TokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                try {
                    session.cancelPending(2005);

                    if (session.finished) {
                        return;
                    }

                    if (result != null) {
                        AuthResult cmResult = session.record.cmResult;
                        cmResult.code = result.optInt("resultCode");

                        boolean isSupport = result.optBoolean("desc");
                        // Success caches the result and starts authorization; 103119 posts 2017,
                        // and other codes or a null result post 6001.
                        if (cmResult.code == 103000 && isSupport) {
                            preLoginCache.save(cmResult);
                            startLoginAuth(appId, appKey, session);
                        } else if (cmResult.code == 103119) {
                            session.sendMessage(2017);
                        } else {
                            Logger.severe("JVerificationInterface", "CM getPhoneInfo result error, resultCode is : " + cmResult.code);
                            session.sendMessage(6001);
                        }
                    } else {
                        Logger.severe("JVerificationInterface", "CM getPhoneInfo result error, result is null ! ");
                        session.sendMessage(6001);
                    }
                } catch (Throwable e) {
                    Logger.error("JVerificationInterface", "CM getPhoneInfo result error." + e.getMessage());
                    session.sendMessage(6001);
                }
            }
        });
    }

    /**
     * Any callback marks the login completed and replaces cmResult with a freshly parsed result. A
     * parse success posts 6000 with message and operator. Failures map 200020 to 6002, 200040 to
     * 6003, 103119 to 2017, 103902 to 6006 after release empties the cache and scrip, and anything
     * else to 6001.
     */
    private void startLoginAuth(String appId, String appKey, final VerifySession session) {
        authnHelper.loginAuth(appId, appKey, new TokenListener() {
            @Override
            public void onGetTokenComplete(int code, JSONObject result) {
                try {
                    Logger.debug("JVerificationInterface", "cm loginAuth resultCode=" + (result == null ? null : result.opt("resultCode")));
                    CmccAuthManager.this.loginCompleted = true;
                    AuthResult cmResult = new AuthResult("CM");
                    session.record.cmResult = cmResult;
                    if (cmResult.parseLoginResult(result)) {
                        session.message = cmResult.message;
                        session.operator = cmResult.operator;
                        session.sendMessage(6000);
                    } else {
                        session.operator = cmResult.operator;
                        if (cmResult.code == 200020) {
                            session.sendMessage(6002);
                        } else if (cmResult.code == 200040) {
                            session.message = "UI 资源加载异常";
                            session.sendMessage(6003);
                        } else if (cmResult.code == 103119) {
                            session.sendMessage(2017);
                        } else if (cmResult.code == 103902) {
                            release();
                            session.message = "prelogin result expired.";
                            session.sendMessage(6006);
                        } else {
                            session.sendMessage(6001);
                        }
                    }

                    // The guard is closed only for auto-dispatched sessions but cleared after
                    // every callback that reaches here; a throw before this point posts 6001 and
                    // skips both.
                    if (session.autoDispatch) {
                        SessionGuard.close();
                    }
                    SessionGuard.clear();
                } catch (Throwable e) {
                    Logger.error("JVerificationInterface", "cmcc loginAuth e:" + e);
                    session.sendMessage(6001);
                }
            }
        });
    }

    @Override
    public void release() {
        // Emptying the cache makes the next loginAuth fetch phone info again.
        preLoginCache.save(null);
        if (authnHelper != null) {
            authnHelper.delScrip();
        }
    }

    @Override
    public void setCallback(AuthPage authPage) {
        // Stores the page in SessionGuard, which cancelLogin and the login callback later close
        // and clear.
        SessionGuard.set(authPage);
    }

    @Override
    public void onCode(int code) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void clearSession() {
        // Finishing the session makes its later sendMessage calls log a warning instead of
        // posting.
        if (currentSession != null) {
            currentSession.finish();
            currentSession = null;
        }
    }

    @Override
    public void markRecordStart() {
        // Starts lasts timing on the running session's record, if one is set.
        if (currentSession != null && currentSession.record != null) {
            currentSession.record.markStart();
        }
    }
}
