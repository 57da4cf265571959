// Stand-in for the vendor's action bar: what the app calls on it (MiuiActionBarImpl is the bar).
package miui.v5.app;

import android.app.ActionBar;
import android.view.View;

public interface MiuiActionBar {
    void setCustomView(View view);

    void setCustomView(View view, ActionBar.LayoutParams params);
}
