/*
 * A Handler that, once a dumper is set, logs each message at verbose level just before dispatching
 * it. setDumper chooses the log tag and a MessageDumper; the built-in Dumper formats a message's
 * fields, with an optional MessageLooker naming the what code. Without a dumper it behaves like a
 * plain Handler.
 */
package cn.sybedor.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

/**
 * @see android.os.Handler
 */
public class LogedHandler extends Handler {
    /**
     * Default tag, kept when setDumper gets a null or empty tag.
     */
    private String LOG_TAG = "LogedHandler";
    private MessageDumper mDumper;

    public LogedHandler() {
        super();
    }

    public LogedHandler(Callback callback) {
        super(callback);
    }

    public LogedHandler(Looper looper) {
        super(looper);
    }

    public LogedHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }

    private static class Dumper implements MessageDumper {
        private final MessageLooker mLooker;

        public Dumper(MessageLooker looker) {
            this.mLooker = looker;
        }

        @Override
        public String dumpMsg(Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append("{ what=");
            // Without a looker, what is printed as a number.
            if (mLooker == null) {
                sb.append(String.valueOf(msg.what));
            } else {
                sb.append(mLooker.msgToString(msg.what));
            }
            // Zero args and null obj, data and callback are left out, so a bare message with
            // what=3 prints as { what=3 }.
            if (msg.arg1 != 0) {
                sb.append(" arg1=").append(msg.arg1);
            }
            if (msg.arg2 != 0) {
                sb.append(" arg2=").append(msg.arg2);
            }
            if (msg.obj != null) {
                sb.append(" obj=");
                // Object and int arrays are expanded element by element instead of printing their
                // identity string.
                if (msg.obj instanceof Object[]) {
                    sb.append(Arrays.toString((Object[]) msg.obj));
                } else if (msg.obj instanceof int[]) {
                    sb.append(Arrays.toString((int[]) msg.obj));
                } else {
                    sb.append(msg.obj);
                }
            }
            // peekData avoids creating a Bundle for a message that has none, as getData would.
            if (msg.peekData() != null) {
                sb.append(" bundle=").append(msg.peekData());
            }
            if (msg.getCallback() != null) {
                sb.append(" callback=").append(msg.getCallback());
            }
            sb.append(" }");
            return sb.toString();
        }
    }

    public interface MessageLooker {
        String msgToString(int what);
    }

    public interface MessageDumper {
        String dumpMsg(Message msg);
    }

    /**
     * Wraps the looker in the default Dumper; a null looker is allowed and yields numeric what
     * codes.
     */
    public void setDumper(String dummerTag, MessageLooker looker) {
        setDumper(dummerTag, new Dumper(looker));
    }

    /**
     * A null dumper turns logging off, while a non-empty tag still replaces the current one.
     */
    public void setDumper(String dummerTag, MessageDumper dumper) {
        if (!TextUtils.isEmpty(dummerTag)) {
            this.LOG_TAG = dummerTag;
        }
        this.mDumper = dumper;
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        boolean result = super.sendMessageAtTime(msg, uptimeMillis);
        return result;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Logged before super.dispatchMessage, so the entry appears even if handling throws.
        if (this.mDumper != null) {
            Log.v(LOG_TAG, "Handle msg: " + this.mDumper.dumpMsg(msg));
        }
        super.dispatchMessage(msg);
    }
}
