// The vendor framework's part in every activity, as on the phone the code was written for: the
// action bar that an activity makes is the vendor's (MiuiActionBarImpl), set up as the platform sets
// up its own. Named in robolectric.properties, so it holds for the tests and the start command.
package cn.sybedor.android.service;

import android.app.Activity;
import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.view.Window;

import miui.v5.app.MiuiActionBarImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowVendorActivity extends ShadowActivity {
    @Implementation
    protected void initWindowDecorActionBar() {
        Window window = realActivity.getWindow();
        window.getDecorView();
        if (realActivity.isChild() || !window.hasFeature(Window.FEATURE_ACTION_BAR)
                || ReflectionHelpers.getField(realActivity, "mActionBar") != null) {
            return;
        }
        ActionBar bar = new MiuiActionBarImpl(realActivity);
        ReflectionHelpers.setField(realActivity, "mActionBar", bar);
        bar.setDefaultDisplayHomeAsUpEnabled(ReflectionHelpers.getField(realActivity, "mEnableDefaultActionBarUp"));
        ActivityInfo info = ReflectionHelpers.getField(realActivity, "mActivityInfo");
        window.setDefaultIcon(info.getIconResource());
        window.setDefaultLogo(info.getLogoResource());
    }
}
