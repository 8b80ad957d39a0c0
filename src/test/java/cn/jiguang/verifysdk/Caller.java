/*
 * Test listener that stands in for an app. It builds a VerifySession for one step, wired to a
 * main-looper handler. The handler copies each posted code into the session's record, delivers it,
 * then archives the record under the session's current step. Static helpers reset the device and
 * the SDK singletons between tests and read back the stored records.
 */
package cn.jiguang.verifysdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.auth.CtAuthHelper;
import cn.jiguang.verifysdk.b.ConfigManager;
import cn.jiguang.verifysdk.b.TokenRecord;
import cn.jiguang.verifysdk.b.VerifySession;
import cn.jiguang.verifysdk.b.a.BaseRecord;
import cn.jiguang.verifysdk.ctcc.CmccAuthManager;
import cn.jiguang.verifysdk.ctcc.CtLoginManager;
import cn.jiguang.verifysdk.ctcc.SessionGuard;
import com.cmic.sso.sdk.auth.AuthnHelper;

/**
 * The README's caller: a main-looper handler that delivers each posted code and archives the
 * step's record. Keeps the codes it was given, and the first result's content, operator and record.
 */
public class Caller implements VerifyListener {

    /**
     * Every code delivered, in order; tests compare it with the exact sequence they expect.
     */
    public final List<Integer> codes = new ArrayList<Integer>();
    public String content;
    public String operator;
    /**
     * The record of the first message handled, kept even if later messages carry other sessions.
     */
    public TokenRecord record;
    public final VerifySession session;

    public Caller(VerifySession.Step step) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Sessions post their codes with themselves as msg.obj, so one handler serves any
                // session.
                VerifySession session = (VerifySession) msg.obj;
                // The code is written into the record before delivery and archiving, so the stored
                // report carries the delivered code, such as 2000 for a token.
                session.record.code = msg.what;
                if (record == null) {
                    record = session.record;
                }
                session.deliverResult(msg.what);
                // GetToken and PreLogin archive under their own methods; any other step, such as
                // LoginAuth, archives as a login.
                if (session.currentStep == VerifySession.Step.GetToken) {
                    session.archiveRecordForToken();
                } else if (session.currentStep == VerifySession.Step.PreLogin) {
                    session.archiveRecordForPreLogin();
                } else {
                    session.archiveRecordForLogin();
                }
            }
        };
        session = new VerifySession(RuntimeEnvironment.getApplication(), handler, step, 5000);
        // A fresh TokenRecord for the same step, stamped with the current time in seconds, so each
        // caller reports its own record.
        session.record = new TokenRecord(step, System.currentTimeMillis() / 1000, 5000);
        session.setListener(this);
    }

    @Override
    public void onResult(int code, String content, String operator) {
        // Content and operator come from the first result only; later results add just their code.
        if (codes.isEmpty()) {
            this.content = content;
            this.operator = operator;
        }
        codes.add(code);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new device with this SIM and line, and no SDK state left from an earlier test. */
    public static void device(String simOperator, String number) throws Exception {
        // Each class needs a static field named instance; nulling it drops the object an earlier
        // test left there.
        for (Class<?> type : new Class<?>[]{CmccAuthManager.class, AuthnHelper.class, CtLoginManager.class, CtAuthHelper.class, CtAuth.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // No config, so no server switches are in force until a test sets one.
        ConfigManager.getInstance().setConfig(null);
        SessionGuard.clear();
        // Removes properties a test may set to change carrier answers, so they do not leak into
        // the next test.
        System.clearProperty("cmic.apps");
        System.clearProperty("ctauth.apps");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator(simOperator);
        shadowOf(tm).setLine1Number(number);
    }

    /** The reported contents of this info key, from the app's report store. */
    public static List<JSONObject> reports(String infoKey) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Returns only each entry's content part, dropping type and time, for every record stored
        // under that key.
        Map<String, ?> entries = RuntimeEnvironment.getApplication().getSharedPreferences(BaseRecord.REPORT_STORE, 0).getAll();
        for (Object entry : entries.values()) {
            JSONObject json = new JSONObject((String) entry);
            if (infoKey.equals(json.getString("type"))) {
                found.add(json.getJSONObject("content"));
            }
        }
        return found;
    }
}
