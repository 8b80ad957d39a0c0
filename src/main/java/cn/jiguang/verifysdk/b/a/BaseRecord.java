/*
 * Base for step records. Each record gets a random token when it is created, and report stores the
 * info key, event time and subclass JSON as one entry under that token. Subclasses supply the key
 * and content, and they can veto reporting through isConfigEnabled.
 */
package cn.jiguang.verifysdk.b.a;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A record of one step, reported under its info key. The report store is the app's own
 * SharedPreferences file "jv_report", one entry per record keyed by its record token.
 */
public abstract class BaseRecord {

    public static final String REPORT_STORE = "jv_report";

    private final long eventTime;
    /**
     * A fresh random token per record keeps entries apart, and reporting the same record again
     * overwrites its own entry.
     */
    private final String recordToken = UUID.randomUUID().toString();

    public BaseRecord(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String getRecordToken() {
        return recordToken;
    }

    public abstract String getInfoKey();

    protected abstract JSONObject toJson();

    protected boolean isConfigEnabled() {
        return true;
    }

    public void report(Context context) {
        if (context == null || !isConfigEnabled()) {
            return;
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("type", getInfoKey());
            entry.put("itime", eventTime);
            entry.put("content", toJson());
            context.getSharedPreferences(REPORT_STORE, Context.MODE_PRIVATE).edit()
                    .putString(recordToken, entry.toString()).apply();
        } catch (JSONException e) {
        }
    }
}
