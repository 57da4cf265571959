package cn.sybedor.mishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.transfer.activity.ReceiveService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the program under Robolectric as its host: AppHost does the phone's part (the service
 * process, the system account, the stand-in server on 127.0.0.1), the activity is created through
 * the manifest with the app's own Application, then what the screen shows is printed and saved as
 * a PNG. Not a test: the test command does not run it.
 *
 * Arguments: [activity class or intent action of the manifest [data uri]] [-o screen.png].
 * Without one, the launcher entry LogoActivity is started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        int failures = 0;
        for (Failure f : new JUnitCore().run(Start.class).getFailures()) {
            System.err.println(f.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").isEmpty() ? new String[0]
                : System.getProperty("start.args").split("\n");
        String name = LogoActivity.class.getName();
        String data = null;
        File png = new File("screen.png");
        for (int i = 0; i < args.length; i++) {
            if ("-o".equals(args[i])) {
                png = new File(args[++i]);
            } else if (name.equals(LogoActivity.class.getName()) && i == 0) {
                name = args[i];
            } else {
                data = args[i];
            }
        }
        AppHost host = new AppHost(Files.createTempDirectory("cloud").toFile());
        // the transfer screen's own service, created and bound as the phone would
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, ReceiveService.class),
                Robolectric.buildService(ReceiveService.class).create().get()
                        .onBind(new Intent(host.app, ReceiveService.class)));
        try {
            Intent intent = intent(host, name, data);
            System.out.println("start " + intent);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // let sign-in, loaders and the jobs the intent asks for run
            final int[] steps = { 0 };
            host.waitFor("the screen", () -> ++steps[0] > 100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // a screen that hands on to another of the app's screens and closes: show that one
            while (activity.isFinishing() && next != null && next.getComponent() != null
                    && host.app.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println(activity.getClass().getName() + " started " + next);
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                steps[0] = 0;
                host.waitFor("the screen", () -> ++steps[0] > 100);
                next = shadowOf(activity).getNextStartedActivity();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen of " + activity.getClass().getName() + ":");
            print(root, "  ");
            if (next != null) {
                System.out.println("it started " + next);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        } finally {
            host.stop();
        }
    }

    /** An activity of the manifest by class name, or an intent action that one of them takes. */
    private static Intent intent(AppHost host, String name, String data) throws Exception {
        PackageManager pm = host.app.getPackageManager();
        Intent intent;
        try {
            ActivityInfo info = pm.getActivityInfo(new ComponentName(host.app, name), 0);
            intent = name.equals(LogoActivity.class.getName())
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent();
            intent.setClassName(info.packageName, info.name);
            if (data != null) {
                intent.setData(Uri.parse(data));
            }
        } catch (PackageManager.NameNotFoundException e) {
            intent = new Intent(name, data == null ? null : Uri.parse(data)).setPackage(host.app.getPackageName());
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri == null) {
                throw new IllegalArgumentException("no activity of the manifest is or takes " + name);
            }
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        return intent.putExtra(Constants.EXTRA_ACCOUNT, AppHost.ACCOUNT);
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
