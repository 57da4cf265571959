package com.miui.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.sharesdk.ShareWrapper;
import com.miui.transfer.activity.ConfirmAcceptActivity;
import com.miui.transfer.activity.DataHelper;
import com.miui.transfer.activity.ReceiveService;
import com.miui.transfer.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The second instance of NearbyTransferTest, run in its own process: it receives as the service's
 * "receive" action does and prints "PEER" lines. With -Dpeer.mode=decline it first turns on "ask
 * before receiving" in the settings and declines the sender; with cancel it cancels the first record
 * once its bytes arrive. It runs one main-thread task at a time, so it acts between two chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingPeer {
    @Test
    public void receive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean decline = "decline".equals(System.getProperty("peer.mode"));
        boolean cancel = "cancel".equals(System.getProperty("peer.mode"));
        if (decline) {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            CheckBoxPreference confirm = (CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_RECEIVE_CONFIRM);
            confirm.performClick(settings.getPreferenceScreen());
        }
        Robolectric.buildService(ReceiveService.class, new Intent("com.miui.transfer.action.receive"))
                .create().startCommand(0, 1);
        System.out.println("PEER HOSTING");
        int expected = Integer.getInteger("peer.records", 0);
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            for (ShareRecord record : DataHelper.getInstance().getRecords()) {
                if (cancel && record.getStatus() == ShareRecord.Status.PROCESSING) {
                    ShareWrapper.getInstance().cancelShareRecord(record.getDeviceId(), record.getShareId());
                }
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && decline) {
                ConfirmAcceptActivity dialog = Robolectric.buildActivity(ConfirmAcceptActivity.class, started).setup().get();
                dialog.findViewById(android.R.id.button2).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(500);
                System.out.println("PEER DECLINED " + DataHelper.getInstance().getTotalNum());
                return;
            }
            if (DataHelper.getInstance().getTotalNum() >= expected && expected > 0 && DataHelper.getInstance().isFinished()) {
                for (ShareRecord record : DataHelper.getInstance().getRecords()) {
                    String path = record.getItem().getFilePath();
                    System.out.println("PEER " + record.getStatus() + " " + record.getItem().getName() + " "
                            + (path == null ? "-" : sha256(new File(path))));
                }
                // the last result goes to the sender once this main thread has run its listeners
                for (int i = 0; i < 50; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                return;
            }
        }
        System.out.println("PEER TIMEOUT");
    }

    static String sha256(File file) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }
}
