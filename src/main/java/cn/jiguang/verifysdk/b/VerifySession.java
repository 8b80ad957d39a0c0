/*
 * Holds the state of one verification flow and drives it by posting Handler messages whose obj is
 * the session itself. The handler can therefore recover the session, and cancelPending removes
 * only this session's messages. Carrier managers write results into record, message and operator.
 * Once finish sets finished, further posts are dropped with a warning. The archive methods report
 * the current record and start a fresh one for the next attempt.
 */
package cn.jiguang.verifysdk.b;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.f.Logger;
import cn.jiguang.verifysdk.f.StringUtils;

public class VerifySession {

    public Context context;
    public ServerConfig config;
    public Step currentStep;
    private final Handler handler;
    public long timeout;
    public boolean started = false;
    public String operator;
    public boolean finished = false;
    private VerifyListener listener;

    public String message;
    /**
     * When true, the login authorization callback closes SessionGuard itself.
     */
    public boolean autoDispatch = true;
    /**
     * pickCarrier and deliverResult read it without a null check, so it must be set before they
     * run.
     */
    public TokenRecord record;

    /**
     * The handler is not checked here; the post methods need it non-null.
     */
    public VerifySession(Context context, Handler handler, Step step, long timeout) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }

        this.handler = handler;
        this.currentStep = step;
        this.timeout = timeout;
    }

    /**
     * Returns the preferred carrier if its slot is still empty, otherwise the first empty one in
     * CT, CM, CU order, or null when all three are set; e.g. prior "CM" with cmResult set and
     * ctResult empty gives "CT".
     */
    public String pickCarrier(String priorCarrier) {
        if ("CT".equals(priorCarrier)) {
            // 首选电信
            if (record.ctResult == null) {
                return "CT";
            }
        } else if ("CM".equals(priorCarrier)) {
            // 首选移动
            if (record.cmResult == null) {
                return "CM";
            }
        } else if ("CU".equals(priorCarrier)) {
            // 首选联通
            if (record.cuResult == null) {
                return "CU";
            }
        }

        if (record.ctResult == null) {
            return "CT";
        } else if (record.cmResult == null) {
            return "CM";
        } else if (record.cuResult == null) {
            return "CU";
        }

        return null;
    }

    public void finish() {
        finished = true;
    }

    /**
     * For codes 2001 and 6001 the per-carrier details are appended, e.g. "fail" and "X" yield
     * "fail:X".
     */
    public void deliverResult(int code) {
        Logger.info("JVerificationInterface", "code=" + code + " msg=" + message + " detail=" + record.getMessages());
        if (listener != null) {
            if (code == 2001 || code == 6001) {
                listener.onResult(code, message + ":" + record.getMessages(), operator);
            } else {
                listener.onResult(code, message, operator);
            }
        }
    }

    public void sendDelayedMessage(int msgWhat, long delayMillis) {
        if (!finished) {
            Message msg = Message.obtain();
            msg.what = msgWhat;
            msg.obj = this;
            handler.sendMessageDelayed(msg, delayMillis);
        } else {
            Logger.warn("JVerificationInterface", "alreadyDone， what=" + msgWhat + " token=" + record.getRecordToken());
        }
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    /**
     * Code 2000 turns the message into a hashed tid; any other code copies the message into the
     * record and leaves tid empty. markEnd runs before report so lasts is included, and the new
     * record's event time is in seconds.
     */
    public void archiveRecordForToken() {
        if (this.record != null && this.record.getEventTime() > 0) {
            String tid = "";
            if (this.record.code != 2000) {
                this.record.message = message;
            } else {
                tid = StringUtils.hash(message);
            }
            this.record.markEnd();
            this.record.tid = tid;
            this.record.report(context);
            this.record = new TokenRecord(currentStep, System.currentTimeMillis() / 1000, timeout);
        }
    }

    public void cancelPending(int what) {
        if (handler != null) {
            handler.removeMessages(what, this);
        }
    }

    /**
     * Same as the token variant, with 6000 selecting the hashed tid.
     */
    public void archiveRecordForPreLogin() {
        if (this.record != null && this.record.getEventTime() > 0) {
            String tid = "";
            if (this.record.code != 6000) {
                this.record.message = message;
            } else {
                tid = StringUtils.hash(message);
            }
            this.record.markEnd();
            this.record.tid = tid;
            this.record.report(context);
            this.record = new TokenRecord(currentStep, System.currentTimeMillis() / 1000, timeout);
        }
    }

    public void sendMessage(int msgWhat) {
        if (!finished) {
            Message msg = Message.obtain();
            msg.what = msgWhat;
            msg.obj = this;
            handler.sendMessage(msg);
        } else {
            Logger.warn("JVerificationInterface", "alreadyDone， what=" + msgWhat + " token=" + record.getRecordToken());
        }
    }

    /**
     * Copies the message unless the code is 7001, and sets no tid.
     */
    public void archiveRecordForLogin() {
        if (this.record != null && this.record.getEventTime() > 0) {
            if (this.record.code != 7001) {
                this.record.message = message;
            }
            this.record.markEnd();
            this.record.report(context);
            this.record = new TokenRecord(currentStep, System.currentTimeMillis() / 1000, timeout);
        }
    }

    public enum Step {
        GetToken,
        PreLogin,
        LoginAuth
    }

}
