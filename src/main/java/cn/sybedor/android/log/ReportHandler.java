/*
 * Runs report I/O on one lowest-priority background thread through a lazily created Handler. write
 * and send only post MSG_WRITE or MSG_SEND; the thread then appends records to per-account daily
 * PrintStreams or sends each report as a UDP datagram. tcpSend instead starts its own thread for
 * an HTTP POST. After DUR_LIFE without writes or sends, MSG_QUIT closes the streams, clears the
 * singleton and stops the thread. sLocker orders posting against that exit, so a message is never
 * left on a quitting instance.
 */
package cn.sybedor.android.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.sybedor.android.utils.HttpUtil;
import cn.sybedor.android.utils.NetworkHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ReportHandler extends Handler {
    private static final String LOG_TAG = "ReportWriter";

    private static final int MSG_QUIT = 1;
    private static final int MSG_WRITE = 2;

    private static final int UDP_SEND_PORT = 8080;
    private static final String UDP_SEND_HOST = "info.analysis.example";
    /**
     * Idle lifetime of the worker thread in ms (10 minutes); ONE_DAY is one day in ms.
     */
    private static final long DUR_LIFE = 600000;
    private static final long ONE_DAY = 86400000;
    private static final int MSG_SEND = 3;

    private static final int MSG_CLOSE = 4;
    public static final String SEND_URL = "http://info.example";
    public static final String SEND_USERAGENT = "sampleapp; android";

    private static volatile ReportHandler sInstance;
    private final Context mContext;
    /**
     * Touched only on the handler thread. A failed open stores null, so writes for that account
     * are skipped until close() empties the map.
     */
    private HashMap<String, PrintStream> mPrinters = new HashMap<String, PrintStream>();
    private Date mCurrentDate;
    /**
     * End of the current local day in ms. It starts at 0, so the first checkPrinter call always
     * sets up a day.
     */
    private long mValidTime;

    private static final ReentrantLock sLocker = new ReentrantLock();

    private static ReportHandler getInstance(Context context) {
        ReportHandler result = sInstance;
        if (result == null) {
            synchronized (ReportHandler.class) {
                result = sInstance;
                if (result == null) {
                    HandlerThread thread = new HandlerThread("Report writer",
                            android.os.Process.THREAD_PRIORITY_LOWEST);
                    thread.start();
                    result = new ReportHandler(context, thread.getLooper());
                    sInstance = result;
                }
            }
        }
        return result;
    }

    /**
     * Posting under sLocker pairs with exit(): either the message is queued before exit checks for
     * pending work, which makes exit return, or exit has already cleared sInstance and getInstance
     * starts a fresh thread.
     */
    public static void write(Context context, AbsReport report) {
        sLocker.lock();
        try {
            getInstance(context).obtainMessage(MSG_WRITE, report).sendToTarget();
        } finally {
            sLocker.unlock();
        }
    }

    public static void send(Context context, AbsReport report) {
        sLocker.lock();
        try {
            getInstance(context).obtainMessage(MSG_SEND, report).sendToTarget();
        } finally {
            sLocker.unlock();
        }
    }

    /**
     * Starts a new thread per call and makes up to 3 POST attempts, stopping after the first one
     * that throws nothing. It does not use the handler or the lock.
     */
    public static void tcpSend(final Context context, final AbsReport report) {
        new Thread() {
            @Override
            public void run() {
                String sendStr = report.getSendStr(context, false);
                for (int i = 0; i < 3; ++i) {
                    try {
                        HttpUtil.postString(cn.sybedor.android.sdk.internal.Constants.host(SEND_URL), sendStr, SEND_USERAGENT);
                        break;
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Failed send tcp data.", e);
                    }
                }
            }
        }.start();
    }

    public ReportHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
    }

    /**
     * Rolls over when the time reaches the end of the stored day, or when the clock has moved back
     * before its start. It closes open streams, sets mCurrentDate to local midnight, and sets
     * mValidTime to the next midnight, dropping the leftover milliseconds. MSG_CLOSE is scheduled
     * for then: a call at 18:00 schedules it 6 hours ahead.
     */
    private void checkPrinter() {
        long current = System.currentTimeMillis();
        if (current >= mValidTime || current < mValidTime - ONE_DAY) {
            close();
            Date tempDate = new Date(current);
            tempDate.setHours(0);
            tempDate.setMinutes(0);
            tempDate.setSeconds(0);
            mCurrentDate = tempDate;
            mValidTime = (tempDate.getTime() / 1000) * 1000 + ONE_DAY;
            sendEmptyMessageDelayed(MSG_CLOSE, mValidTime - current);
        }
    }

    /**
     * Reuses the account's stream for the current day; otherwise opens the day's record file in
     * append mode with autoflush.
     */
    private PrintStream init(String account) {
        checkPrinter();
        if(mPrinters.containsKey(account)) {
            return mPrinters.get(account);
        }

        PrintStream result = null;
        try {
            File file = ReportFactory.getRecordFile(mContext, mCurrentDate, account);
            result = new PrintStream(new FileOutputStream(file, true), true);
            // A new or empty file begins with an EnvReport line before any other record.
            if(file.length() <= 0) {
                doWrite(result, new EnvReport(mContext, account));
            }
        } catch (Throwable e) {
            Log.w(LOG_TAG, "Faied create log printer.", e);
        } finally {
            mPrinters.put(account, result);
        }
        return result;
    }

    private void close() {
        if (!mPrinters.isEmpty()) {
            // Works from a copy and clears the map first, so closing streams never touches the
            // live map and a failed close leaves nothing stale behind.
            HashMap<String, PrintStream> temp = new HashMap<String, PrintStream>(mPrinters);
            mPrinters.clear();

            for (PrintStream v : temp.values()) {
                if (v != null) {
                    try {
                        v.close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Writes nothing when either argument is null, when the report is not meant to be stored, or
     * when serialization gives null or an empty string.
     */
    private void doWrite(PrintStream printer, AbsReport store) {
        if (store == null || printer == null) {
            return;
        }
        
        if(store.isNeedStore()) {
            String text = ReportFactory.getRecordString(store, mContext);
            if (!TextUtils.isEmpty(text)) {
                printer.println(text);
            }
        }
    }
    
    /**
     * Rechecks the UDP flag and the network on the handler thread, since conditions may have
     * changed after posting. Each report uses a new socket, closed in finally, and one UTF-8
     * datagram.
     */
    private void doSend(AbsReport data) throws IOException {
        if(data != null
                && data.isUdpDirectSend()
                && NetworkHelpers.isNetworkAvailable(mContext)) {
            String sendStr = data.getSendStr(mContext, true);
            DatagramSocket socket = new DatagramSocket();
            try {
                java.net.InetSocketAddress add = cn.sybedor.android.sdk.internal.Constants.address(UDP_SEND_HOST, UDP_SEND_PORT);
                byte[] buf = sendStr.getBytes("UTF-8");
                DatagramPacket packet = new DatagramPacket(buf, buf.length, add);
                socket.send(packet);
            } finally {
                socket.close();
            }
        }
    }

    /**
     * Each write or send restarts the idle countdown by replacing any pending MSG_QUIT.
     */
    private void scheduleQuit() {
        removeMessages(MSG_QUIT);
        sendEmptyMessageDelayed(MSG_QUIT, DUR_LIFE);
    }

    /**
     * Returns without quitting if writes or sends are still queued; handling them calls
     * scheduleQuit again. After the looper quits, getRecordFiles is called for its deletion of
     * expired record files, and its list is ignored.
     */
    private void exit() {
        sLocker.lock();
        try {
            if (hasMessages(MSG_WRITE) || hasMessages(MSG_SEND)) {
                return;
            }
            close();
            sInstance = null;
        } finally {
            sLocker.unlock();
        }

        Looper looper = getLooper();
        if (looper != null) {
            looper.quit();
        }
        ReportFactory factory = ReportFactory.getInstance(mContext);
        factory.getRecordFiles();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_QUIT:
            exit();
            break;
        case MSG_WRITE:
            try {
                AbsReport info = (AbsReport) msg.obj;
                PrintStream printer = init(info.getAccount());
                doWrite(printer, info);
            } catch (Throwable e) {
            }
            scheduleQuit();
            break;
        case MSG_SEND:
            try {
                AbsReport data = (AbsReport) msg.obj;
                doSend(data);
            } catch (Throwable t) {
            }
            scheduleQuit();
            break;
        case MSG_CLOSE:
            // Closes the day's streams at midnight; the next write reopens them through init and
            // checkPrinter under the new date.
            close();
            break;
        default:
            super.handleMessage(msg);
        }
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
