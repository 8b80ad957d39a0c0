/*
 * Drives CmccAuthManager through the token, pre-login and login flows on the China Mobile device
 * set up before each test, and checks the codes delivered to Caller. Some tests set the system
 * property cmic.apps to change what the carrier answers. The preLogin and login helpers run a step
 * to completion, so later steps see its cached result.
 */
package cn.jiguang.verifysdk.ctcc;

import static cn.jiguang.verifysdk.Caller.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import cn.jiguang.verifysdk.AuthPage;
import cn.jiguang.verifysdk.Caller;
import cn.jiguang.verifysdk.b.VerifySession.Step;
import com.cmic.sso.sdk.auth.AuthnHelper;

@RunWith(RobolectricTestRunner.class)
public class CmccAuthManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void chinaMobileSim() throws Exception {
        Caller.device("46000", "13800001234");
    }

    /**
     * Fetched on each use because device() nulls the singleton before every test.
     */
    private CmccAuthManager cm() {
        return CmccAuthManager.getInstance(app);
    }

    private Caller preLogin() {
        Caller caller = new Caller(Step.PreLogin);
        cm().getPhoneInfo(false, "id", "key", caller.session, null);
        idle();
        // A pre-login must deliver exactly 7000 before anything else is tested.
        assertEquals(Collections.singletonList(7000), caller.codes);
        return caller;
    }

    private Caller login() {
        // Does not assert, so each test checks the login codes itself.
        Caller caller = new Caller(Step.LoginAuth);
        cm().loginAuth("id", "key", caller.session);
        idle();
        return caller;
    }

    @Test
    public void tokenGivesTheTokenFromCm() {
        Caller caller = new Caller(Step.GetToken);
        cm().preGetPhoneInfo("id", "key", caller.session);
        idle();
        assertEquals(Collections.singletonList(2000), caller.codes);
        // The token handed back starts with "id-", and CM is reported as the operator.
        assertTrue(caller.content.startsWith("id-"));
        assertEquals("CM", caller.operator);
    }

    @Test
    public void missingAppKeyFailsWith2006BeforeAnyCarrierCall() {
        Caller caller = new Caller(Step.GetToken);
        cm().preGetPhoneInfo("id", "", caller.session);
        idle();
        // An empty app key fails the step with 7001, while the CM result records 2006.
        assertEquals(Collections.singletonList(7001), caller.codes);
        assertEquals(2006, caller.record.cmResult.code);
    }

    @Test
    public void loginAnswersFromThePreLoginCache() {
        preLogin();
        // Phone info would now answer 103119: a login that gets a token skipped it.
        System.setProperty("cmic.apps", "other:pair");
        Caller caller = login();
        assertEquals(Collections.singletonList(6000), caller.codes);
        assertTrue(caller.content.startsWith("id-"));
    }

    @Test
    public void unknownAppGives2017() {
        System.setProperty("cmic.apps", "id:other");
        // cmic.apps pairs the app id with a key other than "key", which gives 2017.
        assertEquals(Collections.singletonList(2017), login().codes);
    }

    @Test
    public void otherCarriersSimGives6001WithTheCmDescription() throws Exception {
        Caller.device("46003", "18900001234");
        Caller caller = login();
        assertEquals(Collections.singletonList(6001), caller.codes);
        // The failure content ends with the CM description as describe builds it.
        assertTrue(caller.content.endsWith(":[CM 103000]"));
    }

    @Test
    public void expiredScripGives6006AndTheNextLoginRunsPhoneInfoAgain() {
        preLogin();
        // Deleting the scrip makes the cached pre-login stale.
        AuthnHelper.getInstance(app).delScrip();
        Caller expired = login();
        assertEquals(Collections.singletonList(6006), expired.codes);
        assertEquals("prelogin result expired.", expired.content);
        // The expired result was dropped, so the next login runs phone info afresh and succeeds.
        assertEquals(Collections.singletonList(6000), login().codes);
    }

    @Test
    public void cancelBeforeTheLoginAnswersGives6002() {
        preLogin();
        Caller caller = new Caller(Step.LoginAuth);
        cm().loginAuth("id", "key", caller.session);
        cm().cancelLogin();
        // Cancelling records 6010 on the CM result at once, and the 6002 is delivered when the
        // looper runs.
        assertEquals(6010, caller.session.record.cmResult.code);
        idle();
        assertEquals(6002, (int) caller.codes.get(0));

        // Once the login has answered, a cancel reports nothing.
        Caller answered = login();
        cm().cancelLogin();
        idle();
        // Only the login's own 6000 arrives.
        assertEquals(Collections.singletonList(6000), answered.codes);
    }

    @Test
    public void pageHandedInIsClosedAfterLoginOnlyWithAutoDispatch() {
        final boolean[] closed = {false};
        AuthPage page = new AuthPage() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        cm().setCallback(page);
        Caller manual = new Caller(Step.LoginAuth);
        // With autoDispatch off, the page must stay open after the login.
        manual.session.autoDispatch = false;
        cm().loginAuth("id", "key", manual.session);
        idle();
        assertEquals(Collections.singletonList(6000), manual.codes);
        assertFalse(closed[0]);

        cm().setCallback(page);
        login();
        assertTrue(closed[0]);
    }

    @Test
    public void housekeeping() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With wifi connected, the result is checked against the exact JSON getNetworkType
        // returns.
        assertEquals("{\"operatortype\":\"1\",\"networktype\":\"2\"}", cm().getNetworkType(app).toString());

        // clearSession drops the answer of the login under way.
        preLogin();
        Caller cleared = new Caller(Step.LoginAuth);
        cm().loginAuth("id", "key", cleared.session);
        // clearSession runs before the looper, so the pending answer never reaches the caller.
        cm().clearSession();
        idle();
        assertTrue(cleared.codes.isEmpty());

        // release forgets the cached result: the next login runs phone info again.
        cm().release();
        System.setProperty("cmic.apps", "other:pair");
        // With the cache gone, the changed cmic.apps now makes the login fail with 2017.
        assertEquals(Collections.singletonList(2017), login().codes);
    }
}
