/*
 * Runs sessions through Caller and reads the report store to check what each step records. It
 * covers tokens kept only as hashes, no message in pre-login or login reports, server switches
 * that stop a step's reports, configuration timing, carrier choice, and codes dropped after a
 * session ends. Each test starts from the China Mobile device the @Before sets up.
 */
package cn.jiguang.verifysdk.b;

import static cn.jiguang.verifysdk.Caller.idle;
import static cn.jiguang.verifysdk.Caller.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cn.jiguang.verifysdk.Caller;
import cn.jiguang.verifysdk.b.VerifySession.Step;
import cn.jiguang.verifysdk.ctcc.CmccAuthManager;
import cn.jiguang.verifysdk.f.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class SessionReportTest {

    @Before
    public void chinaMobileSim() throws Exception {
        Caller.device("46000", "13800001234");
    }

    /**
     * Fails unless exactly one report exists, then returns it.
     */
    private static JSONObject only(List<JSONObject> reports) {
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    /**
     * Sets the session message, posts one code and runs the looper, so the step's record is
     * archived once.
     */
    private static void archive(Step step, int code, String message) {
        Caller caller = new Caller(step);
        caller.session.message = message;
        caller.session.sendMessage(code);
        idle();
    }

    @Test
    public void tokenIsReportedOnlyAsItsHash() throws Exception {
        Caller caller = new Caller(Step.GetToken);
        CmccAuthManager.getInstance(RuntimeEnvironment.getApplication()).preGetPhoneInfo("id", "key", caller.session);
        idle();
        JSONObject report = only(reports("verify_info"));
        assertEquals(2000, report.getInt("code"));
        // The report's tid must be the MD5 hex of the delivered token, and the raw token must
        // appear nowhere in the report.
        assertEquals(StringUtils.hash(caller.content), report.getString("tid"));
        assertFalse(report.toString().contains(caller.content));
        // Holds the CM result as toJson gives it, without the token.
        assertEquals("[{\"operator\":\"CM\",\"code\":103000}]", report.getJSONArray("token_response").toString());
    }

    @Test
    public void preLoginAndLoginReports() throws Exception {
        archive(Step.PreLogin, 6000, "tok");
        JSONObject preLogin = only(reports("prelogin_info"));
        // The message "tok" set on the session must appear neither as message nor as tid.
        assertFalse(preLogin.has("message") || preLogin.has("tid"));

        archive(Step.LoginAuth, 7001, "kept back");
        assertFalse(only(reports("logintoken_info")).has("message"));
    }

    @Test
    public void serverSwitchesStopReports() throws Exception {
        ServerConfig config = new ServerConfig();
        ConfigManager.getInstance().setConfig(config);
        // A loaded config with no switches still reports.
        archive(Step.GetToken, 1, null);
        assertEquals(1, reports("verify_info").size());

        config.switches = new ServerConfig.Switches();
        config.switches.preLoginEnabled = 1;
        // With switches present and only preLogin set to 1, the second token archive adds nothing
        // while the pre-login one is stored.
        archive(Step.GetToken, 1, null);
        archive(Step.PreLogin, 7001, null);
        assertEquals(1, reports("verify_info").size());
        assertEquals(1, reports("prelogin_info").size());
    }

    @Test
    public void configLastsFromTheTimingCalls() throws Exception {
        TokenRecord measured = new TokenRecord(Step.GetToken, 1, 5000);
        measured.startConfigTiming();
        TokenRecord open = new TokenRecord(Step.GetToken, 1, 5000);
        open.markEnd();
        // 120 ms pass on the main looper between start and stop, so config_lasts comes out as 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        measured.stopConfigTiming();
        measured.markEnd();
        assertEquals(120, measured.toJson().getInt("config_lasts"));
        // A record that was never timed reports the 5000 given to its constructor.
        assertEquals(5000, open.toJson().getInt("config_lasts"));
    }

    @Test
    public void pickCarrierPrefersAnUnsetCarrierThenCtCmCu() {
        VerifySession session = new Caller(Step.GetToken).session;
        // With nothing set, the requested CM is unset, so it is chosen.
        assertEquals("CM", session.pickCarrier("CM"));
        session.record.ctResult = new AuthResult("CT");
        // CT is already set, so the first unset carrier, CM, is chosen instead.
        assertEquals("CM", session.pickCarrier("CT"));
        session.record.cmResult = new AuthResult("CM");
        // With CT and CM set and no request, CU is the only one left.
        assertEquals("CU", session.pickCarrier(null));
        session.record.cuResult = new AuthResult("CU");
        // All three are set, so no carrier is left.
        assertNull(session.pickCarrier("CU"));
    }

    @Test
    public void deliverResultAppendsDescriptionsOnlyFor2001And6001() {
        for (int code : new int[]{2001, 6001, 6002}) {
            Caller caller = new Caller(Step.LoginAuth);
            caller.session.record.cmResult = new AuthResult("CM");
            caller.session.record.cmResult.setResult("CM", 103119, null, "unknown app");
            caller.session.message = "failed";
            caller.session.sendMessage(code);
            idle();
            // For 2001 and 6001, ":" and the CM description are appended; for 6002 the message is
            // delivered alone.
            assertEquals(code == 6002 ? "failed" : "failed:[CM 103119 unknown app]", caller.content);
        }
    }

    @Test
    public void sendsAreDroppedAfterFinishOrCancel() throws Exception {
        Caller caller = new Caller(Step.LoginAuth);
        caller.session.sendDelayedMessage(2005, 1000);
        // cancelPending removes the delayed 2005, so after two seconds only 6000 has arrived.
        caller.session.cancelPending(2005);
        caller.session.sendDelayedMessage(6000, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(6000), caller.codes);

        caller.session.finish();
        // After finish, both immediate and delayed sends are dropped, and only the earlier 6000
        // delivery left a login report.
        caller.session.sendMessage(6001);
        caller.session.sendDelayedMessage(6001, 0);
        idle();
        assertEquals(Arrays.asList(6000), caller.codes);
        assertEquals(1, reports("logintoken_info").size());
    }
}
