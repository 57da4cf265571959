/*
 * Hosts a set of named sub-services inside one Android service and routes events and intents among
 * them. On create it resolves the required sub-service names together with their declared
 * dependencies, builds each one with a reference to this service, calls their onCreate in that
 * order, and then posts a start event that triggers their onStart. Events go through one shared
 * handler thread and reach either the single class named by the intent's component or every
 * listener registered for its action. Start intents and system broadcasts become actions, each
 * routed to at most one registered handler. Every delivery is timed by a delayed main-thread
 * message that logs a warning unless it is cancelled in time, and stopping waits until no binding
 * and no sub-service asks to stay alive.
 */
package cn.sybedor.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Service;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.provider.AbsSubProvider;
import cn.sybedor.android.provider.KssProvider;
import cn.sybedor.android.service.impl.KscAccountService;
import cn.sybedor.android.service.impl.KscFileOperService;
import cn.sybedor.android.service.impl.KscLocalFileService;
import cn.sybedor.android.service.impl.KscPreSharingService;
import cn.sybedor.android.service.impl.KscPushService;
import cn.sybedor.android.service.impl.KscScheduleService;
import cn.sybedor.android.service.impl.KscSyncCalllogService;
import cn.sybedor.android.service.impl.KscSyncContactService;
import cn.sybedor.android.service.impl.KscSyncImageService;
import cn.sybedor.android.service.impl.KscSyncSmsService;
import cn.sybedor.android.service.impl.KscThumbService;
import cn.sybedor.android.service.impl.KscTransportService;
import cn.sybedor.android.service.impl.ReportService;
import cn.sybedor.android.service.impl.StablePushService;
import cn.sybedor.android.service.impl.backup.KscBakService;
import cn.sybedor.android.service.impl.backup.file.DocBackupService;
import cn.sybedor.android.service.impl.backup.file.FilesBackupService;
import cn.sybedor.android.service.impl.backup.file.ImageBackupService;
import cn.sybedor.android.service.impl.backup.file.MusicBackupService;
import cn.sybedor.android.service.impl.backup.file.VideoBackupService;
import cn.sybedor.android.service.impl.fileinfo.KscFileInfoService;
import cn.sybedor.android.service.impl.telephony.ContactSyncService;
import cn.sybedor.android.utils.ContextUtils;
import cn.sybedor.android.utils.JavaCalls;
import cn.sybedor.android.utils.SystemProperties;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as host and also as a listener of its own: it registers for its start and try-stop events
 * and for connectivity and media actions, and turns those actions into events for sub-services.
 */
