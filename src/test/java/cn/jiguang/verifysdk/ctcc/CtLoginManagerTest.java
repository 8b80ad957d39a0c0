/*
 * Drives CtLoginManager end to end against the CtAuth stub under Robolectric. Each test sets up a
 * Caller for one VerifySession step, calls the manager, and then reads the codes, content,
 * operator and record the Caller collected. The @Before method gives every test a China Telecom
 * SIM, since 46003 is among the operator codes the stub accepts. The system property ctauth.apps
 * decides which appKey:appSecret pairs the stub knows, so a test sets it whenever the carrier must
 * refuse. Login tests go through the real CtLoginActivity, built from the intent that loginAuth
 * starts.
 */
package cn.jiguang.verifysdk.ctcc;

import static cn.jiguang.verifysdk.Caller.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import cn.jiguang.verifysdk.Caller;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.b.VerifySession.Step;

@RunWith(RobolectricTestRunner.class)
public class CtLoginManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void chinaTelecomSim() throws Exception {
        // The stub masks this number to its first three and last four digits, 189 + **** + 1234,
        // which is why the tests expect 189****1234.
        Caller.device("46003", "18900001234");
    }

    private CtLoginManager ct() {
        return CtLoginManager.getInstance();
    }

    private Caller preCode(String appKey) {
        Caller caller = new Caller(Step.GetToken);
        ct().requestPreCode(app, appKey, "secret", caller.session);
        idle();
        return caller;
    }

    private Caller preLogin() {
        Caller caller = new Caller(Step.PreLogin);
        ct().preGetPhoneInfo(app, "key", "secret", caller.session, null);
        idle();
        return caller;
    }

    /** Runs loginAuth and opens the page from the intent it started. */
    private CtLoginActivity openPage(Caller caller) {
        ct().loginAuth(app, "key", "secret", caller.session);
        // loginAuth only starts the page, so the started intent must carry everything
        // CtLoginActivity needs. setup() then runs the activity through create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CtLoginActivity.class, intent).setup().get();
    }

    private static View findView(CtLoginActivity page, Class<?> type, String text) {
        // Only the direct children of the page's root layout are searched. Because of the cast,
        // text must be null unless type is TextView or a subclass such as Button. With null text
        // the first view of that type wins, and null comes back when nothing matches.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void preCodeGivesTheAccessCode() {
        Caller caller = preCode("key");
        assertEquals(Collections.singletonList(2000), caller.codes);
        assertFalse(caller.content.isEmpty());
        assertEquals("CT", caller.operator);
    }

    @Test
    public void preCodeFailures() {
        System.setProperty("ctauth.apps", "key:secret");
        // With the list set to key:secret, the pair other:secret is unknown to the stub, and the
        // manager reports that as 2017.
        assertEquals(Collections.singletonList(2017), preCode("other").codes);

        // An empty key is handled differently from an unknown one: the caller gets 3 while the
        // record keeps 2006.
        Caller missing = preCode("");
        assertEquals(Collections.singletonList(3), missing.codes);
        assertEquals(2006, missing.record.ctResult.code);
    }

    @Test
    public void preLoginIsCached() {
        Caller first = preLogin();
        assertEquals(Collections.singletonList(7000), first.codes);
        assertEquals("189****1234", first.record.ctResult.mobile);

        // The carrier would now refuse the key: the second answer comes from the cache.
        System.setProperty("ctauth.apps", "other:pair");
        assertEquals(Collections.singletonList(7000), preLogin().codes);
    }

    @Test
    public void loginAuthStartsThePageWithItsExtras() {
        ct().setLogo("file:///logo.png");
        Caller caller = new Caller(Step.LoginAuth);
        ct().loginAuth(app, "key", "secret", caller.session);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CtLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("189****1234", intent.getStringExtra("mobile"));
        assertEquals("CT", intent.getStringExtra("operator"));
        assertEquals("key", intent.getStringExtra("appId"));
        assertEquals("secret", intent.getStringExtra("appSecret"));
        assertFalse(intent.getStringExtra("accessCode").isEmpty());
        assertTrue(intent.getBooleanExtra("autoFinish", false));
        assertEquals("file:///logo.png", intent.getStringExtra("logo"));
        // No code has arrived yet, because an answer only comes once the page acts.
        assertTrue(caller.codes.isEmpty());
    }

    @Test
    public void loginFromThePageGivesTheLoginTokenAndClosesIt() {
        ct().setLogo("file:///logo.png");
        Caller caller = new Caller(Step.LoginAuth);
        CtLoginActivity page = openPage(caller);
        assertTrue(findView(page, TextView.class, "189****1234") != null);
        assertTrue(findView(page, ImageView.class, null) != null);

        findView(page, Button.class, null).performClick();
        idle();
        assertEquals(Collections.singletonList(6000), caller.codes);
        // The stub swaps the access code for a fresh one on login, so the content can never equal
        // the code the page was opened with.
        assertNotEquals(page.getIntent().getStringExtra("accessCode"), caller.content);
        assertTrue(page.isFinishing());

        // The answer came, so the 15 s timeout posts nothing; the used access code gives 6006.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The stub removed this access code from its issued set at the first login, so this second
        // login is refused.
        findView(page, Button.class, null).performClick();
        idle();
        assertEquals(Arrays.asList(6000, 6006), caller.codes);
    }

    @Test
    public void backCancelsWith6002() {
        Caller caller = new Caller(Step.LoginAuth);
        CtLoginActivity page = openPage(caller);
        page.onBackPressed();
        idle();
        assertEquals(Collections.singletonList(6002), caller.codes);
        assertEquals(6010, caller.record.ctResult.code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void housekeeping() {
        CtLoginActivity page = openPage(new Caller(Step.LoginAuth));
        ct().closeActivity();
        assertTrue(page.isFinishing());

        Caller cancelled = new Caller(Step.LoginAuth);
        openPage(cancelled);
        ct().cancelLogin(6003);
        idle();
        assertEquals(Collections.singletonList(6003), cancelled.codes);
        // A cancel delivers no content.
        assertEquals("", cancelled.content);

        // release finishes the session under way, so nothing more is sent on it.
        Caller released = new Caller(Step.LoginAuth);
        openPage(released);
        ct().release();
        assertTrue(released.session.finished);

        // clearPreLogin makes the next pre-login ask the carrier, which now refuses the key.
        preLogin();
        ct().clearPreLogin();
        System.setProperty("ctauth.apps", "other:pair");
        // This gives 2017 again, the same as for an unknown key in preCodeFailures.
        assertEquals(Collections.singletonList(2017), preLogin().codes);
    }
}
