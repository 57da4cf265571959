// Stand-in for the vendor's editable list: a ListView whose selection mode hands its callbacks an
// EditActionMode.
package miui.v5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import miui.v5.view.EditActionMode;

public class EditableListView extends ListView {
    private EditActionMode editMode;
    private EditableListViewListener editListener;

    /** The platform's selection callbacks, and one for checking or unchecking all rows at once. */
    public interface EditableListViewListener extends AbsListView.MultiChoiceModeListener {
        void onBatchCheckedStateChanged(ActionMode mode, boolean checked);
    }

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ActionMode startActionMode(final ActionMode.Callback callback) {
        super.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                editMode = new EditActionMode(mode);
                return callback.onCreateActionMode(editMode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(editMode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(editMode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(editMode);
                editMode = null;
            }
        });
        return editMode;
    }

    public boolean isInActionMode() {
        return editMode != null;
    }

    public void setMultiChoiceModeListener(EditableListViewListener listener) {
        editListener = listener;
        setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
        super.setMultiChoiceModeListener(listener);
    }

    public void exitEditMode() {
        if (editMode != null) {
            editMode.finish();
        }
    }

    public void checkAll() {
        for (int i = 0; i < getCount(); i++) {
            setItemChecked(i, true);
        }
        editListener.onBatchCheckedStateChanged(editMode, true);
    }

    public void checkNothing() {
        clearChoices();
        requestLayout();
        editListener.onBatchCheckedStateChanged(editMode, false);
    }
}
