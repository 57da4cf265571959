package com.miui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.miui.transfer.activity.GuideActivity;
import com.miui.transfer.activity.ReceiveActivity;
import com.miui.transfer.activity.ReceiveService;
import com.miui.transfer.activity.SharedListActivity;
import com.miui.transfer.components.picker.AppEntry;
import com.miui.transfer.components.picker.ApkPickerActivity;
import com.miui.transfer.components.records.ShareItem;
import com.miui.transfer.utils.ShareRecordSqliteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The history, app picker and guide screens. */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void historyFiltersByTypeAndDeletes() {
        ShareRecordSqliteHelper helper = new ShareRecordSqliteHelper(app);
        helper.insertShareRecord(record(ShareRecord.ShareType.SEND, "sent.txt"));
        helper.insertShareRecord(record(ShareRecord.ShareType.RECEIVE, "got.txt"));
        SharedListActivity history = Robolectric.buildActivity(SharedListActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.share_list);
        assertEquals(1, list.getAdapter().getCount());

        history.getWindow().getDecorView().findViewById(R.id.history_header).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 2, 2);
        assertEquals(2, list.getAdapter().getCount());

        list.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, helper.getReadableDatabase().rawQuery("select * from record", null).getCount());
    }

    @Test
    public void pickerReturnsTheApkPath() throws Exception {
        File apk = new File(app.getCacheDir(), "game.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(info);

        ApkPickerActivity picker = Robolectric.buildActivity(ApkPickerActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(list.getAdapter());
        int position = 0;
        while (!((AppEntry) list.getAdapter().getItem(position)).applicationInfo.packageName.equals(info.packageName)) {
            position++;
        }
        list.getAdapter().getView(position, null, list).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(apk), shadowOf(picker).getResultIntent().getData());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void guideWalksThreePagesIntoTheTransferScreen() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        TextView title = (TextView) guide.findViewById(R.id.guide_title);
        Button next = (Button) guide.findViewById(R.id.guide_next);
        int[] titles = {R.string.guide_step1_title, R.string.guide_step2_title, R.string.guide_step3_title};
        for (int page = 0; page < 3; page++) {
            assertEquals(app.getString(titles[page]), title.getText().toString());
            next.performClick();
        }
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(ReceiveActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void tapsBeforeTheServiceConnectsLeaveTheChoice() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ReceiveService.class));
        ReceiveActivity screen = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        screen.findViewById(R.id.send).performClick();
        screen.findViewById(R.id.receive).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actions).getVisibility());
    }

    private static ShareRecord record(ShareRecord.ShareType type, String name) {
        ContentItem item = ShareItem.createContentItem(ContentType.FILE, "/sdcard/" + name);
        item.setName(name);
        item.setFilePath("/sdcard/" + name);
        item.setSize(3);
        ShareRecord record = ShareRecord.ItemShareRecord.create(type, item);
        record.setTo("peer", "Peer");
        record.setStatus(ShareRecord.Status.COMPLETED);
        return record;
    }
}
