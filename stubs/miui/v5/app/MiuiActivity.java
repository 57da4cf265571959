// Stand-in for the vendor's activity base, which offers its action bar (null without one).
package miui.v5.app;

import android.app.Activity;

public class MiuiActivity extends Activity {
    public MiuiActionBar getMiuiActionBar() {
        return (MiuiActionBar) getActionBar();
    }
}