public class KscService extends Service
		implements IKscService, KscServiceDefine {
	
	private static final String LOG_TAG = "KscService";
	/**
	 * Read once when the class loads, so changing the property later has no effect until the
	 * process restarts; when true, monitor and dispatch steps write verbose logs.
	 */
	private static final boolean LOGD = SystemProperties.getBoolean(
						"ksc.mid.log.serv", false);
	
	/**
	 * onReceiveAction renames a connectivity intent to this action before re-sending it, and keeps
	 * the original action in EXTRA_ORG_ACTION.
	 */
	public static final String EVENT_NET_CHANGED 
		= "KscService.CONNECTIVITY_CHANGE"; // Receive CONNECTIVITY_CHANGE
	public static final String EVENT_MOUNTED_STATE_CHANGED 
		= "KscService.MOUNT_STATE"; // Receive MEDIA_EJECT, MEDIA_MOUNTED
	
	public static final String EVENT_TRY_STOP = "KscService.TRY_STOP";
	
	/**
	 * When true on an intent that reaches this service's own onReceiveAction, a delayed stop
	 * attempt follows the normal handling.
	 */
	public static final String EXTRA_TRY_STOP
		= "KscService.TRY_STOP"; // boolean
	public static final String EXTRA_ORG_ACTION
		= "KscService.ORG_ACTION"; // String
	/**
	 * When true on an event, dispatchEvent skips the timing monitor for every receiver; the
	 * internal start event sets it, so sub-service onStart calls are not timed.
	 */
	public static final String EXTRA_NO_MNR
		= "KscService.NO_MNR";
	/**
	 * When true and the sender is not null, dispatchEvent calls sender.onEventSent after delivery.
	 */
	public static final String EXTRA_HAS_RESULT
		= "KscService.HAS_RESULT";
	
	private static final String EVENT_START = "KscService.START";
	
	/**
	 * Bundle key under which sendEvent stores the event intent in the message data, and under
	 * which MainHandler reads it back.
	 */
	private static final String EXTRA_INTENT
		= "KscService.INTENT";
	
	private static final int MSG_SEND_EVENT = 21000;
	private static final int MSG_RECEIVE_ACTION = 21001;
	
	public static class OnlySupportCurrentAccountException extends Exception {
		private static final long serialVersionUID = 6930234327989689675L;
		public OnlySupportCurrentAccountException() {
		}
		public OnlySupportCurrentAccountException(String detailMessage,	Throwable throwable) {
			super(detailMessage, throwable);
		}
		public OnlySupportCurrentAccountException(String detailMessage) {
			super(detailMessage);
		}
		public OnlySupportCurrentAccountException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	public static class UnavailableNetworkException extends Exception {
		private static final long serialVersionUID = 6930234327989689675L;
		public UnavailableNetworkException() {
		}
		public UnavailableNetworkException(String detailMessage,	Throwable throwable) {
			super(detailMessage, throwable);
		}
		public UnavailableNetworkException(String detailMessage) {
			super(detailMessage);
		}
		public UnavailableNetworkException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	/**
	 * 子服务名称作为KEY. Value=子服务实现类.class
	 */
	private static final HashMap<String, Class<? extends IKscService> > 
		SERVICE_MAP = new HashMap<String, Class<? extends IKscService>>();
	static {
		// Names in this map are the only ones accepted by getRequireServices, createSubService and
		// getSubProvider; any other name makes them throw IllegalStateException.
		SERVICE_MAP.put("account", KscAccountService.class);
		SERVICE_MAP.put("file_oper", KscFileOperService.class);
		SERVICE_MAP.put("file_info", KscFileInfoService.class);
		SERVICE_MAP.put("local_file", KscLocalFileService.class);
		SERVICE_MAP.put("thumb", KscThumbService.class);
		SERVICE_MAP.put("transport", KscTransportService.class);
		SERVICE_MAP.put("backup", KscBakService.class);
		SERVICE_MAP.put("file_push", KscPushService.class);
		SERVICE_MAP.put("stable_push", StablePushService.class);
		SERVICE_MAP.put("report", ReportService.class);
		SERVICE_MAP.put("schedule", KscScheduleService.class);
		
		SERVICE_MAP.put("contact", KscSyncContactService.class);
		SERVICE_MAP.put("calllog", KscSyncCalllogService.class);
		SERVICE_MAP.put("sms", KscSyncSmsService.class);
		SERVICE_MAP.put("gallary", KscSyncImageService.class);

		SERVICE_MAP.put("backup_image", ImageBackupService.class);
		SERVICE_MAP.put("backup_video", VideoBackupService.class);
		SERVICE_MAP.put("backup_music", MusicBackupService.class);
		SERVICE_MAP.put("backup_doc", DocBackupService.class);
		SERVICE_MAP.put("backup_all", FilesBackupService.class);
		
		SERVICE_MAP.put("contact_sync", ContactSyncService.class);
		SERVICE_MAP.put("presharing", KscPreSharingService.class);
	}
	
	/*
	 * 获取服务类对象
	 */
	private static Class<? extends IKscService> getServiceClass(String name) {
		// Returns null for an unknown name; every caller in this class turns that null into an
		// IllegalStateException or an early return.
		return SERVICE_MAP.get(name);
	}
	
	/*
	 * Service Event Thread
	 */
	private static HandlerThread sCommonThread;
	/**
	 * Lazily starts the shared event thread and starts a new one if the old one has died or was
	 * dropped by destroyEventSystem. All MainHandler and CommonHandler instances share this
	 * looper, so their messages run one at a time in posting order.
	 */
	private static synchronized Looper getLooper() {
		HandlerThread thread = sCommonThread;
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("KscService Event thread");
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
			sCommonThread = thread;
		}
		return thread.getLooper();
	}
	
	//MNR监听: 事件、Action或自定义Handler的处理超过MNR_DUR时输出警告日志.
	private static final long MNR_DUR = 5000L;
	/**
	 * Returned when no monitor was started; stopMNRMoniter ignores it.
	 */
	private static final int INVALID_MNR_ID = -1;
	/**
	 * Assigned in onCreate; while it is null, startMNRMoniter starts nothing and returns
	 * INVALID_MNR_ID.
	 */
	private static ANRHandler sMNRHandler;
	/**
	 * Running counter used as the what code of each monitor message, so a single id can be
	 * cancelled with removeMessages.
	 */
	private static int sMNRid = INVALID_MNR_ID;
	
	private static final int TYPE_EVENT = 1;
	private static final int TYPE_ACTION = 2;
	private static final int TYPE_CUSTOM = 3;
	/**
	 * Handler type that other code can subclass to run work on the shared event thread.
	 * dispatchMessage is final so that every message is timed, and any throwable is logged rather
	 * than thrown out of the shared looper, where it would end the thread.
	 */
	public static class CommonHandler extends Handler {
		public final String name;
		public CommonHandler(String name) {
			super(KscService.getLooper());
			this.name = name;
		}
		
		@Override
		public final void dispatchMessage(Message msg) {
			int mnrId = startMNRMoniter(TYPE_CUSTOM, this, null, msg);
			try {
				super.dispatchMessage(msg);
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Exception in handler:" + name, e);
			} finally {
				stopMNRMoniter(mnrId);
			}
		}
	}
	/**
	 * Payload of a delayed monitor message: it records what was running so onMNR can describe it.
	 * obj holds a class name, a Class, or a custom handler's extra info.
	 */
	private static class MNRRecoder {
		final int type;
		final CommonHandler handler;
		final Intent intent;
		final Object obj;
		
		public MNRRecoder(int type, CommonHandler handler,
				Intent intent, Object obj)
		{
			this.handler = handler;
			this.type = type;
			this.intent = intent;
			this.obj = obj;
		}
	}
	
	/**
	 * Coerces any unknown type to TYPE_CUSTOM, takes the next id and posts a message delayed by
	 * MNR_DUR. The caller must pass the returned id to stopMNRMoniter when its work ends.
	 */
	private static int startMNRMoniter(int type, CommonHandler handler, 
				Intent intent, Object obj)
	{
		if (LOGD) {
			Log.v(LOG_TAG, "startMNRMoniter action:" 
					+ intent + ", type=" + type);
		}
		ANRHandler mnrHandler = sMNRHandler;
		if (mnrHandler !=  null) {
			switch (type) {
			case TYPE_EVENT:
			case TYPE_ACTION:
				break;
			default:
				type = TYPE_CUSTOM;
			}
			// Starts from -1, so the first id is 0; after the int overflows and climbs back to -1,
			// the counter resets to 0 so a real id never equals INVALID_MNR_ID.
			sMNRid ++;
			if (sMNRid == INVALID_MNR_ID) {
				sMNRid = 0;
			}
			Message msg = mnrHandler.obtainMessage(sMNRid, 
					new MNRRecoder(type, handler, intent, obj));
			// If stopMNRMoniter does not remove this message within 5000 ms, ANRHandler logs a
			// warning; the slow work itself is not interrupted.
			mnrHandler.sendMessageDelayed(msg, MNR_DUR);
			
			return sMNRid;
		}
		return INVALID_MNR_ID;
	}
	
	/**
	 * Removes every pending message with this what code; has no effect once the warning has
	 * already fired.
	 */
	private static void stopMNRMoniter(int mnrId) {
		if (mnrId == INVALID_MNR_ID) {
			return;
		}
		if (LOGD) {
			Log.v(LOG_TAG, "stopMNRMoniter");
		}
		ANRHandler mnrHandler = sMNRHandler;
		if (mnrHandler !=  null) {
			mnrHandler.removeMessages(mnrId);
		}
	}
	
	/**
	 * Runs on the main looper, so the warning can fire while the event thread is still stuck in
	 * the slow handler.
	 */
	private static class ANRHandler extends Handler {
		private ANRHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null && msg.obj instanceof MNRRecoder) {
				onMNR((MNRRecoder) msg.obj);
			}
		}
		
		private void onMNR(MNRRecoder recoder) {
			if (recoder == null) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			switch (recoder.type) {
			case TYPE_EVENT:
				sb.append("MNR on Event: ");
				sb.append(recoder.intent);
				sb.append(", handle by ");
				sb.append(recoder.obj);
				break;
			case TYPE_ACTION:
				sb.append("MNR on Action: ");
				sb.append(recoder.intent);
				sb.append(", handle by ");
				sb.append(recoder.obj);
				break;
			case TYPE_CUSTOM:
				sb.append("MNR on a custom handler: ");
				sb.append(recoder.handler.name);
				if (recoder.obj != null) {
					sb.append(", ext info: ");
					sb.append(recoder.obj);
				}
				break;
			default:
				//ignore
			}
			
			Log.w(LOG_TAG,sb.toString());
		}
	}
	
	/**
	 * Guards the bodies of onCreate and onDestroy against running twice, and makes dispatchEvent
	 * discard events after destruction.
	 */
	private boolean mInitialized;
	/**
	 * The API thread and its handler are read and written only under synchronized(this), so
	 * callers on other threads see both set or both cleared.
	 */
	private HandlerThread mApiThread;
	private Handler mApiHandler;
	private MainHandler mCommonHandler;
	private ServiceManager mServiceManager;
	/**
	 * Counts live binds that use the bindServiceManager action; onBind and onUnbind switch the
	 * foreground state when it moves between 0 and 1.
	 */
	private int mServiceBindCount;
	
	@Override
	public void onCreate() {
		super.onCreate();
		ContextUtils.init(this.getApplication());
		if (!mInitialized) {
			mInitialized = true;
			synchronized (this) {
				mApiThread = new HandlerThread("Api common Thread");
				mApiThread.start();
				mApiHandler = new Handler(mApiThread.getLooper());
			}
			// Set before any action is dispatched, so the first actions are already timed.
			sMNRHandler = new ANRHandler();
			// Order matters: initEventSystem clears the listener map, so it must run before
			// registerSelfAction and before sub-service onCreate calls that register listeners;
			// initSubService also ends with sendEvent, which drops the event if mCommonHandler is
			// still null.
			mServiceManager = new ServiceManager(this, null);
			initEventSystem();
			registerSelfAction();
			initSubService();
			// The system sends these as broadcasts, which a manifest cannot route to a Service.
			registerReceiver(mSystemReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// Media broadcasts carry a file: URI as data, and a filter with no data scheme would
			// not match them, so the scheme is added.
			IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			media.addAction(Intent.ACTION_MEDIA_EJECT);
			media.addDataScheme("file");
			registerReceiver(mSystemReceiver, media);
		}
	}
	
	/**
	 * Forwards each received broadcast to the event thread as an action; it is dropped once the
	 * event system has been torn down.
	 */
	private final BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mCommonHandler != null) {
				mCommonHandler.obtainMessage(MSG_RECEIVE_ACTION, intent).sendToTarget();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInitialized) {
			mInitialized = false;
			// The receiver is unregistered first, so no new broadcast is queued while the threads
			// are being quit.
			unregisterReceiver(mSystemReceiver);
			synchronized (this) {
				if (mApiHandler != null) {
					Looper looper = mApiHandler.getLooper();
					if (looper != null) {
						looper.quit();
					}
					mApiHandler = null;
					mApiThread = null;
				}
			}
			// The event handler is gone before sub-services are destroyed, so events that
			// sub-services send from onDestroy are logged and dropped by sendEvent.
			destroyEventSystem();
			destroySubService();
			mServiceManager = null;
			mServiceBindCount = 0;
		}
	}
	
	/**
	 * Keeps an existing MainHandler and only clears the listener map.
	 */
	private void initEventSystem() {
		if (mCommonHandler == null) {
			mCommonHandler = new MainHandler();
		}
		mEventMap.clear();
	}
	
	/**
	 * Runs before initSubService, so this service claims these three actions first;
	 * registerActionListener ignores any later claim for them by a sub-service.
	 */
	private void registerSelfAction() {
		registerActionListener(ConnectivityManager.CONNECTIVITY_ACTION,
				this);
		//register the intent. Parse in onReceiveAction().
		registerActionListener(Intent.ACTION_MEDIA_MOUNTED, 
				this );
		registerActionListener(Intent.ACTION_MEDIA_EJECT, 
				this );
		registerEventListener(EVENT_START, this);
		registerEventListener(EVENT_TRY_STOP, this);
	}
	
	/**
	 * Quits the shared looper and clears the static thread, so the next getLooper call starts a
	 * fresh thread.
	 */
	private void destroyEventSystem() {
		if (mCommonHandler != null) {
			Looper looper = mCommonHandler.getLooper();
			if (looper != null) {
				looper.quit();
			}
			mCommonHandler = null;
			sCommonThread = null;
		}
		mEventMap.clear();
	}
	
	/**
	 * Builds the load order: account first, then each configured name, with every name placed
	 * after its dependencies and duplicates skipped. For example, if account declared no
	 * dependencies, config listed backup, and backup's getDepends returned {"transport"}, the
	 * result would be [account, transport, backup].
	 */
	public static ArrayList<String> getRequireServices(Context context){
		ArrayList<String> res = new ArrayList<String>();
		addSubService(res, "account", null);
		
		Config config = ConfigFactory.getConfig(context);
		String[] ss = config.getRequireServices();
		if (ss != null) {
			for (String s : ss) {
				addSubService(res, s, null);
			}
		}
		return res;
	}
	
	/**
	 * Creation order, reused for onStart and for onDestroy, which are both called in this same
	 * order.
	 */
	private final ArrayList<String> mLoadedServices = new ArrayList<String>();
	private final HashMap<String, IKscService> mSubServices 
					= new HashMap<String, IKscService>();
	/**
	 * Two passes: every sub-service is constructed before any onCreate runs, so an onCreate can
	 * already find any other sub-service through getSubService. Those that are also IBinder
	 * objects are registered with the service manager.
	 */
	private void initSubService() {
		ArrayList<String> requires = getRequireServices(this);
		for (String name : requires) {
			IKscService service = createSubService(name);
			if (service != null) {
				if (LOGD) {
					Log.v(LOG_TAG, "Add SubService: " + name);
				}
				mSubServices.put(name, service);
			}
		}
		
		for (String name : requires) {
			IKscService service = mSubServices.get(name);
			if (service != null) {
				service.onCreate();
				if (service instanceof IBinder) {
					mServiceManager.addService((IBinder)service);
				}
			}
		}
		mLoadedServices.clear();
		mLoadedServices.addAll(requires);
		
		// Posted through the handler, so sub-service onStart calls run later on the event thread,
		// after onCreate has returned.
		Intent intent = new Intent(EVENT_START);
		intent.putExtra(EXTRA_NO_MNR, true);
		sendEvent(this, intent);
	}
	
	/**
	 * Builds an instance through a reflection helper that is given this service; a null result
	 * becomes an exception that names the expected public constructor.
	 */
	private IKscService createSubService(String name) {
		Class<? extends IKscService> clazz = getServiceClass(name);
		if (clazz == null) {
			throw new IllegalStateException(
					"Can't find subservice class in Map:" + name);
		}
		IKscService res = (IKscService) JavaCalls.getInstance(clazz, this);
		if (res == null) {
			throw new IllegalStateException(
					String.format("Failed create subservice by: " +
							"public %s(KscService service)", 
							clazz.getSimpleName()));
		}
		return res;
	}
	
	/**
	 * res collects names in dependency-first order, and queue holds the current dependency path.
	 * For a cycle where A depends on B and B depends on A, adding A gives the path [A, B], meeting
	 * A again makes it [A, B, A], and the error message reports that list.
	 */
	private static void addSubService(List<String> res, String name, List<String> queue) {
		if (TextUtils.isEmpty(name) || res == null || res.contains(name)) {
			return;
		}
		if (queue != null && queue.contains(name)) {
			queue.add(name);
			throw new IllegalStateException("Circular dependency subservices:" 
					+ Arrays.toString(queue.toArray()));  
		}
		Class<? extends IKscService> clazz = getServiceClass(name);
		if (clazz == null) {
			throw new IllegalStateException(
					"Miss required subservices in map:" + name);
		}
		String[] dep = null;
		try {
			// getDepends is an optional static method; if it is missing or fails, a warning is
			// logged and the service is treated as having no dependencies.
			dep = (String[]) JavaCalls.callStaticMethodOrThrow(clazz, "getDepends");
		} catch (Exception e) {
			Log.w(LOG_TAG, "Not found getDepends() in service: " + name, e);
		}
		if (dep != null && dep.length > 0) {
			if (queue == null) {
				queue = new ArrayList<String>();
			}
			queue.add(name);
			for (String d : dep) {
				addSubService(res, d, queue);
			}
			// Pops this name from the path once its dependencies are done, so a name shared by two
			// branches is not taken for a cycle.
			queue.remove(name);
		}
		res.add(name);
	}
	
	/**
	 * Exceptions are caught per sub-service, so one failing onDestroy does not skip the rest.
	 */
	private void destroySubService() {
		for (String name : mLoadedServices) {
			IKscService service = mSubServices.get(name);
			if (service != null) {
				try {
					service.onDestroy();
				} catch (Throwable e) {
					Log.w(LOG_TAG,
							"Meet exception when destroy subservice - " + name,
							e);
				}
			}
		}
		mLoadedServices.clear();
		mSubServices.clear();
		mServiceManager.cleanAll();
	}
	
	@Override
	public void onStart() {
		
	}
	
	/**
	 * A null intent only schedules a stop attempt. Otherwise the intent is queued as an action on
	 * the event thread, and if there is no handler or the send fails, it is dispatched right away
	 * on the calling thread.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {
			tryStop();
		} else {
			boolean result = false;
			if (mCommonHandler != null) {
				Message msg = mCommonHandler.obtainMessage(MSG_RECEIVE_ACTION, intent);
				result = mCommonHandler.sendMessage(msg);
			}
			if (!result) {
				Log.w(LOG_TAG, "Failed send Action by handler.");
				dispatchAction(intent);
			}
		}
		super.onStart(intent, startId);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		tryStop();
	}

	/**
	 * Only the bindServiceManager action returns a binder; any other action, including none, gets
	 * null. The first such bind puts the service in the foreground.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder result = null;
		if (TextUtils.equals(intent.getAction(), "bindServiceManager")) {
			if (mServiceManager != null) {
				if (mServiceBindCount == 0) {
					setForegroundCompat(true);
				}
				mServiceBindCount++;
				result = mServiceManager.getNative().asBinder();
			}
		}
		return result;
	}
	
	/**
	 * The foreground state is dropped when the count reaches zero or below; super decides the
	 * return value.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (TextUtils.equals(intent.getAction(), "bindServiceManager")) {
			if (mServiceManager != null) {
				mServiceBindCount--;
				if (mServiceBindCount <= 0) {
					setForegroundCompat(false);
				}
			}
		}
		return super.onUnbind(intent);
	}

	/**
	 * EVENT_START is honoured only when this service sent it, so a sub-service that sends it
	 * cannot make onStart run again; EVENT_TRY_STOP is accepted from any sender.
	 */
	@Override
	public void onReceiveEvent(IKscService sender, Intent event) {
		String action = event.getAction();
		if (sender == this && TextUtils.equals(action, EVENT_START)) {
			for (String name : mLoadedServices) {
				IKscService service = mSubServices.get(name);
				if (service != null) {
					service.onStart();
				}
			}
		} else if (TextUtils.equals(action, EVENT_TRY_STOP)) {
			tryStop();
		}
	}

	@Override
	public void onEventSent(Intent event) {
		
	}

	/**
	 * Rewrites the received intent in place and re-sends it as an event. autoStop is read first,
	 * and the extra stays on the re-sent event.
	 */
	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		boolean autoStop = intent.getBooleanExtra(EXTRA_TRY_STOP, false);
		if (TextUtils.equals(action, 
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			intent.setAction(EVENT_NET_CHANGED);
			intent.putExtra(EXTRA_ORG_ACTION, action);
			// Intents that arrive through a start request name this service as their component;
			// without clearing it, dispatchEvent would treat the event as explicit, look for a
			// sub-service with this class name, and find none.
			intent.setComponent(null);
			sendEvent(this, intent);
		}
		if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED) 
				|| TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT) ) {
			intent.setAction(EVENT_MOUNTED_STATE_CHANGED);
			intent.putExtra(EXTRA_ORG_ACTION, action);
			intent.setComponent(null);
			sendEvent(this, intent);
		}
		
		if (autoStop) {
			tryStop();
		}
	}
	
	/*********************************************************************
	 * 
	 * Events system
	 *
	 */
	
	private class MainHandler extends Handler {
		public MainHandler() {
			super(KscService.getLooper());
		}
		
		/**
		 * MSG_SEND_EVENT carries the sender in obj and the intent in the data bundle;
		 * MSG_RECEIVE_ACTION carries the intent in obj.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_EVENT: {
				IKscService sender = (IKscService) msg.obj;
				Intent intent = msg.getData().getParcelable(EXTRA_INTENT);
				KscService.this.dispatchEvent(sender, intent);
				break;
			}
			case MSG_RECEIVE_ACTION:
				KscService.this.dispatchAction((Intent) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Maps an action to its listeners; LinkedHashSet delivers in registration order and ignores a
	 * listener registered twice.
	 */
	private final HashMap<String, Set<IKscService>> mEventMap 
			= new HashMap<String, Set<IKscService> >();
	
	public void registerEventListener(String action, IKscService listener) {
		Set<IKscService> listeners = mEventMap.get(action);
		if (listeners == null) {
			listeners = new LinkedHashSet<IKscService>();
			mEventMap.put(action, listeners);
		}
		listeners.add(listener);
	}
	
	public void unregisterEventListener(String action,
			IKscService listener) {
		Set<IKscService> listeners = mEventMap.get(action);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
	 * assignment; an unknown name gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IKscService> T getSubService(String name) {
		return (T) mSubServices.get(name);
	}
	
	public void sendEmptyEvent(IKscService sender, String event) {
		if (TextUtils.isEmpty(event)) {
			return;
		}
		sendEvent(sender, new Intent(event));
	}
	
	/**
	 * Asynchronous: delivery happens later on the event thread. A null sender or event is ignored
	 * silently.
	 */
	public void sendEvent(IKscService sender, Intent event) {
		if (sender == null || event == null) {
			return;
		}
		if (mCommonHandler == null) {
			Log.w(LOG_TAG, "KscService has been stoped.");
			return;
		}
		if (event.getComponent() != null
				|| !TextUtils.isEmpty(event.getAction())) {
			Message msg = mCommonHandler.obtainMessage(MSG_SEND_EVENT, sender);
			Bundle b = new Bundle();
			b.putParcelable(EXTRA_INTENT, event);
			msg.setData(b);
			msg.sendToTarget();
		} else {
			// The new Exception is logged only to record the caller's stack trace.
			Log.e(LOG_TAG, "An event without action & component has been " +
					"sent by " + sender.getClass().getName(), new Exception());
		}
	}
	
	/**
	 * Delivers immediately on the calling thread, bypassing the queue, and refuses the main
	 * thread. Unlike sendEvent it accepts a null sender, in which case no onEventSent callback is
	 * made.
	 */
	public void syncSendEvent(IKscService sender, Intent event) {
		if (event == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Not enable send an event in sync mode.");
		}
		dispatchEvent(sender, event);
	}

	/**
	 * 让runnable运行在Api线程上；已在Api线程时直接执行。
	 */
	public final void runOnApiThread(Runnable runnable) {
		// The thread is read under the lock; a caller already on the API thread runs the runnable
		// inline, and any other caller posts it. After destruction the runnable is dropped with a
		// warning.
		final HandlerThread apiThread;
		synchronized (this) {
			apiThread = mApiThread;
		}
		if (Thread.currentThread() == apiThread) {
			runnable.run();
		} else {
			synchronized (this) {
				if (mApiHandler != null) {
					mApiHandler.post(runnable);
				} else {
					Log.w(LOG_TAG, "Service has been destroyed.");
				}
			}
		}
	}
	
	/**
	 * 返回Api线程的Looper.如KscService未初始化或已销毁将返回null
	 */
	public final Looper getApiLooper() {
		HandlerThread apiThread;
		synchronized (this) {
			apiThread = mApiThread;
		}
		return apiThread == null ? null : apiThread.getLooper();
	}
	
	/**
	 * An event with a component goes only to the sub-service whose runtime class name matches
	 * exactly; an event with only an action goes to each listener for that action, timed one by
	 * one, and a throw in one listener is logged without stopping the rest.
	 */
	private void dispatchEvent(IKscService sender, final Intent event) {
		if (!mInitialized) {
			Log.w(LOG_TAG, "Service has been stoped. Discard event: " + event);
			return;
		}
		ComponentName name = event.getComponent();
		boolean needMNR = !event.getBooleanExtra(EXTRA_NO_MNR, false);
		boolean callback = sender != null && event.getBooleanExtra(EXTRA_HAS_RESULT, false);
		
		int mnrId = INVALID_MNR_ID;
		if (LOGD) {
			String log = "Receive event: " + event;
			if (sender != null) {
				log += ", from " + sender.getClass().getSimpleName();
			}
			Log.v(LOG_TAG, log);
		}
		if (name != null) {
			//显式广播
			if (TextUtils.equals(name.getPackageName(), getPackageName())) {
				String className = name.getClassName();
				Collection<IKscService> allServices = mSubServices.values();
				for (IKscService target : allServices) {
					if ( TextUtils.equals(target.getClass().getName(), className) ) {
						if (needMNR) {
							mnrId = startMNRMoniter(TYPE_EVENT, null, event, className);
						}
						try {
							target.onReceiveEvent(sender, event);
						} catch (Throwable e) {
							Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:" 
										+ className, e);
						}
						if (needMNR) {
							stopMNRMoniter(mnrId);
						}
						break;
					}
				}
				// Called even when no sub-service matched the class name.
				if (callback) {
					sender.onEventSent(event);
				}
			}
		} else {
			//隐式广播
			String action = event.getAction();
			if (TextUtils.isEmpty(action)) {
				Log.w(LOG_TAG, 
						"Event not special define action or component. event: " + event
							+ ", Sender: " + sender.getClass().getName());
			} else {
				Set<IKscService> listeners= mEventMap.get(action);
				if (listeners != null) {
					//必须复制后执行循环操作.避免遍历列表时修改列表产生异常.
					//复制之后再给结果，控制不准时某些监听废弃后任然被调用。
					//（不合理但有可能存在的情况）
					Set<IKscService> needReceive 
						= new LinkedHashSet<IKscService>(listeners);
					
					String className;
					for (IKscService target : needReceive) {
						// Class.toString gives the form "class a.b.C"; it is used only in logs and
						// in the monitor record.
						className = target.getClass().toString();
						if (needMNR) {
							mnrId = startMNRMoniter(TYPE_EVENT, null, event, className);
						}
						try {
							target.onReceiveEvent(sender, event);
						} catch (Throwable e) {
							Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:" 
									+ className, e);
						}
						if (needMNR) {
							stopMNRMoniter(mnrId);
						}
					}
					// Called only when a listener set exists for the action, even if that set is
					// now empty.
					if (callback) {
						sender.onEventSent(event);
					}
				}
			}
		}
	}
	
	/**
	 * At most one handler per action: the first registration wins, and later ones are logged and
	 * ignored.
	 */
	private final HashMap<String, IKscService> mActionMap
				= new HashMap<String, IKscService>();
	
	public void registerActionListener(String action, IKscService client) {
		if (TextUtils.isEmpty(action)) {
			return;
		}
		IKscService origin = mActionMap.get(action);
		if (origin != null) {
			Log.w(LOG_TAG, "Service action is hold by service"
							+ origin.getClass());
		} else {
			mActionMap.put(action, client);
		}
	}
	
	/**
	 * Removes whichever handler holds the action; it does not check who is asking.
	 */
	public void unregisterActionListener(String action) {
		mActionMap.remove(action);
	}
	
	
	/**
	 * An intent with an empty or unclaimed action falls back to this service's onReceiveAction,
	 * which acts only on its own actions and on EXTRA_TRY_STOP. Actions are always timed, whatever
	 * EXTRA_NO_MNR says.
	 */
	private void dispatchAction(Intent action) {
		IKscService handle = null;
		String t = action.getAction();
		if (!TextUtils.isEmpty(t)) {
			handle = mActionMap.get(t);
		}
		if (handle == null) {
			handle = this;
		}
		int mnrId = startMNRMoniter(TYPE_ACTION, null, action, handle.getClass());
		try {	
			handle.onReceiveAction(action);
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Exception in onReceiveAction() on service:" 
					+ handle.getClass(), e);
		}
		stopMNRMoniter(mnrId);
	}
	
	/***************************************************************************************
	 * 
	 * 关于Service的停止管理。
	 * 
	 * 说明：
	 * 无绑定且所有子服务都不要求保持时停止Service；子服务要求延时保持时延后再尝试停止。
	 */
	private static final long STOP_DELAY = 2000L;
	private void tryStop() {
		tryStop(STOP_DELAY);
	}
	
	/**
	 * Posted on the event thread after the delay; if there is no handler or the post fails, the
	 * check runs at once on the calling thread.
	 */
	private void tryStop(long delay) {
		boolean handled = false;
		if (mCommonHandler != null) {
			handled = mCommonHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doTryStop();
				}
			}, delay);
		}
		if (!handled) {
			doTryStop();
		}
	}
	
	/**
	 * A negative result keeps the service and schedules nothing more; zero stops it; a positive
	 * value retries later. For example, a keep of 3000 ms retries after 5000 ms.
	 */
	private void doTryStop() {
		long r = needKeepService();
		if (r >= 0L) {
			if (r == 0L) {
				stopSelf();
			} else {
				tryStop(r + STOP_DELAY); //redelay stop
			}
		}
	}
	
	@Override
	public long needKeepService() {
		if (mServiceBindCount > 0) {
			return -1L; //绑定中不能stop
		}
		
		long r = -2L;
		Collection<IKscService> services = mSubServices.values();
		for (IKscService service : services) {
			long keep = service.needKeepService();
			r = keep == -1L ? -1L : Math.max(r, keep);
			if (r == -1L) {
				break;
			}
		}
		return r == -2L ? 0L : r;
	}

	/**
	 * Looks up a public createProvider(KssProvider, String) method on the sub-service class and
	 * invokes it with a null receiver, so it must be static. An empty name gives null, an unknown
	 * name throws, and a missing or failing method is logged and gives null.
	 */
	public static Collection<AbsSubProvider<KssProvider>> getSubProvider(
			String serviceName, KssProvider provider, String name) 
	{
		if (TextUtils.isEmpty(serviceName)) {
			return null;
		}
		Class<? extends IKscService> clazz = getServiceClass(serviceName);
		if (clazz == null) {
			throw new IllegalStateException(
					"Miss required subservices in map:" + serviceName);
		}
		try  {
			Method m = clazz.getMethod("createProvider", 
					KssProvider.class,  String.class );
			
			@SuppressWarnings("unchecked")
			Collection<AbsSubProvider<KssProvider>> ret 
				= (Collection<AbsSubProvider<KssProvider>>) m.invoke(
						null, provider, name);
			return ret;
		} catch (NoSuchMethodException e) {
			Log.v(LOG_TAG, "Not found createProvider(KssProvicer, String) " 
					+ "in service: " + serviceName);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed call createProvider(KssProvicer, String) " 
					+ "in service: " + serviceName, e);
		}
		return null;
	}

}
