/*
 * Feeds hand-written carrier answers to AuthResult and checks the parsed fields, the success rule,
 * and what toJson and describe expose.
 */
package cn.jiguang.verifysdk.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthResultTest {

    @Test
    public void chinaMobileAnswers() throws Exception {
        AuthResult ok = new AuthResult("CM");
        assertTrue(ok.parseLoginResult(new JSONObject("{\"resultCode\":103000,\"token\":\"tok\"}")));
        assertEquals("tok", ok.message);
        assertTrue(ok.isSuccess());
        // A successful token result reports only operator and code.
        assertEquals("{\"operator\":\"CM\",\"code\":103000}", ok.toJson().toString());

        AuthResult noToken = new AuthResult("CM");
        // Code 103000 without a token does not parse as success.
        assertFalse(noToken.parseTokenResult(new JSONObject("{\"resultCode\":103000}")));
        AuthResult expired = new AuthResult("CM");
        assertFalse(expired.parseTokenResult(new JSONObject("{\"resultCode\":103902,\"desc\":\"scrip invalid\"}")));
        assertEquals(103902, expired.code);
        assertFalse(expired.isSuccess());
        assertEquals("[CM 103902 scrip invalid]", expired.describe());
        assertFalse(new AuthResult("CM").parseTokenResult(null));
    }

    @Test
    public void chinaTelecomAnswers() throws Exception {
        // Starts with an empty operator, to show that data.operatorType replaces it.
        AuthResult ok = new AuthResult("");
        assertTrue(ok.parsePreLogin(new JSONObject("{\"result\":0,\"msg\":\"success\",\"data\":"
                + "{\"accessCode\":\"ac\",\"number\":\"189****1234\",\"operatorType\":\"CT\"}}")));
        assertEquals("ac", ok.accessCode);
        assertEquals("189****1234", ok.mobile);
        assertEquals("CT", ok.operator);
        assertTrue(ok.isSuccess());
        String json = ok.toJson().toString();
        // Neither the access code nor the number may reach the report JSON.
        assertFalse(json.contains("ac\"") || json.contains("1234"));

        AuthResult refused = new AuthResult("");
        // A refused login keeps the carrier's code and msg.
        assertFalse(refused.parseLogin(new JSONObject("{\"result\":30901,\"msg\":\"accessCode invalid\"}")));
        assertEquals(30901, refused.code);
        assertEquals("accessCode invalid", refused.message);
        // An empty answer gives code 0 but no access code, so it fails.
        assertFalse(new AuthResult("").parsePreLogin(new JSONObject()));

        AuthResult preCode = new AuthResult("");
        assertTrue(preCode.applyPreCode(0, "ac", "req", "CT"));
        // A null access code fails, and a null operator leaves the earlier "CT" in place.
        assertFalse(preCode.applyPreCode(0, null, "req", null));
        assertEquals("CT", preCode.operator);
        // The failed applyPreCode left code 0 without an access code, so isSuccess is false too.
        assertFalse(preCode.isSuccess());
    }
}
