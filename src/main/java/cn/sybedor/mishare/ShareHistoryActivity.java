/*
 * Shows a history of file transfers and link shares, with a drop-down in a custom action bar
 * header that switches between three views. The selected tab index decides which loaders changeTab
 * restarts. Each finished loader hands its items to the adapter through onLoadFinished, which
 * matches on the loader id. An editable list keeps mSelectedItems keyed by each item's extra.
 * Sharing uses it when exactly one item is selected and sends that item's URL to a chooser;
 * deleting turns it into an "extras in (...)" selection applied to three providers. mTitleTexts
 * and mAdapter must exist before changeTab or the header code reads them.
 */
package cn.sybedor.mishare;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sybedor.android.provider.KssPreSharingInfo;
import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.sdk.model.PreShareInfo;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.MiShareItem;
import cn.sybedor.mishare.model.OnlineShareCursorLoader;
import cn.sybedor.mishare.model.OnlineShareItem;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.ReceivedShareCursorLoader;
import cn.sybedor.mishare.model.ShareTransCursorLoader;
import cn.sybedor.mishare.model.ShareTransItem;
import cn.sybedor.mishare.utils.MiShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import miui.v5.app.MiuiActionBar;
import miui.v5.view.EditActionMode;
import miui.v5.widget.EditableListView;
import miui.widget.DropDownPopupWindow;

/**
 * Acts as its own loader callback, header click handler and list item click handler, so all of
 * that wiring points back at this one instance.
 */
