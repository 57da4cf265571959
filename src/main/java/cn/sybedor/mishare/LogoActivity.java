/*
 * Runs the entry screen, which checks the signed-in account and then sends the incoming intent on
 * to a share, receive or history screen. onCreate and onNewIntent both call init. init collects
 * shared file paths, queues ACTION_INIT_ACCOUNT through doAction, starts two cursor loaders that
 * refresh the unread badge, and binds an external account service for the name and avatar.
 * afterServiceReady dispatches on the action code, and each account check ends in MSG_GOTO_MAIN or
 * starts GetServiceTokenTask. Results come back through mHandler, whose MSG_GOTO_MAIN step calls
 * doJump to act on the current intent.
 */
package cn.sybedor.mishare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sybedor.android.provider.KssPreSharingInfo;
import cn.sybedor.android.provider.KssReceiveSharingInfo;
import cn.sybedor.android.provider.TransItem;
import cn.sybedor.android.provider.TransReq;
import cn.sybedor.android.service.ServiceManager;
import cn.sybedor.android.service.aidl.IAccountService;
import cn.sybedor.android.service.aidl.ICallback;
import cn.sybedor.android.service.aidl.IPreSharingService;
import cn.sybedor.mishare.model.DelayedCursorLoader;
import cn.sybedor.mishare.model.IReceiveDefines;
import cn.sybedor.mishare.model.MiAccountHolder;
import cn.sybedor.mishare.model.OnlineShareItem;
import cn.sybedor.mishare.model.ReceivedItem;
import cn.sybedor.mishare.model.ShareTransItem;
import cn.sybedor.mishare.utils.MiShareHelper;
import cn.sybedor.mishare.utils.MiShareUtils;
import cn.sybedor.mishare.view.ArcImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import miui.net.IXiaomiAccountService;

/**
 * Implements the loader callbacks for ID_FAILED_FILES and ID_NEW_RECEIVE. The cursors are never
 * read; a finished load only refreshes the badge.
 */
