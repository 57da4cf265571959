// Stand-in for the vendor's drop-down: a focusable popup as wide as its anchor's screen.
package miui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class DropDownPopupWindow extends PopupWindow {
    public DropDownPopupWindow(Context context, View contentView) {
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }
}
