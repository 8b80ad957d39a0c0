/*
 * Static holder for one page behind a weak reference, so the guard never keeps the page alive; all
 * three methods lock the class.
 */
package cn.jiguang.verifysdk.ctcc;

import java.lang.ref.WeakReference;

import cn.jiguang.verifysdk.AuthPage;

/**
 * Holds the page shown for the current China Mobile login, so the SDK can close it when the login
 * ends or is cancelled.
 */
public class SessionGuard {

    private static WeakReference<AuthPage> pageRef;

    public static synchronized void set(AuthPage authPage) {
        pageRef = new WeakReference<AuthPage>(authPage);
    }

    /**
     * Does nothing if no page was set, if it was cleared, or if the page has been collected.
     */
    public static synchronized void close() {
        if (null != pageRef && null != pageRef.get()) {
            pageRef.get().close();
        }
    }

    public static synchronized void clear() {
        pageRef = null;
    }
}
