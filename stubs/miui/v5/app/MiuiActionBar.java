// Stand-in for the vendor's action bar: what the app calls on it. The platform's action bar is not
// one, so code that asks whether the activity's bar is the vendor's gets no.
package miui.v5.app;

import android.app.ActionBar;
import android.view.View;

public interface MiuiActionBar {
    void setCustomView(View view);

    void setCustomView(View view, ActionBar.LayoutParams params);
}
