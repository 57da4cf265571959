// Stand-in for the vendor's value preference: a preference that shows a value as its summary.
package miui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ValuePreference extends Preference {
    private boolean showRightArrow;

    public ValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The arrow tells the row opens another screen; this plain row has no arrow to show. */
    public void setShowRightArrow(boolean show) {
        showRightArrow = show;
    }

    public void setValue(String value) {
        setSummary(value);
    }
}
