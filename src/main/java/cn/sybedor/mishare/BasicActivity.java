/*
 * Base for the app's activities. It keeps the current account string, read from saved state or the
 * launching intent, and copies it into every intent it starts. Service work goes through doAction
 * or callAfterReady, which defer until the service manager is ready and then call
 * afterServiceReady with the same id and args for subclasses to branch on. It also runs one
 * managed progress dialog whose message is picked per showing, posts toasts on the UI thread, and
 * reports a page "show" in onStart and "hide" in onStop. An "action_exit" broadcast finishes every
 * instance that is still registered.
 */
package cn.sybedor.mishare;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import cn.sybedor.android.log.AbsReport;
import cn.sybedor.android.log.ReportFactory;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.collect.EventReport;
import cn.sybedor.collect.PageReport;
import cn.sybedor.mishare.model.IDataCollector;
import cn.sybedor.mishare.utils.ToastUtil;

public abstract class BasicActivity extends Activity implements
		DialogInterface.OnCancelListener, View.OnClickListener, IDataCollector {

	/**
	 * Id of the managed progress dialog, shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS = 1001;
	/**
	 * Bundle key for the string resource id of the progress message.
	 */
	private static final String KEY_MSG_ID = "msg_id";

	/**
	 * Restored from saved state when present, otherwise taken from the intent, and replaced in
	 * onNewIntent.
	 */
	private String mAccount;
	private ToastUtil mToastUtil;
	private ServiceManager mServiceManager;
	private ReportFactory mReportFactory;

	/**
	 * Does the same as callAfterReady: nothing happens until the service manager reports ready,
	 * then afterServiceReady receives the id and args unchanged.
	 */
	protected void doAction(final int id, final Object... args) {
		mServiceManager.callAfterReady(new ServiceManager.Callback() {

			@Override
			public void onServiceReady(ServiceManager manager) {
				BasicActivity.this.afterServiceReady(manager, id, args);
			}

		});
	}

	/**
	 * Does nothing by default. Subclasses override it and switch on id.
	 */
	protected void afterServiceReady(ServiceManager manager, int id,
			Object... args) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the intent, so a recreated activity keeps the account it
		// had rather than the one it was first launched with.
		if (savedInstanceState != null) {
			mAccount = savedInstanceState.getString(Constants.EXTRA_ACCOUNT);
		} else {
			mAccount = getAccountFromIntent(getIntent());
		}
		MiShareApplication app = (MiShareApplication) getApplication();
		mServiceManager = app.getServiceManager();
		mToastUtil = app.getToastUtil();
		// The layout is set before initData and initViews, so both hooks can look up views.
		setContentView(getContainerViewId());

		// Paired with unregisterReceiver in onDestroy, so a broadcast reaches only activities not
		// yet destroyed.
		registerReceiver(mExitReceiver, new IntentFilter("action_exit"));

		mReportFactory = ReportFactory.getInstance(this);

		initData();
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Together with the "hide" report in onStop, this brackets each period in which the page
		// is visible.
		reportPage(mAccount, getPageName(), "show", null);
	}

	protected String getAccount() {
		return mAccount;
	}

	protected void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}

	protected void initData() {
	}

	protected void initViews() {
	}

	protected abstract int getContentViewID();

	/**
	 * Defaults to getContentViewID. A subclass can override it to use a different layout.
	 */
	protected int getContainerViewId() {
		return getContentViewID();
	}

	/**
	 * If the id is not found, null is returned and no listener is set.
	 */
	protected View setupOnClick(int viewID) {
		View v = findViewById(viewID);
		if (v != null) {
			v.setOnClickListener(this);
		}
		return v;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected String getReportAccount() {
		return mAccount;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Must match the registration in onCreate, otherwise the receiver would outlive the
		// activity.
		unregisterReceiver(mExitReceiver);
	}

	private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BasicActivity.this.finish();
		}
	};

	protected void callAfterReady(final int id, final Object... args) {
		mServiceManager.callAfterReady(new ServiceManager.Callback() {

			@Override
			public void onServiceReady(ServiceManager manager) {
				BasicActivity.this.afterServiceReady(manager, id, args);
			}

		});
	}

	public void showProgressDialog() {
		// An exception from showDialog is printed and swallowed, so a failed show does not crash
		// the caller.
		try {
			showDialog(DIALOG_PROGRESS);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * id is a string resource id for the message. onPrepareDialog treats 0 as "no message".
	 */
	public void showProgressDialog(final int id) {
		Bundle args = new Bundle();
		args.putInt(KEY_MSG_ID, id);
		try {
			showDialog(DIALOG_PROGRESS, args);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void dismissProgressDialog() {
		try {
			// Dismissing is skipped while finishing. Any throwable is swallowed, including the one
			// dismissDialog throws when the dialog was never shown.
			if (!isFinishing())
				dismissDialog(DIALOG_PROGRESS);
		} catch (Throwable e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch (id) {
		case DIALOG_PROGRESS:
			dlg = new ProgressDialog(this);
			// Back and outside touches do not cancel the dialog, so onCancel, which finishes the
			// activity, runs only if the dialog is cancelled in code.
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			((ProgressDialog) dlg).setOnCancelListener(this);
			break;
		}
		// Ids other than DIALOG_PROGRESS fall through to the framework.
		if (dlg == null) {
			dlg = super.onCreateDialog(id, args);
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_PROGRESS:
			ProgressDialog pDialog = (ProgressDialog) dialog;
			try {
				// This runs on every showing, so the message can change between showings.
				// showProgressDialog() passes no bundle, so msgID is 0 and the message is cleared.
				// An id that getString cannot resolve also ends up with no message.
				int msgID = args == null ? 0 : args.getInt(KEY_MSG_ID, 0);
				pDialog.setMessage(msgID == 0 ? null : getString(msgID));
			} catch (Exception e) {
				pDialog.setMessage(null);
			}
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog finishes the whole activity.
		finish();
	}

	/**
	 * 需要隐藏的菜单项
	 */
	protected int[] getHideMenuItems() {
		return null;
	}

	public void showMsgToast(final int msgId) {
		showMsgToast(getString(msgId), 0);
	}

	public void showMsgToast(final String msg) {
		showMsgToast(msg, 0);
	}

	public void showMsgToast(final int msgId, final int showTime) {
		showMsgToast(getString(msgId), showTime);
	}

	/**
	 * Posted through runOnUiThread so it can be called from any thread. The shorter overloads pass
	 * a showTime of 0.
	 */
	public void showMsgToast(final String msg, final int showTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToastUtil.showToast(msg, showTime);
			}
		});
	}

	protected String getAccountFromIntent(Intent intent) {
		String account = null;
		// Returns null when the extra is absent.
		if (intent.hasExtra(Constants.EXTRA_ACCOUNT)) {
			account = intent.getStringExtra(Constants.EXTRA_ACCOUNT);
		}
		return account;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent without the account extra sets the account to null.
		this.mAccount = getAccountFromIntent(intent);
	}

	public void showNoNetworkMsgToast() {
		mToastUtil.showNoNetworkToast();
	}

	public void showNoNetworkMsgToast(int showTime) {
		mToastUtil.showNoNetworkToast(showTime);
	}

	public void showNoSDcardMsgToast() {
		mToastUtil.showNoSDcardToast();
	}

	public void showNoSDcardMsgToast(int showTime) {
		mToastUtil.showNoSDcardToast(showTime);
	}

	/**
	 * 
	 * hide SoftInput Method.
	 */
	public void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Window window = getWindow();
		// Window and decor view are null-checked, and the keyboard is hidden only when a live
		// window token exists.
		View vv = window == null ? null : window.getDecorView();
		IBinder localIBinder;
		if (vv == null) {
			localIBinder = null;
		} else {
			localIBinder = vv.getWindowToken();
		}
		if ((localIBinder != null) && (localIBinder.isBinderAlive())) {
			imm.hideSoftInputFromWindow(localIBinder, 0);
		}
	}

	public abstract String getPageName();

	public void report(AbsReport report) {
		mReportFactory.report(report);
	}

	protected String[] getPageReportExtra() {
		return null;
	}

	@Override
	public void reportPage(String account, String pageName, String state,
			String... extra) {
		PageReport pr = new PageReport(account, pageName, state, extra);
		mReportFactory.report(pr);
	}

	@Override
	public void reportEvent(String pageName, String... extra) {
		// Uses the current account, unlike reportPage, which takes the account as an argument.
		EventReport er = new EventReport(this, getAccount(), pageName, extra);
		mReportFactory.report(er);
	}

	@Override
	public void startActivity(Intent intent) {
		// Every started intent carries the current account, and this overwrites any value the
		// caller put under the same key.
		intent.putExtra(Constants.EXTRA_ACCOUNT, mAccount);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(Constants.EXTRA_ACCOUNT, mAccount);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Asks the application to show its notification info whenever an activity stops, then
		// reports the page as hidden.
		MiShareApplication.getInstance().showNotifyInfo();
		reportPage(mAccount, getPageName(), "hide", null);
	}

}
