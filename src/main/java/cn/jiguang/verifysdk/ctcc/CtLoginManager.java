/*
 * Drives the ctcc branch of number verification. A lazily built singleton wraps CtAuthHelper for
 * pre-code requests and CtAuth for pre-login and login, and it reports each outcome as a numeric
 * message on the caller's VerifySession. A pre-login result that parses is kept in preLoginCache,
 * so loginAuth can open CtLoginActivity at once; without a cached result, loginAuth runs pre-login
 * first and opens the page from its callback. loginAuth must run before requestLogin, because
 * requestLogin reads the session field that loginAuth stores. requestLogin arms a 15 second
 * main-thread timeout, and the timeout, the login callback, cancelLogin and release all reach the
 * shared session and listener under lock.
 */
package cn.jiguang.verifysdk.ctcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;
import cn.com.chinatelecom.account.api.TraceLogger;
import cn.jiguang.verifysdk.AuthPage;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.auth.CtAuthHelper;
import cn.jiguang.verifysdk.auth.PreCodeListener;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.b.AuthResult;
import cn.jiguang.verifysdk.b.VerifySession;
import cn.jiguang.verifysdk.f.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CtLoginManager implements AuthController {

    private static final String TAG = "JVerificationInterface";

    /**
     * Guards session and verifyListener, which the timeout handler, the login callback,
     * cancelLogin and release read and clear from separate callbacks.
     */
    private final Object lock = new Object();
    /**
     * Held weakly so the singleton does not keep a closed AuthPage reachable; setActivity sets it
     * and clearActivity drops it.
     */
    private WeakReference<AuthPage> activityRef;
    private VerifyListener verifyListener;
    private VerifySession session;
    /**
     * loginAuth sets this to false and the login callback sets it to true first thing; cancelLogin
     * reports a cancel only while it is still false.
     */
    private boolean resultReceived = false;
    private String logoUrl;
    /**
     * Holds the last pre-login AuthResult that parsed; null means there is none. Saving null
     * empties it, which clearPreLogin, code 30901 and a handled login response all do.
     */
    private PreLoginCache<AuthResult> preLoginCache = new DefaultPreLoginCache<>();
    private CtAuthHelper ctHelper;
    private CtAuth ctAuth;
    /**
     * Volatile so the double-checked read in getInstance sees a fully built manager.
     */
    private static volatile CtLoginManager instance;

    //出现以下错误码时返回 2017
    private static final List<Integer> retryCodes = new ArrayList<Integer>() {
        {
            // Every result path (pre-code, pre-login and login) checks this list before the 30901
            // check, so for example code -20005 always becomes message 2017.
            add(-6);
            add(-20005);
            add(-20006);
        }
    };

    //超时handler
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main looper. Only requestLogin posts 2005 here, after 15000 ms, and the
            // login callback removes it, so this runs when no login response came back within that
            // time.
            switch (msg.what) {
                case 2005: //登录超时
                    if (null != session) {
                        // The session is checked again inside the lock because cancelLogin or
                        // release may clear it between the outer check and taking the lock.
                        synchronized (lock) {
                            if (null != verifyListener) {
                                // The listener is called and nulled before the session gets 2005,
                                // so a late login callback finds neither a listener nor a session
                                // to notify.
                                verifyListener.onResult(0, "", "");
                                verifyListener = null;
                            }
                            if (null != session) {
                                session.sendMessage(2005);
                                session = null;
                            }
                        }
                    }
                    break;
            }
        }
    };

    private CtLoginManager() {
    }

    public static CtLoginManager getInstance() {
        if (null == instance) {
            synchronized (CtLoginManager.class) {
                if (null == instance) {
                    // If either library getInstance call throws, the failure is only logged and
                    // instance stays null; this call then returns null, and the next call tries
                    // again.
                    try {
                        CtAuthHelper ctAuthHelper = CtAuthHelper.getInstance();
                        CtAuth auth = CtAuth.getInstance();
                        CtLoginManager loginManager = new CtLoginManager();
                        loginManager.ctHelper = ctAuthHelper;
                        loginManager.ctAuth = auth;
                        // Published only after both helpers are assigned, so no caller sees a
                        // manager whose ctHelper or ctAuth is still null.
                        instance = loginManager;
                    } catch (Throwable exception) {
                        Logger.warn(TAG, "init ctcc sdk failed:" + exception);
                    }
                }
            }
        }
        return instance;
    }


    /**
     * 设置logo
     *
     * @param url logo
     */
    public void setLogo(String url) {
        // Passed to CtLoginActivity as the "logo" extra only when it is non-null.
        this.logoUrl = url;
    }


    @Override
    public void setActivity(AuthPage authPage) {
        this.activityRef = new WeakReference<AuthPage>(authPage);
    }

    @Override
    public void onDestroy() {

    }

    /**
     * 关闭 AuthPage
     */
    @Override
    public void closeActivity() {
        if (null != activityRef) {
            if (null != activityRef.get()) {
                // Closes the page and then drops the reference, so a second closeActivity call
                // does nothing.
                activityRef.get().close();
                clearActivity();
            }
        }
    }


    /**
     * 清除 AuthPage 引用
     */
    @Override
    public void clearActivity() {
        if (null != activityRef) {
            activityRef.clear();
            activityRef = null;
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Finishes the session and drops the listener under lock, so a late login callback or
        // timeout has nothing left to notify.
        synchronized (lock) {
            if (null != session) {
                session.finish();
                session = null;
            }
            verifyListener = null;
        }
    }

    @Override
    public void clearPreLogin() {
        // Saving null empties the cache, so the next loginAuth or preGetPhoneInfo call runs a
        // fresh pre-login.
        preLoginCache.save(null);
    }

    @Override
    public void cancelLogin(int msgWhat) {
        synchronized (lock) {
            // A cancel is reported only if a session exists and no login response has arrived; in
            // both cases the session and listener are cleared afterwards. For 6002 the message
            // becomes the cancel text, for 6003 it is emptied, and any other code keeps the old
            // message, while the attached result always carries code 6010.
            if (null != session && !resultReceived) {
                if (msgWhat == 6002) {
                    session.message = "用户取消登录";
                } else if (msgWhat == 6003) {
                    session.message = "";
                }
                session.operator = "";
                AuthResult result = new AuthResult("");
                result.setResult("", 6010, "用户取消登录", null);
                session.record.ctResult = result;
                session.sendMessage(msgWhat);
            }
            session = null;
            verifyListener = null;
        }
    }

    /**
     * 预取号
     *
     * @param context   Content
     * @param appKey    appKey
     * @param appSecret appSecret
     * @param session   VerifySession
     */
    public void requestPreCode(final Context context, String appKey, String appSecret, final VerifySession session) {
        final AuthResult preAuthResultBean = new AuthResult("");
        try {
            // The bean is attached before any check, so each outcome can be read from
            // session.record.ctResult by the time message 3 or 2000 is sent.
            session.record.ctResult = preAuthResultBean;
            // An empty key or secret skips the helper entirely and reports code 2006 through
            // message 3.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                preAuthResultBean.code = 2006;
                preAuthResultBean.message = "fetch config failed";
                session.sendMessage(3);
                return;
            }
            Logger.verbose(TAG, "start ct getPreCode");
            ctHelper.init(context, appKey, appSecret);
            ctHelper.requestPreCode(new PreCodeListener() {
                @Override
                public void onError(int code, String msg) {
                    try {
                        Logger.warn(TAG, "" + code + " msg=" + msg);
                        // The error text goes in the slot that onResult fills with requestId; the
                        // boolean result is ignored because every error ends in message 3.
                        preAuthResultBean.applyPreCode(code, null, msg, null);
                        session.sendMessage(3);
                    } catch (Throwable e) {
                        Logger.warn(TAG, "" + e + " code=" + code + " msg=" + msg);
                        session.sendMessage(3);
                    }
                }

                @Override
                public void onResult(int code, String accessCode, String requestId, String operator) {
                    try {
                        Logger.verbose(TAG, "ctcc getPreCode code=" + code + " message=" + requestId + operator);
                        // When applyPreCode returns true, the session message carries the access
                        // code and 2000 is sent. Otherwise retry codes send 2017, code 30901
                        // clears the cache and sends 6006, and any other code sends 3 with the
                        // operator kept.
                        if (preAuthResultBean.applyPreCode(code, accessCode, requestId, operator)) {
                            session.message = preAuthResultBean.accessCode;
                            session.operator = preAuthResultBean.operator;
                            session.sendMessage(2000);
                        } else {
                            if (retryCodes.contains(preAuthResultBean.code)) {
                                session.sendMessage(2017);
                            } else if (preAuthResultBean.code == 30901) {
                                clearPreLogin();
                                session.sendMessage(6006);
                            } else {
                                session.operator = preAuthResultBean.operator;
                                session.sendMessage(3);
                            }
                        }
                    } catch (Throwable e) {
                        Logger.warn(TAG, "" + e + " code=" + code);
                        session.sendMessage(3);
                    }
                }
            });

        } catch (Throwable e) {
            // Any throw during setup, including one from ctHelper.init, ends in message 3 with the
            // exception text as the bean message.
            Logger.warn(TAG, "" + e);
            preAuthResultBean.message = e.toString();
            session.sendMessage(3);
        }
    }

    /**
     * 预登录
     *
     * @param context  Content
     * @param appKey   appKey
     * @param appSecret appSecret
     * @param session  VerifySession
     */
    public void preGetPhoneInfo(Context context, final String appKey, final String appSecret, final VerifySession session, ResultListener listener) {
        Logger.debug(TAG, "CT start preGetPhoneInfo");
        // A cached result is reused without calling CtAuth: it is attached to the session and 7000
        // is sent with an empty operator.
        if (null != preLoginCache.get()) {
            session.record.ctResult = preLoginCache.get();
            session.operator = "";
            session.sendMessage(7000);
            return;
        }
        session.record.ctResult = new AuthResult("");
        // ctAuth is initialised again on each uncached call, with a TraceLogger that forwards the
        // library's log lines to Logger.
        ctAuth.init(context, appKey, appSecret, new TraceLogger() {
            @Override
            public void debug(String tag, String msg) {
                Logger.debug(tag, msg);
            }

            @Override
            public void info(String tag, String msg) {
                Logger.info(tag, msg);
            }

            @Override
            public void warn(String tag, String msg, Throwable e) {
                Logger.warn(tag, msg + " throwable = " + e.getMessage());
            }
        });

        CtSetting setting = new CtSetting(10000, 10000, 20000);
        // A listener passed in by the caller replaces this default handling entirely; loginAuth
        // uses that to open the page instead of sending 7000.
        ResultListener resultListener = listener;
        if (null == listener) {
            resultListener = new ResultListener() {
                @Override
                public void onResult(String s) {
                    try {
                        Logger.verbose(TAG, "ct prelogin get result:" + s);
                        JSONObject json = new JSONObject(s);
                        AuthResult preAuthResultBean = session.record.ctResult;
                        // A result that parses is cached and answered with 7000. Failures map to
                        // 2017, to 6006 after clearing the cache, or to 7001, and a JSON or other
                        // exception also ends in 7001.
                        if (preAuthResultBean.parsePreLogin(json)) {
                            preLoginCache.save(preAuthResultBean);
                            session.operator = preAuthResultBean.operator;
                            session.sendMessage(7000);
                        } else {
                            if (retryCodes.contains(preAuthResultBean.code)) {
                                session.sendMessage(2017);
                            } else if (preAuthResultBean.code == 30901) {
                                clearPreLogin();
                                session.sendMessage(6006);
                            } else {
                                session.sendMessage(7001);
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger.warn(TAG, "ct prelogin e: " + throwable);
                        session.sendMessage(7001);
                    }
                }
            };
        }
        ctAuth.requestPreLogin(setting, resultListener);
    }

    /**
     * 拉起授权页
     *
     * @param context   Content
     * @param appKey    appKey
     * @param appSecret appSecret
     * @param bean      预登录结果对象
     */
    private void startLoginActivity(Context context, String appKey, String appSecret, AuthResult bean) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, CtLoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the page start from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", bean.mobile);
            intent.putExtra("operator", bean.operator);
            intent.putExtra("appId", appKey);
            intent.putExtra("accessCode", bean.accessCode);
            intent.putExtra("appSecret", appSecret);
            // Reads the session field rather than a parameter, so loginAuth has to store the
            // session before this runs.
            intent.putExtra("autoFinish", session.autoDispatch);
            if (logoUrl != null) {
                intent.putExtra("logo", logoUrl);
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            // A failed start is only logged; no message reaches the session.
            Logger.error(TAG, "CT startLoginActivity failed:" + e);
        }
    }

    /**
     * 拉起授权页
     *
     * @param context   Content
     * @param appKey    appKey
     * @param appSecret appSecret
     * @param session   VerifySession
     */
    public void loginAuth(final Context context, final String appKey, final String appSecret, final VerifySession session) {
        Logger.debug(TAG, "CT start loginAuth");
        // Resets the response flag and stores the session so that cancelLogin, requestLogin and
        // the timeout can reach it.
        resultReceived = false;
        this.session = session;
        AuthResult bean = preLoginCache.get();
        if (null != bean) {
            // With a cached pre-login the page opens at once, after cancelPending(2005), and only
            // if the session is not already finished.
            session.cancelPending(2005);
            if (session.finished) {
                return;
            }
            startLoginActivity(context, appKey, appSecret, bean);
        } else {
            // Without a cache, pre-login runs with this listener. It opens the page when parsing
            // succeeds and maps failures to 2017, 6006 or 6001 instead of the default 7001.
            preGetPhoneInfo(context, appKey, appSecret, session, new ResultListener() {
                @Override
                public void onResult(String s) {
                    try {
                        session.cancelPending(2005);
                        if (session.finished) {
                            return;
                        }
                        Logger.verbose(TAG, "ct prelogin get result:" + s);
                        JSONObject json = new JSONObject(s);
                        AuthResult preAuthResultBean = session.record.ctResult;
                        if (preAuthResultBean.parsePreLogin(json)) {
                            preLoginCache.save(preAuthResultBean);
                            session.operator = preAuthResultBean.operator;
                            startLoginActivity(context, appKey, appSecret, preAuthResultBean);

                        } else {
                            if (retryCodes.contains(preAuthResultBean.code)) {
                                session.sendMessage(2017);
                            } else if (preAuthResultBean.code == 30901) {
                                clearPreLogin();
                                session.sendMessage(6006);
                            } else {
                                session.sendMessage(6001);
                            }
                        }
                    } catch (Throwable throwable) {
                        Logger.warn(TAG, "ct prelogin e: " + throwable);
                        session.sendMessage(6001);
                    }
                }
            });
        }
    }

    /**
     * 登录验证
     *
     * @param accessCode    接口返回token
     * @param verifyListener 接口回调
     */
    public void requestLogin(String accessCode, final VerifyListener verifyListener) {
        final AuthResult loginAuthResultBean = new AuthResult("");
        // Writes into the session stored by loginAuth, so loginAuth must have run first.
        session.record.ctResult = loginAuthResultBean;
        CtSetting setting = new CtSetting(6000, 6000, 12000);
        // Posted before the request starts, so a stalled call still ends with 2005 after 15
        // seconds.
        timeoutHandler.sendEmptyMessageDelayed(2005, 15000);
        this.verifyListener = verifyListener;
        session.record.markStart();
        ctAuth.requestLogin(accessCode, setting, new ResultListener() {
            @Override
            public void onResult(String s) {
                // Set before anything else, so a cancelLogin that arrives after the response does
                // not report a cancel.
                resultReceived = true;
                try {
                    timeoutHandler.removeMessages(2005);
                    Logger.verbose(TAG, "ct login=" + s);
                    String msg = null;
                    String operator = null;
                    int what = 6000;
                    JSONObject json = new JSONObject(s);
                    // A parse success sends 6000 with the access code and an empty operator. Retry
                    // codes send 2017, and 30901 sends 6006 after clearing the cache, both with a
                    // null message and operator. Anything else sends 6001 with the bean's message.
                    if (loginAuthResultBean.parseLogin(json)) {
                        msg = loginAuthResultBean.accessCode;
                        operator = "";
                    } else if (retryCodes.contains(loginAuthResultBean.code)) {
                        what = 2017;
                    } else if (loginAuthResultBean.code == 30901) {
                        what = 6006;
                        clearPreLogin();
                    } else {
                        what = 6001;
                        msg = loginAuthResultBean.message;
                    }
                    // The session or listener may already be null if the timeout, cancelLogin or
                    // release ran first, and then nothing is sent. The listener is called here but
                    // not cleared.
                    synchronized (lock) {
                        if (null != session) {
                            session.message = msg;
                            session.operator = operator;
                            session.sendMessage(what);
                        }
                        if (null != CtLoginManager.this.verifyListener) {
                            CtLoginManager.this.verifyListener.onResult(0, "", "");
                        }
                    }
                    // The cached pre-login is dropped after each response that is handled without
                    // throwing, so the next loginAuth runs pre-login again.
                    preLoginCache.save(null);
                } catch (Throwable throwable) {
                    Logger.warn(TAG, "ct login e: " + throwable);
                    synchronized (lock) {
                        if (null != session) {
                            // A response that throws still reports 6001 to a live session, but the
                            // listener is not called and the cache is kept.
                            session.sendMessage(6001);
                        }
                    }
                }
            }
        });

    }

}