public class ShareHistoryActivity extends BasicActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Loader ids passed to LoaderManager and matched again in onCreateLoader and onLoadFinished;
     * they are separate from the tab indexes 0 to 2 used by changeTab.
     */
    private static final int ID_UPLOAD_TASK = 1;
    private static final int ID_DOWNLOAD_TASK = 2;
    private static final int ID_RECEIVE_WITH_OUT_DOWNLOAD = 3;
    private static final int ID_TRANS_TASK = 4;
    private static final int ID_ONLINE_SHARE = 5;
    
    /**
     * Holds the items from every running loader for the current tab; it is emptied in changeTab
     * before new loaders start.
     */
    private ShareHistoryAdapter mAdapter;
    private EditableListView mListView;
    /**
     * Current tab index, starting at 2, which loads transfers, received shares and online shares
     * together; it also indexes mTitleTexts and EVENT_TAG, so it must stay within 0 to 2.
     */
    private int mCurTab = 2;
    private View mHeaderExpand;
    private TextView mHeaderTitle;
    private ViewGroup mHeaderPanel;
    /**
     * True while the title drop-down is showing; updateHeaderExpand acts only when the requested
     * state differs from this flag.
     */
    private boolean mHeaderExpendOpened;
    private DropDownPopupWindow mTitlePopupWindow;
    private CharSequence[] mTitleTexts;

    /**
     * Selected items keyed by getExtra(); two items with the same extra share one entry, and
     * doDelete uses the keys directly as values of the extras column.
     */
    private HashMap<String, MiShareItem> mSelectedItems = new HashMap<>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing when the state is unchanged, which ends the loop where dismiss() fires
     * onDismiss and that calls back here with false.
     */
    private void updateHeaderExpand(boolean expandOpened){
        if(mHeaderExpendOpened != expandOpened){
            mHeaderExpendOpened = expandOpened;
            if(mHeaderExpendOpened){
                mHeaderExpand.setBackgroundResource(R.drawable.common_spinner_mark_up);
                // The popup and its list are built on the first open only and then reused.
                if(mTitlePopupWindow == null){
                    ListView list = (ListView)LayoutInflater.from(this).inflate(
                            R.layout.miui_spinnerview, null);
                    ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
                            .createFromResource(this, R.array.miui_shared_spinner,
                                    R.layout.miui_spinner_textview);
                    list.setAdapter(spinnerAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Closing first clears the flag, so the dismiss listener's later call
                            // returns without work.
                            updateHeaderExpand(false);
                            mHeaderTitle.setText(mTitleTexts[position]);
                            // The same position indexes both the spinner text array and EVENT_TAG,
                            // so the two must stay in step.
                            reportEvent(EVENT_TAG[position]);
                            // Passing false lets changeTab skip the reload when the user picks the
                            // tab already shown.
                            changeTab(false, position);
                        }
                    });
                    mTitlePopupWindow = new DropDownPopupWindow(this, list);
                }
                mTitlePopupWindow.setBackgroundDrawable(getResources().getDrawable
                        (android.R.color.transparent));
                mTitlePopupWindow.showAsDropDown(mHeaderPanel);
                // Resets the arrow and the flag when the popup closes some other way, such as a
                // touch outside it.
                mTitlePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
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

    @Override
    protected void initData() {
        super.initData();
        MiShareApplication.getInstance().resetNotifyCount();
        // initViews reads mTitleTexts[mCurTab], so this array must be loaded before that runs.
        mTitleTexts = getResources().getTextArray(R.array.miui_shared_spinner);
    }

    @Override
    public void initViews() {
        super.initViews();
        ActionBar actionBar = getActionBar();
        // The header is set up only on a MiuiActionBar; otherwise mHeaderPanel, mHeaderTitle and
        // mHeaderExpand stay null and the header views that use them are never installed.
        if (actionBar != null && actionBar instanceof MiuiActionBar) {
            View headView = getLayoutInflater().inflate(R.layout.share_history_header,
                    null);
            mHeaderPanel = (ViewGroup)headView.findViewById(R.id.expand_action_panel);
            mHeaderPanel.setOnClickListener(this);
            
            mHeaderTitle = (TextView)mHeaderPanel.findViewById(R.id.expand_action_title);
            mHeaderExpand = mHeaderPanel.findViewById(R.id.expand_action);
            mHeaderTitle.setText(mTitleTexts[mCurTab]);
            reportEvent(EVENT_TAG[mCurTab]);
            headView.findViewById(R.id.ab_done_btn)
                    .setOnClickListener(this);
            actionBar.setCustomView(headView);
        }

        mListView = (EditableListView) findViewById(R.id.android_list);
        mAdapter = new ShareHistoryAdapter(this, this);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.empty_view));
        mListView.setOnItemClickListener(this);
        mListView.setMultiChoiceModeListener(new ModeCallBack(this,mListView));
        // init is true so the loaders start even though mCurTab already equals the id.
        changeTab(true, mCurTab);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.expand_action_panel:
            updateHeaderExpand(!mHeaderExpendOpened);
            break;
        case R.id.ab_done_btn:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = null;
        String selection = null;
        String[] selectionArgs = null;
        String[] projection = null;
        CursorLoader cloader = null;
        switch (id) {
        case ID_UPLOAD_TASK:
            uri = TransReq.generateGroupByUri(
                    getAccount(), "extras");
            // The upload query uses a literal selection with no arguments, against the transfer
            // rows grouped by extras.
            selection = "type = 0";
            projection = ShareTransItem.getProjections();
            cloader = new ShareTransCursorLoader(this, uri, projection,
                    selection, null, null);
            break;
        case ID_DOWNLOAD_TASK: {
            uri = TransReq.generateGroupByUri(
                    getAccount(), "extras");
            // Gives "type=? and file_type=?", bound to the download type and the file file-type.
            selection = String.format("%s=? and %s=?", "type",
                    "file_type");
            selectionArgs = new String[] {
                    String.valueOf(TransItem.TYPE_DOWNLOAD),
                    String.valueOf(TransItem.FILE_TYPE_FILE) };
            projection = ShareTransItem.getProjections();
            cloader = new ShareTransCursorLoader(this, uri, projection,
                    selection, selectionArgs, null);
            break;
        }
        case ID_RECEIVE_WITH_OUT_DOWNLOAD:
            uri = KssReceiveSharingInfo.getContentUri();
            // Keeps only received rows whose state column is not 3; projection is still null here,
            // so all columns are requested.
            selection = "state <> 3";
            cloader = new ReceivedShareCursorLoader(this, uri, projection,
                    selection, null, null);
            break;
        case ID_TRANS_TASK: {
            uri = TransReq.generateGroupByUri(
                    getAccount(), "extras");
            // Filters only on file type, so both transfer directions come back.
            selection = String.format("%s=?", "file_type");
            selectionArgs = new String[] { String
                    .valueOf(TransItem.FILE_TYPE_FILE) };
            projection = ShareTransItem.getProjections();
            cloader = new ShareTransCursorLoader(this, uri, projection,
                    selection, selectionArgs, null);
            break;
        }
        case ID_ONLINE_SHARE:
            // Online shares come from the pre-sharing table, limited to rows with share_type 1.
            uri = KssPreSharingInfo.getContentUri();
            selection = "share_type = 1";
            cloader = new OnlineShareCursorLoader(this, uri, projection,
                    selection, null, null);
            break;
        default:
            break;
        }

        return cloader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case ID_UPLOAD_TASK:
        case ID_DOWNLOAD_TASK:
        case ID_TRANS_TASK:
            ShareTransCursorLoader shareLoader = (ShareTransCursorLoader) loader;
            mAdapter.setTransItems(shareLoader.getItems());
            break;
        case ID_RECEIVE_WITH_OUT_DOWNLOAD:
            ReceivedShareCursorLoader receiveLoader = (ReceivedShareCursorLoader) loader;
            mAdapter.setReceivedItems(receiveLoader.getItems());
            break;
        case ID_ONLINE_SHARE:
            OnlineShareCursorLoader onlineLoader = (OnlineShareCursorLoader) loader;
            mAdapter.setOnlineShareItems(onlineLoader.getItems());
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected int getContentViewID() {
        return R.layout.activity_share_history;
    }
    
    /**
     * Keeps mSelectedItems in line with the list's edit-mode checks and drives the action mode
     * menu, title and select-all button.
     */
    private class ModeCallBack implements EditableListView.EditableListViewListener {
        private EditActionMode mActionMode;
        private Context mContext;
        private EditableListView mList;
        
        public ModeCallBack(Context context,EditableListView list){
            mContext = context;
            mList = list;
        }
        
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            // Toggles the map entry by its extra and ignores the checked flag, so it assumes each
            // callback is a single flip for that item.
            MiShareItem item = (MiShareItem) mList.getItemAtPosition(position);
            if(mSelectedItems.get(item.getExtra()) != null){
                mSelectedItems.remove(item.getExtra());
                reportEvent("unselect");
            } else {
                mSelectedItems.put(item.getExtra(), item);
                reportEvent("select");
            }
            if (mActionMode != null) {
                // invalidate leads to onPrepareActionMode, which refreshes the menu state and the
                // title count.
                mActionMode.invalidate();
            }

        }

        @Override
        public void onBatchCheckedStateChanged(ActionMode mode, boolean checked) {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.action_delete:
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.delete_confirm_title)
                        .setMessage(R.string.delete_confirm_message)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // doDelete runs before exitEditMode because ending edit
                                        // mode reaches onDestroyActionMode, which clears
                                        // mSelectedItems.
                                        doDelete();
                                        mList.exitEditMode();
                                    }
                                }).setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        mList.exitEditMode();
                                    }
                                }).create().show();
                break;
            case R.id.action_share:
                doShare();
                break;
            case android.R.id.button1:
                mList.exitEditMode();
                break;
            case android.R.id.button2:
                // Toggles on counts. With 3 of 5 rows checked, it checks all 5 and refills the map
                // from the adapter; with 5 of 5 checked, it empties the map and unchecks
                // everything.
                if (mList.getCheckedItemCount() < mList.getCount()) {
                    mList.checkAll();
                    reportEvent("select_all");
                    doSelectAll();
                } else {
                    mSelectedItems.clear();
                    reportEvent("unselect_all");
                    mList.checkNothing();
                }
                if (mActionMode != null) {
                    mActionMode.invalidate();
                }
                break;
            default:
                return false;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so that updateMenu and the select handlers can set the title and button labels.
            mActionMode = (EditActionMode) mode;
            ((Activity) mContext).getMenuInflater().inflate(
                    R.menu.share_history_edit, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection whenever edit mode ends, so the next session starts empty.
            mSelectedItems.clear();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int checkedCount = mList.getCheckedItemCount();
            updateMenu(menu, checkedCount);
            return true;
        }

        private void updateMenu(Menu menu, int checkCount) {
            // Delete needs at least one checked row and share needs exactly one; doShare repeats
            // this check with toasts.
            menu.findItem(R.id.action_delete).setEnabled(checkCount > 0);
            menu.findItem(R.id.action_share).setEnabled(checkCount == 1);
            if (checkCount == 0) {
                mActionMode.setTitle(R.string.select_items);
            } else {
                // For example, checkCount 2 picks the plural form for 2, and that format is filled
                // with 2.
                String format = mContext.getResources().getQuantityString(
                        R.plurals.items_selected,
                        checkCount);
                String title = String.format(format, checkCount);
                mActionMode.setTitle(title);
            }
            // The second button reads select-all until every row is checked, matching the toggle
            // in onActionItemClicked.
            if (checkCount < mList.getCount()) {
                mActionMode.setButton(android.R.id.button2,
                        R.string.select_all);
            } else {
                mActionMode.setButton(android.R.id.button2,
                        R.string.deselect_all);
            }
        }
        
    }
    
    /**
     * Resolves a URL for the single selected item by its type and hands it to doSend. A transfer
     * item has no URL of its own, so its publiclink_id is read from its extras and looked up in
     * the received table for downloads or the pre-sharing table otherwise; the column names differ
     * between those two tables.
     */
    private void doShare() {
        reportEvent("share_history");
        if (mSelectedItems.size() == 0) {
            showMsgToast(R.string.share_select_none);
        } else if (mSelectedItems.size() > 1) {
            showMsgToast(R.string.share_select_many);
        } else {
            Set<String> keys = mSelectedItems.keySet();
            // The size check above guarantees exactly one key, so a one-slot array is enough.
            String keysArray[] = new String[1];
            keys.toArray(keysArray);
            MiShareItem item = mSelectedItems.get(keysArray[0]);
            String url = null;
            if (item != null) {
                if (item instanceof OnlineShareItem) {
                    OnlineShareItem onlineItem = (OnlineShareItem)item;
                    url = onlineItem.getUrl();
                } else if (item instanceof ReceivedItem) {
                    ReceivedItem reItem = (ReceivedItem)item;
                    url = reItem.getUrl();
                } else if (item instanceof ShareTransItem) {
                    ShareTransItem taskItem = (ShareTransItem)item;
                    String publicID = PreShareInfo.getExtra(taskItem.getExtra()
                            , "publiclink_id");
                    if (taskItem.getTransType() == TransItem.TYPE_DOWNLOAD) {
                        Cursor cursor = getContentResolver().query(
                                KssReceiveSharingInfo.getContentUri(), null,
                                "publicLinkId = ?",
                                new String[] { String.valueOf(publicID) },
                                null);
                        // Only the first matching row is used, and the cursor is closed whether or
                        // not a row was found.
                        if (cursor != null && cursor.moveToFirst()) {
                            url = new ReceivedItem(cursor).getUrl();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        Cursor cursor = getContentResolver().query(
                                KssPreSharingInfo.getContentUri(), null
                                , "publiclink_id = ?",
                                new String[] { String.valueOf(publicID) },
                                null);
                        if (cursor != null && cursor.moveToFirst()) {
                            url = new OnlineShareItem(cursor).getUrl();
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            // With no URL found, nothing further happens.
            if (!TextUtils.isEmpty(url)) {
                doSend(url);
            }
        }
    }

    private void doSend(String url) {
        // Wraps the URL in the share_template text and opens a chooser for any app that takes
        // plain text.
        if (!TextUtils.isEmpty(url)) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_template, url));
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.share_choice_tips)));
        }
    }
    
    private void doSelectAll() {
        // Replaces the map with every item the adapter holds, keyed by extra; a null list leaves
        // it empty.
        mSelectedItems.clear();
        ArrayList<MiShareItem> items = mAdapter.getAllItems();
        if (items != null) {
            for (MiShareItem item : items)
                mSelectedItems.put(item.getExtra(), item);
        }
    }

    public void changeTab(boolean init, int id) {
        // Reselecting the current tab is ignored unless init is set.
        if (!init && mCurTab == id)
            return;
        mCurTab = id;
        LoaderManager manager = getLoaderManager();
        // All five loaders are destroyed first so a loader from the previous tab cannot deliver
        // into the cleaned adapter.
        manager.destroyLoader(ID_UPLOAD_TASK);
        manager.destroyLoader(ID_TRANS_TASK);
        manager.destroyLoader(ID_DOWNLOAD_TASK);
        manager.destroyLoader(ID_RECEIVE_WITH_OUT_DOWNLOAD);
        manager.destroyLoader(ID_ONLINE_SHARE);
        mAdapter.clean();
        // Tab 0 loads uploads and online shares, tab 1 loads downloads and received shares, and
        // tab 2 loads all file transfers, received shares and online shares; any other id leaves
        // the list empty.
        switch (id) {
        case 0:
            manager.restartLoader(ID_UPLOAD_TASK, null, this);
            manager.restartLoader(ID_ONLINE_SHARE, null, ShareHistoryActivity.this);
            break;
        case 1:
            manager.restartLoader(ID_DOWNLOAD_TASK, null, this);
            manager.restartLoader(ID_RECEIVE_WITH_OUT_DOWNLOAD, null, this);
            break;
        case 2:
            manager.restartLoader(ID_TRANS_TASK, null, this);
            manager.restartLoader(ID_RECEIVE_WITH_OUT_DOWNLOAD, null, this);
            manager.restartLoader(ID_ONLINE_SHARE, null, ShareHistoryActivity.this);
            break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Returns false, so a long press is not consumed here.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes the open drop-down first, and only a second press leaves the activity.
        if (mHeaderExpendOpened) {
            updateHeaderExpand(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds one selection from every selected key and applies it to three places: received shares
     * and pre-sharing rows are deleted, while transfer rows are set to the deleted state through
     * TransportHelper. Any exception is caught and discarded, so later steps may not run.
     */
    private void doDelete() {
        try {
            if (mSelectedItems.size() > 0) {
                StringBuilder builder = new StringBuilder();
                // For keys a and b this yields extras in ('a','b'), with each key quoted by
                // sqlEscapeString.
                builder.append("extras").append(" in (");
                boolean isFirst = true;
                Set<String> keys = mSelectedItems.keySet();
                NotificationManager notificationManager = (NotificationManager)
                        this.getSystemService(NOTIFICATION_SERVICE);
                for (String path : keys) {
                    if (!isFirst) {
                        builder.append(",");
                    }
                    // Cancels the notification whose id is the absolute value of the key's hash
                    // code.
                    notificationManager.cancel(
                            Math.abs(path.hashCode()));
                    builder.append(DatabaseUtils.sqlEscapeString(path));
                    isFirst = false;
                }
                builder.append(")");
                String selection = builder.toString();
                getContentResolver().delete(
                        KssReceiveSharingInfo.getContentUri(), selection, null);

                getContentResolver().delete(
                        KssPreSharingInfo.getContentUri(), selection, null);
                TransportHelper helper = new TransportHelper(
                        getContentResolver());
                helper.setState(TransItem.getContentUri(),
                        TransItem.STATE_DELETED,
                        selection, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 用于点击列表时的行为， 如果是上传或者已下载下来后， 点击可以打开文件。
     * 
     * @see android.widget.AdapterView.OnItemClickListener
     *      #onItemClick(android.widget.AdapterView, android.view.View, int,
     *      long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Online shares and null items are ignored. Transfers open only when complete, and
        // received items open only in the downloaded or restored state.
        MiShareItem item = (MiShareItem) mAdapter.getItem(position);
        // 获取当前的Item项是在线分享，那么不做任何动作。
        if (item == null || item instanceof OnlineShareItem) {
            return;
        }
        if (item instanceof ShareTransItem) {
            ShareTransItem transItem = (ShareTransItem) item;
            // A transfer counts as finished only when mCompleteCount equals mTotal; unfinished
            // ones do nothing on click.
            if (transItem.mCompleteCount == transItem.mTotal) {
                if (transItem.getTransType() == TransItem.TYPE_DOWNLOAD) {
                    String path = IReceiveDefines.DOWNLOAD_PATH;
                    String to = transItem.getTo();
                    if (!TextUtils.isEmpty(to)) {
                        // Opens the folder holding the target file; without a target, the default
                        // download path is used.
                        path = new File(to).getParentFile().getAbsolutePath();
                    }
                    // Download paths are opened with false and upload or restore paths with true,
                    // the same split the received-item branch uses.
                    MiShareHelper.doOpen(this, false, path);
                } else if (transItem.getTransType() == TransItem.TYPE_UPLOAD) {
                    String path = "/[ShareBox]/[Receive]";
                    String to = transItem.getTo();
                    if (!TextUtils.isEmpty(to)) {
                        path = new File(to).getParentFile().getAbsolutePath();
                    }
                    MiShareHelper.doOpen(this, true, path);
                }
            }
        } else if (item instanceof ReceivedItem) {
            ReceivedItem recItem = (ReceivedItem) item;
            // A downloaded item opens under the local download path plus its name, a restored item
            // opens under the share box receive path, and other states do nothing.
            if (recItem.getState() == KssReceiveSharingInfo.STATE_DOWNLOAD) {
                MiShareHelper.doOpen(this, false,
                        IReceiveDefines.DOWNLOAD_PATH + recItem.getName());
            } else if (recItem.getState() == KssReceiveSharingInfo.STATE_RESTORE) {
                MiShareHelper.doOpen(this, true,
                        "/[ShareBox]/[Receive]/"
                                + recItem.getName());
            }
            
        }
    }

    @Override
    public String getPageName() {
        // Returns the fixed page name "history".
        return "history";
    }

    /**
     * Event names indexed by tab position 0 to 2, in the same order as the spinner titles.
     */
    private static final String[] EVENT_TAG = {
        "view_send_history",
        "view_received_history",
        "view_all_history"
    };
    
}
