/*
 * Lists share records from the "record" table and lets the user filter, open, share or delete
 * them. The index mSelected drives queryHistory through initCursor, which replaces mCursor; each
 * time the filter changes, a new HistoryListAdapter is built on that cursor. MyDataSetObserver is
 * attached to the current cursor by initCursor and onResume and detached in onPause, with
 * mIsCursorRegistered tracking the state. It redraws rows and toggles the empty text. Tapping a
 * row opens the file path the adapter put in the row's tag. Multi-choice mode shares the checked
 * rows through a chooser or deletes them and requeries.
 */
package com.miui.transfer.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.channel.base.ShareRecord;
import com.miui.transfer.R;
import com.miui.transfer.components.history.HistoryListAdapter;
import com.miui.transfer.utils.FileUtils;
import com.miui.transfer.utils.ShareRecordSqliteHelper;

import java.io.File;
import java.util.ArrayList;

import miui.v5.app.MiuiActionBar;
import miui.v5.app.MiuiActivity;
import miui.v5.view.EditActionMode;
import miui.v5.widget.EditableListView;
import miui.widget.DropDownPopupWindow;

/**
 * Serves as the click listener for the header panel and as the multi-choice listener for the
 * list's contextual action mode.
 */
public class SharedListActivity extends MiuiActivity implements View.OnClickListener,
        AbsListView.MultiChoiceModeListener {

    private EditableListView mList;
    private HistoryListAdapter mAdapter;
    private SQLiteDatabase mDb;
    private ShareRecordSqliteHelper mHelper;
    /**
     * Current query result. It is closed and replaced on each filter change, and closed in
     * onDestroy.
     */
    private Cursor mCursor = null;
    private TextView mTvEmpty;
    /**
     * Tracks whether mDataSetObserver is attached to mCursor, so initCursor, onResume and onPause
     * never attach or detach it twice.
     */
    private boolean mIsCursorRegistered;
    private MyDataSetObserver mDataSetObserver = new MyDataSetObserver();
    private String mFilterPackage;
    private TextView mHeaderTitle;
    /**
     * Whether the filter dropdown is shown; updateHeaderExpand acts only when asked for the other
     * state.
     */
    private boolean mHeaderExpendOpened;
    private View mHeaderExpand;
    private DropDownPopupWindow mTitlePopupWindow;
    private ViewGroup mHeaderPanel;
    private CharSequence[] mTitleTexts;
    /**
     * Index into the spinner text array, also passed to queryHistory as the record type: 0 or 1
     * filters by type, 2 or more shows all records.
     */
    private int mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_list);
        mTitleTexts = getResources().getTextArray(R.array.miui_shared_spinner);
        MiuiActionBar actionBar = getMiuiActionBar();
        if (actionBar != null) {
            View headView = getLayoutInflater().inflate(
                    R.layout.miui_spinner_header_panel, null);
            mHeaderPanel = (ViewGroup) headView
                    .findViewById(R.id.history_header);
            mHeaderPanel.setOnClickListener(this);
            mHeaderTitle = (TextView) mHeaderPanel
                    .findViewById(R.id.spinner_header_title);
            mHeaderExpand = mHeaderPanel
                    .findViewById(R.id.spinner_header_expand_mark);
            // Starts at index 1, so the title and the first query in initCursor both use it,
            // giving records with type=1. Without an action bar mSelected stays 0 and the first
            // query returns type=0.
            mSelected = 1;
            mHeaderTitle.setText(mTitleTexts[mSelected]);

            View backBtn = headView.findViewById(R.id.header_title_holder);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            actionBar.setCustomView(headView);
        }
        mTvEmpty = (TextView) findViewById(R.id.tv_empty);
        // Must run before initCursor, because queryHistory reads mDb; initCursor also needs
        // mTvEmpty, set just above.
        initHistoryDatabase();
        initCursor();
        mList = (EditableListView) findViewById(R.id.share_list);
        mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        mList.setMultiChoiceModeListener(this);
        // The adapter holds the cursor from initCursor; a filter change replaces both rather than
        // swapping the cursor.
        mAdapter = new HistoryListAdapter(this, mCursor);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tag is the file path that HistoryListAdapter.bindView stores on each row
                // view.
                String filePath = (String) view.getTag();
                File file = new File(filePath);
                String mimeType = FileUtils.getMimeType(new File(filePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed before the database and helper it reads from.
        if (mCursor != null) {
            mCursor.close();
        }
        mDb.close();
        mHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already registered through initCursor, so the flag stops a second
        // registration on the first resume.
        if (mCursor != null && !mIsCursorRegistered) {
            registerCursor();
        }
    }

    @Override
    protected void onPause() {
        // Detaches the observer while paused, so cursor changes do not touch the views until
        // onResume attaches it again.
        if (mCursor != null && mIsCursorRegistered) {
            unregisterCursor();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open dropdown and only leaves the screen when none is shown.
        if (mHeaderExpendOpened) {
            updateHeaderExpand(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_header:
                updateHeaderExpand(!mHeaderExpendOpened);
                break;
        }
    }

    private void initHistoryDatabase() {
        mHelper = new ShareRecordSqliteHelper(this);
        // Writable, since removeItems deletes rows through mDb.
        mDb = mHelper.getWritableDatabase();
    }

    // Selections below 2 filter by record type; any other shows all records.
    private Cursor queryHistory(int selected) {
        Cursor c;
        if (selected < 2) {
            c = mDb.rawQuery("select * from record where type=" + selected
                    + " order by _id desc",
                    null);
        } else {
            c = mDb.rawQuery("select * from record order by _id desc", null);
        }
        return c;
    }

    /**
     * Returns at once when the state is unchanged. This ends the loop where dismissing the popup
     * calls onDismiss, which calls this method with false, because the flag is already false by
     * then.
     */
    private void updateHeaderExpand(boolean expandOpened) {
        if (mHeaderExpendOpened != expandOpened) {
            mHeaderExpendOpened = expandOpened;
            if (mHeaderExpendOpened) {
                mHeaderExpand.setBackgroundResource(R.drawable.common_spinner_mark_up);
                // The popup and its list are built once, on first open, and reused afterwards.
                if (mTitlePopupWindow == null) {
                    ListView list = (ListView) LayoutInflater.from(this)
                            .inflate(R.layout.miui_spinnerview, null);
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
                            .createFromResource(this,
                                    R.array.miui_shared_spinner,
                                    R.layout.miui_spinner_textview);

                    list.setAdapter(spinnerAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Closes the dropdown before switching the filter.
                            updateHeaderExpand(false);
                            CharSequence[] strings = getResources()
                                    .getTextArray(R.array.miui_shared_spinner);
                            mFilterPackage = strings[position].toString();
                            // The clicked position sets both the title and the query. For example,
                            // position 0 leads to queryHistory(0), which returns records with
                            // type=0.
                            mHeaderTitle.setText(mTitleTexts[position]);
                            mSelected = position;
                            // A new adapter is needed because initCursor closed the cursor the old
                            // adapter held.
                            initCursor();
                            mAdapter = new HistoryListAdapter(
                                    SharedListActivity.this, mCursor);
                            mList.setAdapter(mAdapter);
                        }
                    });
                    mTitlePopupWindow = new DropDownPopupWindow(this, list);
                }
                mTitlePopupWindow.setBackgroundDrawable(getResources()
                        .getDrawable(android.R.color.transparent));
                mTitlePopupWindow.showAsDropDown(mHeaderPanel);
                // Keeps the arrow and the flag in step when the popup is dismissed by other means,
                // such as a touch outside it.
                mTitlePopupWindow
                        .setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                updateHeaderExpand(false);
                            }
                        });
            } else {
                mHeaderExpand.setBackgroundResource(R.drawable.common_spinner_mark_normal);
                if (mTitlePopupWindow != null && mTitlePopupWindow.isShowing()) {
                    mTitlePopupWindow.dismiss();
                }
            }
        }
    }

    private void initCursor() {
        // The order matters: detach the observer from the old cursor, close it, query the new one,
        // set the empty text, then attach the observer to the new cursor.
        if (mCursor != null && mIsCursorRegistered) {
            unregisterCursor();
        }
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = queryHistory(mSelected);
        // getCount() forces the query to run, so the empty text reflects the real row count.
        if (mCursor.getCount() > 0) {
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mTvEmpty.setVisibility(View.VISIBLE);
        }
        registerCursor();
    }

    private void registerCursor() {
        mCursor.registerDataSetObserver(mDataSetObserver);
        mIsCursorRegistered = true;
    }

    private void unregisterCursor() {
        mCursor.unregisterDataSetObserver(mDataSetObserver);
        mIsCursorRegistered = false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The list is an EditableListView, whose action mode is cast to EditActionMode to set its
        // title.
        EditActionMode editActionMode = (EditActionMode) mode;
        String selectedAll = getResources().getQuantityString(
                R.plurals.items_selected, 1);
        String actionTitle = String
                .format(selectedAll, 1);
        // The title starts with a count of 1. onItemCheckedStateChanged() updates it.
        editActionMode.setTitle(actionTitle);
        getMenuInflater().inflate(R.menu.edit_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Both actions do their work and then end the action mode.
        if (item.getItemId() == R.id.share) {
            sendItems();
            mode.finish();
        } else if (item.getItemId() == R.id.delete) {
            removeItems();
            mode.finish();
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Updates the empty text once the mode ends, since MyDataSetObserver ignores changes while
        // the list is in action mode, as happens after a delete.
        if (mCursor.getCount() > 0) {
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
            long id, boolean checked) {
        // The title counts the rows now checked. With 3 checked, the plural string for 3 is
        // formatted with 3.
        int count = mList.getCheckedItemCount();
        String selectedAll = getResources().getQuantityString(
                R.plurals.items_selected, count);
        ((EditActionMode) mode).setTitle(String.format(selectedAll, count));
    }

    /**
     * Redraws the rows and updates the empty text when the cursor's data changes, but does nothing
     * while the list is in action mode.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (!mList.isInActionMode()) {
                mList.invalidateViews();
                if (mCursor.getCount() > 0) {
                    mTvEmpty.setVisibility(View.GONE);
                } else {
                    mTvEmpty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    protected void removeItems() {
        HistoryListAdapter adapter = (HistoryListAdapter) mList.getAdapter();
        // These ids are the rows' _id values, since a CursorAdapter takes its item ids from that
        // column.
        long[] ids = mList.getCheckedItemIds();
        if (ids != null) {
            int i = 0;
            for (i = 0; i < ids.length; i++) {
                // Deletes one row per checked id, each with its own statement.
                mDb.delete("record", "_id=?",
                        new String[] {
                                "" + ids[i]
                        });
            }
            // The loop leaves i at ids.length, so this requeries only when at least one id was
            // deleted. The empty text is updated later, by onDestroyActionMode after
            // mode.finish().
            if (i != 0) {
                mCursor.requery();
            }
        }
    }

    protected void sendItems() {
        HistoryListAdapter adapter = (HistoryListAdapter) mList.getAdapter();
        long[] ids = mList.getCheckedItemIds();
        if (ids != null) {
            ArrayList<ShareRecord> list = new ArrayList<ShareRecord>();
            int i = 0;
            for(i=0;i<ids.length;i++){
                // Loads each checked record by id through the helper, in the order of the checked
                // ids.
                list.add(mHelper.selectShareRecord(ids[i]));
            }
            Intent sendIntent = FileUtils.buildSendFile(list);
            // buildSendFile can return null; the check skips the chooser, so nothing is sent.
            if(sendIntent!=null){
                Intent chooser = Intent.createChooser(sendIntent, getString(R.string.notification_select_send_app));
                try {
                    startActivity(chooser);
                }
                catch (ActivityNotFoundException e) {
                    Log.e("SharedListActivity", "fail to view file: " + e.toString());
                }
            }
        }
    }
}
