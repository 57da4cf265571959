// Stand-in for the vendor's edit mode: the platform action mode it is shown through, under the
// vendor's type.
package miui.v5.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class EditActionMode extends ActionMode {
    private final ActionMode mode;

    public EditActionMode(ActionMode mode) {
        this.mode = mode;
    }

    @Override
    public void setTitle(CharSequence title) {
        mode.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        mode.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mode.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        mode.setSubtitle(resId);
    }

    @Override
    public void setCustomView(View view) {
        mode.setCustomView(view);
    }

    @Override
    public void invalidate() {
        mode.invalidate();
    }

    @Override
    public void finish() {
        mode.finish();
    }

    @Override
    public Menu getMenu() {
        return mode.getMenu();
    }

    @Override
    public CharSequence getTitle() {
        return mode.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mode.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return mode.getCustomView();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mode.getMenuInflater();
    }

    /** The mode's button of this id (button1 leaves, button2 checks all) as a menu item. */
    public void setButton(int id, int textRes) {
        MenuItem item = mode.getMenu().findItem(id);
        if (item == null) {
            mode.getMenu().add(0, id, 0, textRes);
        } else {
            item.setTitle(textRes);
        }
    }
}