public class LogoActivity extends BasicActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String LOG_TAG = "LogoActivity";
	public static final String XIAOMI_ACCOUNT_PACKAGE = "com.xiaomi.account";
	private ArcImageView mAvatar;
	private TextView mName;
	
	/**
	 * Receives the LOGIN_ACCOUNTS_PRE_CHANGED broadcast registered in onCreate, and is
	 * unregistered in onDestroy.
	 */
	private LoginReceiver mLoginReceiver = new LoginReceiver();
	/**
	 * Rebuilt by getShareFilePathList on every init from the current intent's EXTRA_STREAM. doJump
	 * shares these paths when the list is not empty.
	 */
	private ArrayList<String> mShareFilePathList;
	private AccountHelper mAccountHelper;
	/**
	 * Set when the bound service connects and cleared when it disconnects. initInfo does nothing
	 * while this is null.
	 */
	private IXiaomiAccountService mMiAccountService;
	/**
	 * Only one token task is kept. A running task is cancelled before a new one starts, and a
	 * cancelled AsyncTask skips onPostExecute, so it posts no stale login messages.
	 */
	private GetServiceTokenTask mTokenTask;
	/**
	 * Guards bindService so that repeated init calls or a later login do not bind twice, and tells
	 * onDestroy whether to unbind. Nothing shown here resets it after a disconnect.
	 */
	private boolean mIsMiServierBinded = false;
	private ServiceConnection mConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMiAccountService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The name and avatar can only be filled once the binder arrives, so initInfo runs
			// here as well as on MSG_GOTO_MAIN.
			mMiAccountService = IXiaomiAccountService.Stub.asInterface(service);
			initInfo();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "onCreate");
		
		// An account change triggers LoginReceiver.login, which runs ACTION_INIT_ACCOUNT again.
		IntentFilter filter = new IntentFilter("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED");
		registerReceiver(mLoginReceiver, filter);
		
		init();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(LOG_TAG, "onNewIntent");
		// init, doJump and doViewMsg all read getIntent(), so the new intent must replace the old
		// one before init runs again.
		setIntent(intent);
		init();
	}
	
	public void init() {
		mAccountHelper = AccountHelper.getInstance(this);
		if (mAccountHelper.hasXiaomiAccount()) {
			reportEvent("has_account", mAccountHelper.getAccountName());
		} else {
			reportEvent("has_no_account");
		}
		
		// Must run before the account check, because doJump, reached later through MSG_GOTO_MAIN,
		// reads mShareFilePathList.
		getShareFilePathList();
		// Handled in afterServiceReady under ACTION_INIT_ACCOUNT.
		doAction(ACTION_INIT_ACCOUNT);
		
		// initLoader reuses an existing loader with the same id, so a second init from onNewIntent
		// does not restart these queries.
		getLoaderManager().initLoader(ID_FAILED_FILES, null, LogoActivity.this);
		getLoaderManager().initLoader(ID_NEW_RECEIVE, null, LogoActivity.this);
		
		// Binds only when a device account exists; otherwise _doLogin binds after a successful
		// login.
		bindMiService();
	}
	
	private void bindMiService() {
		if (mAccountHelper.hasXiaomiAccount() && !mIsMiServierBinded) {
			Intent intent = new Intent("android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE");
			// A service intent names its package from Android 5 on.
			intent.setPackage(XIAOMI_ACCOUNT_PACKAGE);
			bindService(intent, mConn, Context.BIND_AUTO_CREATE);
			mIsMiServierBinded = true;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The count lives in the application object and can change while the screen is hidden, so
		// the badge is refreshed each time the screen starts.
		updateNotify();
	}
	
	/**
	 * Request code handled in onActivityResult; the REQUEST_SEND result is not used there.
	 */
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_SEND = 2;
	
	@Override
	protected void initViews() {
		super.initViews();
		
		// updateNotify reads this field, so it must be assigned before the first badge refresh.
		mInfoCountView = (ImageView)findViewById(R.id.imageview_info_count);
		mInfoCountView.setVisibility(View.GONE);
		
		mName = (TextView) this.findViewById(R.id.textview_name);
		mAvatar = (ArcImageView)this.findViewById(R.id.avatar_logo);
		setupOnClick(R.id.button_send);
		setupOnClick(R.id.button_msg);
	}
	
	/**
	 * Returns true only when the device account name is non-empty and equals getAccount(). An
	 * empty device name triggers a reinit and returns false. A device name "a" against a stored
	 * "b" first resets the badge count and then reinitializes, also returning false.
	 */
	private boolean checkXiaoMiAccount() {
		String xiaomiaccunt = mAccountHelper.getAccountName();
		String account = getAccount();
		if (TextUtils.isEmpty(xiaomiaccunt)) {
			doAction(ACTION_REINIT_ACCOUNT);
			return false;
		}else if(!TextUtils.equals(account, xiaomiaccunt)) {
			MiShareApplication.getInstance().resetNotifyCount();
			updateNotify();
			doAction(ACTION_REINIT_ACCOUNT);
			return false;
		}
		return true;
	}
	
	private void initInfo() {
		if (mMiAccountService != null) {
			// Uses the first account of the queried type. The nickname is only logged, the user
			// name is shown, and the account's own name is the fallback when the user name is
			// empty.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.xiaomi");
			try {
				String name = mMiAccountService.getNickName(accounts[0]);
				Log.v("MiShare", "nickname: " + name);
				name = mMiAccountService.getUserName(accounts[0]);
				Log.v("MiShare", "username: " + name);
				if (!TextUtils.isEmpty(name)) {
					mName.setText(name);
				} else {
					mName.setText(accounts[0].name);
				}
				// A null descriptor or an image that cannot be decoded leaves the current avatar
				// in place. The stroke width is applied only when a real bitmap is shown.
				ParcelFileDescriptor fd = mMiAccountService.getAvatarFd(accounts[0]);
				Bitmap b = fd == null ? null : BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
				if (b != null) {
					mAvatar.setImageBitmap(b);
					mAvatar.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.about_xiaomi_avatar_stroke));
					Log.e("MiShare", b.getHeight()+"X"+b.getWidth());
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the account check fails, so that the previous user's name and avatar stop
	 * showing.
	 */
	public void resetInfo() {
		mName.setText("");
		mAvatar.setImageResource(R.drawable.account);
	}
	
	/**
	 * Action codes passed to doAction and dispatched in afterServiceReady.
	 */
	private static final int ACTION_INIT_ACCOUNT = 1;
	private static final int ACTION_LOGIN = 2;
	private static final int ACTION_SHARE= 3;
	private static final int ACTION_REINIT_ACCOUNT = 4;
	
	@Override
	protected void afterServiceReady(ServiceManager manager, int action,
			Object... args) {
		// Counts as logged in only when the service's current account is non-empty, matches the
		// device account name and isLogined returns true. Every other case, including a
		// RemoteException, ends in the catch block.
		if (action == ACTION_INIT_ACCOUNT) {
			
			IAccountService service = manager.getService(IAccountService.class);
			
			try {
				String currentAccount = service.getCurrentAccount();
				if ( !TextUtils.isEmpty(currentAccount)
					&& TextUtils.equals(currentAccount, AccountHelper.getInstance(this).getAccountName())
					&& service.isLogined(currentAccount, false)) {
					
					// send msg of login succeeded
					mHandler.obtainMessage(MSG_GOTO_MAIN, currentAccount)
						.sendToTarget();
				} else {
					// Thrown on purpose so that the mismatch case shares the recovery path in the
					// catch block.
					throw new Exception();
				}
			} catch (Exception e) {
				// kp account mismathed 
				resetInfo();
				MiShareApplication.getInstance().resetNotifyCount();
				updateNotify();
				if (mTokenTask != null && !mTokenTask.isCancelled()) {
					mTokenTask.cancel(true);
				}
				// The dialog is closed later by MSG_GOTO_MAIN, by MSG_LOGIN_FAILED, or by the
				// missing-token branch of GetServiceTokenTask.
				showProgressDialog(R.string.login_progress_on_getting);
				mTokenTask = new GetServiceTokenTask(manager);
				mTokenTask.execute();
			}
		} else if (action == ACTION_LOGIN) {
			_doLogin(manager, args);
		} else if (action == ACTION_SHARE) {
			_generateShareLink(manager, args);
		} else if (action == ACTION_REINIT_ACCOUNT) {
			// Unlike ACTION_INIT_ACCOUNT, this always logs out the stored account first. A
			// RemoteException is ignored so that the token refresh still runs.
			try {
				manager.getService(IAccountService.class).logout(getAccount(), null);
			} catch (RemoteException e) {
			}
			if (mTokenTask != null && !mTokenTask.isCancelled()) {
				mTokenTask.cancel(true);
			}
			showProgressDialog(R.string.login_progress_on_getting);
			mTokenTask = new GetServiceTokenTask(manager);
			mTokenTask.execute();
			
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Both buttons verify the account first. On a mismatch the click is dropped and a reinit
		// runs instead.
		if (id == R.id.button_send) {
			
			if (checkXiaoMiAccount()) {
				doPick();
			}
		} else if (id == R.id.button_msg) {
			
			if (checkXiaoMiAccount()) {
				doOpenHistory();
			}
		} 
	}
	
	public void doOpenHistory() {
		Intent intent = new Intent(LogoActivity.this, ShareHistoryActivity.class);
		this.startActivity(intent);
	}
	
	public void doPick() {
		try {
			reportEvent("select_file");
			// Limited to one file-manager package. If nothing handles the intent,
			// startActivityForResult throws and the toast reports that no picker was found.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setPackage("com.android.fileexplorer");
			this.startActivityForResult(intent, REQUEST_PICK);
		} catch (Exception e) {
			showMsgToast(R.string.file_picker_not_found, Toast.LENGTH_SHORT);
		}
	}
	
	public void doJump() {
		Intent intent = getIntent();
		// The branches are tested in order: the custom View action, a positive TYPE extra,
		// collected share paths, and then a send intent that produced no paths. For example, a
		// SEND_MULTIPLE intent carrying two readable files has no TYPE, so the third branch shares
		// both paths.
		if (TextUtils.equals(intent.getAction(), "cn.sybedor.mishare.View")) {
			doViewMsg();
		} else if (intent.getIntExtra("TYPE", 0) > 0) {
			int itent_type = intent.getIntExtra("TYPE", 0);
			// The copy keeps the extras and data but drops the read and write grant flags, so
			// forwarding does not pass those grants on.
			Intent intent1 = new Intent(intent);
			clearUriGrants(intent1);
			if (itent_type == IReceiveDefines.TYPE_RECEIVE) {
				MiShareApplication.getInstance().receiveOneItem();
				intent1.setClass(this, ReceiveFileActivity.class);
			} else if (itent_type == IReceiveDefines.TYPE_TRANS) {
				intent1.setClass(this, ShareHistoryActivity.class);
			}
			
			this.startActivity(intent1);
			// Finishing removes this screen, so Back from the forwarded screen does not return
			// here.
			this.finish();
		} else if (mShareFilePathList.size() > 0) {
			String[] paths = new String[mShareFilePathList.size()];
			mShareFilePathList.toArray(paths);
			doShare(paths);
		} else if (TextUtils.equals(Intent.ACTION_SEND, intent.getAction())
			 || TextUtils.equals(Intent.ACTION_SEND_MULTIPLE, intent.getAction())){
			 
			 showMsgToast(R.string.share_missfiles);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful REQUEST_PICK results are used; cancelled picks and the chooser result
		// are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK:
				onDataSelected(data);
				break;
			}
		}
	}
	
	private void onDataSelected(Intent data) {
		Uri uri = data.getData();
		if (uri != null) {
			// An http link is recorded as an online-URL pre-share and sent as text directly. Any
			// other URI is treated as a local file and uploaded through doShare.
			if ("http".equals(uri.getScheme())) {
				// save record
				ContentValues values = new ContentValues();
				values.put("url", uri.toString());
				values.put("share_type", KssPreSharingInfo.SHARE_TYPE_ONLINE_URL);
				String extras = KssPreSharingInfo.getContentUri()
						.buildUpon().appendQueryParameter("TIME",
								String.valueOf(System.currentTimeMillis()))
						.toString();
				values.put("extras", extras);
				getContentResolver().insert(KssPreSharingInfo.getContentUri(), values);
				
				doSend(uri.toString());
			} else {
				// The path is used as is here, unlike shared streams, which go through
				// getPathFromUri and the private-directory check.
				String path = uri.getPath();
				doShare(new String[]{path});
				Log.i(LOG_TAG, "path = " + path);
			}
		}
	}
	
	/**
	 * When a caller passes a String[], Java uses that array itself as the varargs array, and it is
	 * passed on unchanged. That is why the (String[]) cast in _generateShareLink succeeds.
	 */
	public void doShare(Object... path) {
		if (path != null) {
			showProgressDialog(R.string.generate_url_on_create);
			doAction(ACTION_SHARE, path);
		}
	}
	
	private void _generateShareLink(ServiceManager manager, Object... args) {
		// Empty or null arguments do nothing.
		if (args != null && args.length > 0) {
			
			IPreSharingService service = manager.getService(IPreSharingService.class);
			try {
				// The formatted current time is passed with the paths when the new file and its
				// link are created.
				String time = MiShareUtils.formatTime(System.currentTimeMillis());
				
				reportEvent("file_count", args.length + "");
				
				// The callback dismisses the dialog and then either shows a toast on error or
				// sends the returned link through the chooser.
				service.newFileAndCreateFileLink(getAccount(), time, (String[])args,
						new ICallback.Stub() {
					
					@Override
					public void done(cn.sybedor.android.service.aidl.Result result) throws RemoteException {
						dismissProgressDialog();
						if (result.getError() != null) {
							showMsgToast(R.string.generate_url_failed);
						} else {
							String kssUrl = (String)result.getResult();
							doSend(kssUrl);
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Message codes handled by mHandler; obj carries an account holder for login or an account
	 * name for main.
	 */
	private static final int MSG_GOTO_LOGIN = 1;
	private static final int MSG_GOTO_MAIN = 2;
	private static final int MSG_LOGIN_FAILED = 3;
	
	/**
	 * Moves results from callbacks and the token task onto the thread that created the handler
	 * before any views are touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// log in with the given account holder
			case MSG_GOTO_LOGIN:
				doAction(ACTION_LOGIN, msg.obj);
				break;
			
			// logged in: refresh info and continue with the intent
			case MSG_GOTO_MAIN:
				initInfo();
				// Records the account name carried in msg.obj and then continues with the current
				// intent.
				setAccount((String) msg.obj);
				dismissProgressDialog();
				doJump();
				break;
			
			case MSG_LOGIN_FAILED:
				showMsgToast(R.string.login_dialog_failed_message);
				dismissProgressDialog();
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Invalidates the cached token in doInBackground, then reads the token and account name on the
	 * main thread in onPostExecute to choose between MSG_GOTO_MAIN, MSG_GOTO_LOGIN or a plain
	 * dismiss.
	 */
	private class GetServiceTokenTask extends AsyncTask<Void, Void, Void> {
		
		ServiceManager mManager;
		
		public GetServiceTokenTask(ServiceManager mgr) {
			mManager = mgr;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AccountHelper.getInstance(LogoActivity.this)
			.invalidateAuthToken(LogoActivity.this);
		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String token = AccountHelper.getInstance(LogoActivity.this)
				.getAccountToken();
			String account = AccountHelper.getInstance(LogoActivity.this)
				.getAccountName();

			IAccountService serv = mManager.getService(IAccountService.class);
			try {
				mName.setText(account);
				// With an account and a token, if the service's current account matches and is
				// logged in, the task posts MSG_GOTO_MAIN. If it matches but is not logged in, the
				// task clears the current account and logs in with a holder of the account and
				// token. If either value is empty, it clears the current account and only closes
				// the dialog.
				if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
					String curAccount = serv.getCurrentAccount();
					if (TextUtils.equals(curAccount, account)
							&& serv.isLogined(curAccount, false)) {
						// send msg of login succeeded
						Message msg = mHandler.obtainMessage(MSG_GOTO_MAIN, curAccount);
						mHandler.sendMessage(msg);
					} else {
						// reset current account
						serv.setCurrentAccount(null);
						// do login
						MiAccountHolder holder = new MiAccountHolder(account, token);
						Message msg = mHandler.obtainMessage(MSG_GOTO_LOGIN, holder);
						mHandler.sendMessage(msg);
						
					}
				} else {
					// reset current account
					serv.setCurrentAccount(null);
					dismissProgressDialog();
				}
			} catch (RemoteException e) {
				return ;				
			}
		}
	}
	
	private void _doLogin(ServiceManager manager, Object... args) {
		// args[0] must be the MiAccountHolder posted with MSG_GOTO_LOGIN.
		MiAccountHolder holder = (MiAccountHolder) args[0];
		String account = holder.getAccount();
		String token = holder.getToken();
		
		IAccountService service = manager.getService(IAccountService.class);
		try {
			// On success the callback posts MSG_GOTO_MAIN, resets the badge count and binds the
			// account service if it is not yet bound. On error it posts MSG_LOGIN_FAILED, which
			// shows a toast and closes the dialog.
			service.loginByXiaomi(account, token,
					true, new ICallback.Stub() {

				@Override
				public void done(cn.sybedor.android.service.aidl.Result result) throws RemoteException {
					if (result.getError() == null) {
						Message msg = mHandler.obtainMessage(MSG_GOTO_MAIN, result.getAccount());
						mHandler.sendMessage(msg);
						
						MiShareApplication.getInstance().resetNotifyCount();
						updateNotify();
						bindMiService();
					} else {
						mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
					}
				}
			});
		} catch (RemoteException e) {
		}
	}
	
	private void doSend(String url) {
		// A null or empty URL sends nothing. Otherwise the link is placed in the share_template
		// text and offered through a chooser.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.share_template, url));

			this.startActivityForResult(
					Intent.createChooser(intent, getString(R.string.share_choice_tips)),
					REQUEST_SEND);
		}
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_logo;
	}
	
	
	/**
	 * Reads a single Uri for SEND or a list for SEND_MULTIPLE, and drops every Uri that
	 * getPathFromUri turns into null. For example, three Uris, one of them inside the app's data
	 * directory, give a list of two. If streams were present but none remained, a toast reports
	 * the missing file.
	 */
	private ArrayList<String> getShareFilePathList(){
		mShareFilePathList = new ArrayList<String>();
		boolean isSend = false;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if ( Intent.ACTION_SEND.equals(intent.getAction()) ) {
			if ( extras != null && extras.containsKey(Intent.EXTRA_STREAM) ) {
				isSend = true;
				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM); 
				String str = getPathFromUri(uri);
				if (!TextUtils.isEmpty(str)) {
					mShareFilePathList.add(str);
				}
			}
		} else if ( Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) ) {
			if ( extras != null && extras.containsKey(Intent.EXTRA_STREAM) ) {
				
				isSend = true;
				ArrayList<Parcelable> streams = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				for (Parcelable pa : streams) {
					String str = getPathFromUri((Uri)pa);
					if (!TextUtils.isEmpty(str)) {
						mShareFilePathList.add(str);
					}
				}
			}
		}
		if (isSend && mShareFilePathList.size()==0) {
			showMsgToast(R.string.missing_sendfile);
		}
		return mShareFilePathList;
	}
	
	/**
	 * A content Uri is resolved through the _data column of its first row, and a file Uri uses its
	 * path; any other scheme gives null. Any exception is logged and yields null, and the finally
	 * block closes the cursor in every case.
	 */
	private String getPathFromUri( Uri uri ) {

		String filePath = null;
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			String scheme = uri.getScheme();
			if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				}
			} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
				filePath = uri.getPath();
			}

		} catch (Exception exc) {
			Log.w(LOG_TAG, "getPathFromUri", exc);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Paths inside this app's data directory become null, so share intents do not add them to
		// the upload list.
		if (filePath != null && isInPrivateDir(filePath)) {
			filePath = null;
		}
		return filePath;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. With a
	 * data directory of /data/data/pkg, "/data/data/pkg/../pkg/f" becomes "/data/data/pkg/f" and
	 * matches, while "/data/data/pkg2/f" does not, because the prefix includes the separator. An
	 * IOException counts as private.
	 */
	private boolean isInPrivateDir(String path) {
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Clears only the read and write grant bits and keeps every other flag.
	 */
	private static void clearUriGrants(Intent intent) {
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
	}
	
	private static final int ID_NEW_RECEIVE = 0;
	private static final int ID_FAILED_FILES = 1;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An unknown id returns null.
		Loader<Cursor> loader = null;
		switch (id) {
		case ID_NEW_RECEIVE:
			loader = createNewReceiveLoader(args);
			break;
		case ID_FAILED_FILES:
			loader = createFailedLoader(args);
			break;
		default:
			break;
		}
		
		return loader;
	}
	
	public Loader<Cursor> createNewReceiveLoader(Bundle args) {
		Uri uri = KssReceiveSharingInfo.getContentUri();
		// Selects receive rows whose state is outside the two listed values. Only the arrival of
		// this cursor matters, not its rows.
		String selection = "state not in ('3','2')";
		CursorLoader loader = new CursorLoader(
				this, uri, null, selection, null, null);
		return loader;
	}
	
	public Loader<Cursor> createFailedLoader(Bundle args) {
		// Groups the current account's transfer requests by the extras column and keeps only
		// entries whose file_type is the file type.
		Uri uri = TransReq.generateGroupByUri(getAccount(), "extras");
		String[] projection = ShareTransItem.getProjections();
		String selection = String.format("%s=?", "file_type");
		String[] selectionArgs = {String.valueOf(TransItem.FILE_TYPE_FILE)};
		
		DelayedCursorLoader cloader = new DelayedCursorLoader(
				this,
				uri, projection, selection, selectionArgs, null);
				return cloader;
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Both loaders end here. The badge count comes from the application object, not from the
		// loaded data.
		updateNotify();
	}
	
	private ImageView mInfoCountView;
	
	/**
	 * Shows the badge for a positive count and hides it for zero or a negative count.
	 */
	private void updateNotify() {
		int count = MiShareApplication.getInstance().getNotifyCount();
		if( count > 0 ) {
			mInfoCountView.setVisibility(View.VISIBLE);
		} else {
			mInfoCountView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	private void doViewMsg() {
		Intent intent = getIntent();
		
		Log.i(LOG_TAG, "doViewMsg");
		Uri uri = intent.getData();
		String phoneNumber = intent.getStringExtra("SENDER_NUM");
		// A missing MSG_TYPE counts as a received message.
		int msgType = intent.getIntExtra("MSG_TYPE", IReceiveDefines.MSG_TYPE_RECEIVED);
		
		// The forwarded copy has no grant flags, carries the data Uri as the URL extra and has its
		// action cleared.
		Intent intent2 = new Intent(intent);
		clearUriGrants(intent2);
		intent2.putExtra("URL", uri.toString());
		intent2.setAction(null);
		
		if (msgType == IReceiveDefines.MSG_TYPE_RECEIVED) {
			// received msg
			viewReceivedMsg(phoneNumber, uri.toString(), intent2);
		} else {
			// sended msg
			viewSendedMsg(phoneNumber, uri.toString(), intent2);
		}
	}
	
	/**
	 * Looks up the sent share by its URL. If the upload transfer is missing or complete, it opens
	 * the send-folder entry named by parent_name; if the transfer is still running, it opens the
	 * history screen. With no record, it opens the history screen and shows a toast. In every case
	 * the cursor is closed and the screen finishes.
	 */
	private void viewSendedMsg(String phoneNumber, String url, Intent intent) {
		Cursor c = getContentResolver()
				.query(KssPreSharingInfo.getContentUri(),
						null,
						"url=?", 
						new String[] {url},
						null);
		
		if (c != null && c.moveToFirst()) {
			OnlineShareItem item = new OnlineShareItem(c);
			String publicID = item.getPublicID();
			ShareTransItem titem = MiShareApplication.getInstance()
					.getTransItemByKey(TransItem.TYPE_UPLOAD,
					"publiclink_id",
					publicID);
			if (titem == null || titem.mMainState == TransItem.STATE_COMPLETED) {
				// open tree
				String name = c.getString(c.getColumnIndex("parent_name"));
				MiShareHelper.doOpen(this, true,
						new File("/[ShareBox]/[Send]", name).toString());
			} else {
				// to sharehistory activity
				Intent it = new Intent(this, ShareHistoryActivity.class);
				startActivity(it);
			}
		} else {
			Intent it = new Intent(this, ShareHistoryActivity.class);
			startActivity(it);
			showMsgToast(R.string.opern_share_not_exists);
		}
		
		if (c != null) {
			c.close();
		}
		
		finish();
	}
	
	private void viewReceivedMsg(String phoneNumber, String url,
			Intent intent) {
		String selection = ReceivedItem.buildSelection(url, phoneNumber);
		Cursor cursor = getContentResolver()
				.query(KssReceiveSharingInfo.getContentUri(),
					null,
					selection,
					null,
					null);
		try {
			// The row chosen by URL and sender decides the target. For a received item with the
			// download action, the file in DOWNLOAD_PATH opens once its transfer is missing or
			// complete; otherwise the history screen opens. A received item with any other action
			// opens the receive tree.
			if (cursor.moveToFirst()) {
				ReceivedItem item = new ReceivedItem(cursor);
				if (item.isReceived()) {
					// has received or downloaded
					String fileName = item.getName();
					if (item.getAction() == KssReceiveSharingInfo.ACTION_DOWNLOAD) {
						// to download file
						ShareTransItem titem = MiShareApplication.getInstance()
								.getTransItemByKey(TransItem.TYPE_DOWNLOAD,
										"receive_id",
										""+item.getID());
						if (titem == null || titem.mMainState == TransItem.STATE_COMPLETED) {
							MiShareHelper.doOpen(this, false,
									new File(IReceiveDefines.DOWNLOAD_PATH, fileName).toString());
							// Returns early after finish, so the startActivity below does not run;
							// the finally block still closes the cursor.
							finish();
							return;
						} else {
							// do to sharehistory
							intent.setComponent(new ComponentName(this, ShareHistoryActivity.class));
							startActivity(intent);
							finish();
							return;
						}
					} else {
						// open tree
						MiShareHelper.doOpen(this, true,
								new File("/[ShareBox]/[Receive]", fileName).toString());
						finish();
						return ;
					}
				} else {
					// For an item not yet received, ACTION_DEFAULT goes to ReceiveFileActivity and
					// any other action goes to the history screen.
					if (item.getAction() == KssReceiveSharingInfo.ACTION_DEFAULT) {
						// to receiveactivity
						intent.setComponent(new ComponentName(this, ReceiveFileActivity.class));
					} else {
						// to receivehistory
						intent.setComponent(new ComponentName(this, ShareHistoryActivity.class));
					}
				}
			} else {
				// With no matching row, a record is inserted and its file info requested before
				// the receive screen opens.
				ShareReceiver.addItem(this, ShareReceiver.getExtra(this, url, phoneNumber,
						ShareReceiver.getName(this, phoneNumber)),
						url, phoneNumber);
				ShareReceiver.queryFileInfo(url);
				intent.setComponent(new ComponentName(this, ReceiveFileActivity.class));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only by the not-received and no-row branches, which set the intent's component
		// above.
		startActivity(intent);
		finish();
	}
	
	@Override
	public String getPageName() {
		return "main";
	}
	
	/**
	 * Only login reacts, by running the account check again; logout does nothing here.
	 */
	class LoginReceiver extends AccountChangeReceiver {
		
		@Override
		public void login(Context context, String account) {
			doAction(ACTION_INIT_ACCOUNT);
		}
		
		@Override
		public void logout(Context context, String account) {
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the receiver registration from onCreate, and the service bind if one was made.
		unregisterReceiver(mLoginReceiver);
		if (mIsMiServierBinded) {
			unbindService(mConn);
		}
	}
}
