// Stand-in for the vendor's action bar, which its framework gives every activity: the platform's
// own bar, showing a custom view once one is set. On this host ShadowVendorActivity gives it.
package miui.v5.app;

import android.app.Activity;
import android.view.View;

import com.android.internal.app.WindowDecorActionBar;

public class MiuiActionBarImpl extends WindowDecorActionBar implements MiuiActionBar {
    public MiuiActionBarImpl(Activity activity) {
        super(activity);
    }

    @Override
    public void setCustomView(View view) {
        setDisplayShowCustomEnabled(true);
        super.setCustomView(view);
    }

    @Override
    public void setCustomView(View view, LayoutParams params) {
        setDisplayShowCustomEnabled(true);
        super.setCustomView(view, params);
    }
}
