// Stand-in for the vendor's activity base, which offers its action bar (null without one).
package miui.v5.app;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

public class MiuiActivity extends Activity {
    public MiuiActionBar getMiuiActionBar() {
        final ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new MiuiActionBar() {
            @Override
            public void setCustomView(View view) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view);
            }

            @Override
            public void setCustomView(View view, ActionBar.LayoutParams params) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view, params);
            }
        };
    }
}
