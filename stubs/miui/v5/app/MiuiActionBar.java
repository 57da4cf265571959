// Stand-in for the vendor's action bar: the platform action bar with a custom view.
package miui.v5.app;

import android.app.ActionBar;
import android.view.View;

public class MiuiActionBar {
    private final ActionBar actionBar;

    public MiuiActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setCustomView(View view) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
    }

    public void setCustomView(View view, ActionBar.LayoutParams params) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view, params);
    }
}
