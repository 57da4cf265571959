// Stand-in for the vendor's extra settings: the device name is the system's device_name setting,
// or the model when there is none.
package miui.provider;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class ExtraSettings {
    private ExtraSettings() {
    }

    public static final class System {
        private System() {
        }

        public static String getDeviceName(Context context) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return name == null || name.isEmpty() ? Build.MODEL : name;
        }
    }
}
