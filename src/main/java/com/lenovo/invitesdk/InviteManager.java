/*
 * Static entry points for inviting others: analytics setup, a hotspot-based file server, and
 * launching share intents for Bluetooth, messaging apps, SMS and email. init turns on ShareStats
 * and registers a collector tagged with the package name and version. Each share method resolves a
 * target activity through PackageManager, builds an Intent, starts it and records a named event.
 * The only shared state is zeroTrafficManager: startZeroTraffic creates it and stopZeroTraffic
 * uses it, so start must come before stop.
 */
package com.lenovo.invitesdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.anyshare.sdk.internal.ShareStats;
import com.lenovo.anyshare.sdk.internal.ActivityChecker;
import com.lenovo.anyshare.sdk.internal.LogUtils;
import com.lenovo.anyshare.sdk.internal.InfoCollector;
import com.lenovo.anyshare.sdk.internal.TaskRunner;
import com.lenovo.anyshare.sdk.internal.IntroduceServlet;
import com.lenovo.anyshare.sdk.internal.ConnectionMode;
import com.lenovo.anyshare.sdk.internal.AppInfoCollector;
import com.lenovo.anyshare.sdk.internal.NetworkListener;
import com.lenovo.anyshare.sdk.internal.NetworkStatus;
import com.lenovo.anyshare.sdk.internal.HotspotManager;
import com.lenovo.anyshare.sdk.internal.ZeroTrafficManager;
import com.lenovo.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class InviteManager {
	/**
	 * Replaced on every startZeroTraffic call. It stays null until the first call, so
	 * stopZeroTraffic depends on a prior start.
	 */
	private static ZeroTrafficManager zeroTrafficManager;
	
	private InviteManager() { }

	/**
	 * Implemented by the caller. serverStarted and serverStopped fire from the network listener on
	 * SERVER status changes. informServerInfo fires from a background task.
	 */
	public interface ZeroTrafficListener {
		void serverStarted();
		void serverStopped();
		void informServerInfo(String ssidPrefix, String serverAddress);
	}

	/**
	 * The version label is "<package>_<versionName>". For package "com.example.app" with
	 * versionName "1.2" it is "com.example.app_1.2", and with no version it is
	 * "com.example.app_unknown".
	 */
	public static void init(Context context) {
		ShareStats.enabled = true;
		String channel = context.getPackageName();
		if (TextUtils.isEmpty(channel)) {
			channel = "unknown";
		}
		String version = "";
		// A missing package is only logged, so version stays empty and falls through to the
		// "_unknown" branch below.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			if (info != null) {
				version = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.d("SDK.InviteManager",
					"not find package info with:" + channel);
		}

		if (TextUtils.isEmpty(version)) {
			version = channel + "_unknown";
		} else {
			version = channel + "_" + version;
		}

		List<InfoCollector> list = new ArrayList<InfoCollector>();
		list.add(new AppInfoCollector(context, "XCY2XE7BUEIB", channel,
				4020238, version));
		ShareStats.getInstance().startCollecting(context, list);
	}

	public static boolean canShareByZeroTraffic() {
		return HotspotManager.isSupport2();
	}

	/**
	 * Switches the zero-traffic manager into server mode. When the SERVER status connects, an HTTP
	 * server on port 2999 serves the file; on disconnect it stops. Separately, a background task
	 * reports the SSID prefix and address for peers to join.
	 */
	public static void startZeroTraffic(Context context,
			final File fileToBeShared, final String suggestedSaveAsFileName,
			final ZeroTrafficListener listener) throws Exception {
		// Every occurrence of the literal prefix is removed from Build.MODEL before it is used as
		// the local user name.
		final String defaultUserName = Build.MODEL.replace("Lenovo ", "");
		int defaultUserIcon = 0;
		
		NetworkListener networkListener = new NetworkListener() {
			// One server instance per startZeroTraffic call, reused across connect and disconnect
			// cycles of that listener.
			private HttpServer server = new HttpServer(context);

			private void startServer() {
				// The servlet is registered after start. serverStarted is reported only once both
				// steps have returned.
				server.start(2999);
				IntroduceServlet servlet = new IntroduceServlet(context, fileToBeShared, suggestedSaveAsFileName);
				server.addServlet(servlet);
				listener.serverStarted();
			}
			
			private void stopServer() {
				server.stop();
				listener.serverStopped();
			}
			
			@Override
			public void onNetworkStatusChanged(NetworkStatus status,
					boolean connected) {
				// Every status other than SERVER is ignored.
				switch (status) {
				case SERVER:
					if (connected) {
						startServer();
					} else {
						stopServer();
					}
					break;
				default:
					break;
				}
			}

		};

		// 主要使用Server模式
		zeroTrafficManager = new ZeroTrafficManager(context, networkListener, null, null, defaultUserName,
				defaultUserIcon, true);
		zeroTrafficManager.setMode(ConnectionMode.ServerState.SERVER);
		
		// Runs off the calling thread, so informServerInfo may arrive on a worker thread.
		TaskRunner.execute(new Runnable() {            
            @Override
            public void run() {
        		String ssid = zeroTrafficManager.getLocalUser().getId();
        		// Keeps the text before the first '-'; for example, id "abc-123" gives "abc". An
        		// id with no '-' makes indexOf return -1, and substring then throws.
        		String ssidPrefix = ssid.substring(0,ssid.indexOf('-'));
        		// The port must match the one passed to server.start above.
        		String serverAddress = HotspotManager.getGatewayAddress() + ":2999";
        		listener.informServerInfo(ssidPrefix, serverAddress);
            }
        });
		
		ShareStats.getInstance().recordEvent(context, "InviteByZero");
	}
	
	public static void stopZeroTraffic() {
		zeroTrafficManager.setMode(ConnectionMode.ServerState.DEFAULT);
	}

	public static boolean canShareByBluetooth(Context context) {
		return (findBluetoothActivity(context) != null);
	}

	/**
	 * Only reports the current state and never enables the adapter. It returns false on devices
	 * without a Bluetooth adapter, where getDefaultAdapter is null.
	 */
	public static boolean assureBluetoothEnabled() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		return bluetooth != null && bluetooth.isEnabled();
	}

	/**
	 * The user's answer comes back through the activity's onActivityResult with this requestCode.
	 */
	public static void turnOnBluetoothEnabled(Activity context,
			int requestCode) {
		Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		context.startActivityForResult(enable, requestCode);
	}

	public static void shareByBluetooth(Activity context, String path,
			int requestCode) throws Exception {
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		intent.setType("*/*");

		// This is null when no Bluetooth handler is found, so the next line throws. Callers should
		// check canShareByBluetooth first.
		ActivityInfo activity = findBluetoothActivity(context);
		intent.setComponent(new ComponentName(activity.packageName,
				activity.name));

		context.startActivityForResult(intent, requestCode);

		// The event is recorded only if startActivityForResult returned normally. The text-sharing
		// methods instead record in a finally block.
		ShareStats.getInstance().recordEvent(context, "InviteByBluetooth");
	}

	public static boolean canShareByWeChat(Context context) {
		return findActivityForPackage(context, "com.tencent.mm") != null;
	}

	public static void shareToWeChat(Context context, String message) {
		// Takes the first ACTION_SEND text/plain handler in the fixed package. checkActivity is
		// applied before activity.name is read.
		ActivityInfo activity = findActivityForPackage(context, "com.tencent.mm");
		ActivityChecker.checkActivity(activity);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName("com.tencent.mm", activity.name);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");

		// The finally block records the event even when startActivity throws, for example with
		// ActivityNotFoundException.
		try {
			context.startActivity(intent);
		} finally {
			ShareStats.getInstance().recordEvent(context, "InviteByWeChat");
		}
	}

	public static boolean canShareBySinaWeibo(Context context) {
		return findActivityForPackage(context, "com.sina.weibo") != null;
	}

	public static void shareBySinaWeibo(Context context, String message) {
		ActivityInfo activity = findActivityForPackage(context,
				"com.sina.weibo");
		ActivityChecker.checkActivity(activity);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClassName("com.sina.weibo", activity.name);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");

		try {
			context.startActivity(intent);
		} finally {
			ShareStats.getInstance().recordEvent(context, "InviteBySinaWeibo");
		}
	}

	public static boolean canShareBySMS() {
		return true;
	}

	public static void shareBySMS(Context context, String message) {
		// An empty "smsto:" URI leaves the recipient for the user to choose in the messaging app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", message);
		intent.putExtra("exit_on_sent", true);
		try {
			context.startActivity(intent);
		} finally {
			ShareStats.getInstance().recordEvent(context, "InviteBySMS");
		}
	}
	
	/**
	 * Returns true only if at least one email handler's package name contains "mail". It applies
	 * the same test createEmailIntent uses to pick a target.
	 */
	public static boolean canShareByEmail(Context context) {
		boolean isSuccess = false;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
		if (infoList != null) {
			for (ResolveInfo info : infoList) {
				String pn = info.activityInfo.packageName;
				if (pn.contains("mail")) {
					isSuccess = true;
					break;
				}
			}
		}
		return isSuccess;
	}

	public static void shareByEmail(Context context, String subject, String body) {
		Intent intent = createEmailIntent(context);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		try {
			context.startActivity(intent);
		} finally {
			ShareStats.getInstance().recordEvent(context, "InviteByEMail");
		}
	}

	/**
	 * Collects ACTION_SEND handlers whose process name contains "bluetooth", keyed by process name
	 * so that later entries overwrite earlier ones. It prefers two known system process names,
	 * then falls back to whichever entry the HashMap yields first, in unspecified order. Any
	 * exception yields null.
	 */
	private static ActivityInfo findBluetoothActivity(Context context) {
		// Note:
		// android不能列出所有支持蓝牙分享的组件，此方法用一个不准确的hack方法实现。
		ActivityInfo bluetoothActivity = null;
		PackageManager packageManager = context.getPackageManager();

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("*/*");
			List<ResolveInfo> resloves = packageManager.queryIntentActivities(
					intent, 0);
			if (resloves != null) {
				Map<String, ActivityInfo> bluetoothApps = new HashMap<String, ActivityInfo>();
				for (ResolveInfo res : resloves) {
					ActivityInfo ai = res.activityInfo;
					String processName = ai.applicationInfo.processName;
					if (processName.contains("bluetooth")) {
						bluetoothApps.put(processName, ai);
					}
				}

				if (bluetoothApps.size() > 0) {
					bluetoothActivity = bluetoothApps.get("com.android.bluetooth");
					if (null == bluetoothActivity) {
						bluetoothActivity = bluetoothApps.get("com.mediatek.bluetooth");
					}

					if (null == bluetoothActivity) {
						Iterator<ActivityInfo> it = bluetoothApps.values().iterator();
						if (it.hasNext()) {
							bluetoothActivity = it.next();
						}
					}
				}
			}
		} catch (Exception ex) {
			bluetoothActivity = null;
		}
		return bluetoothActivity;
	}

	/**
	 * Returns the first match in the order PackageManager lists them, or null when the package has
	 * no text/plain ACTION_SEND activity.
	 */
	private static ActivityInfo findActivityForPackage(Context context,
			String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(packageName);
		intent.setType("text/plain");

		List<ResolveInfo> infoList = packageManager.queryIntentActivities(
				intent, 0);
		if (infoList != null && infoList.size() > 0) {
			ResolveInfo info = infoList.get(0);
			return info.activityInfo;
		}

		return null;
	}

	/**
	 * When no handler's package name contains "mail", the intent keeps no explicit component, so
	 * startActivity resolves it implicitly among all message/rfc822 handlers.
	 */
	private static Intent createEmailIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infoList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo info : infoList) {
			String pn = info.activityInfo.packageName;
			if (pn.contains("mail")) {
				intent.setClassName(pn, info.activityInfo.name);
				break;
			}
		}

		return intent;
	}
}
