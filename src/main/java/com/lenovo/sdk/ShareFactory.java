/*
 * Static entry point that wires the sharing engine. init records the context, registers the local
 * identity with j, and creates one e service and one g share manager that later calls share.
 * startServer and connectToServer each build an n endpoint on port 55283, give it to the share
 * manager and then to the service, and start the service. The stop calls undo this in the same
 * order. Share records are built from content lookups through bs.
 */
package com.lenovo.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.lenovo.anyshare.sdk.internal.a;
import com.lenovo.anyshare.sdk.internal.af;
import com.lenovo.anyshare.sdk.internal.ap;
import com.lenovo.anyshare.sdk.internal.bs;
import com.lenovo.anyshare.sdk.internal.e;
import com.lenovo.anyshare.sdk.internal.f;
import com.lenovo.anyshare.sdk.internal.g;
import com.lenovo.anyshare.sdk.internal.j;
import com.lenovo.anyshare.sdk.internal.k;
import com.lenovo.anyshare.sdk.internal.l;
import com.lenovo.anyshare.sdk.internal.n;
import com.lenovo.anyshare.sdk.internal.r;
import com.lenovo.channel.base.IRemoteFileStore;
import com.lenovo.channel.base.IShareReceiveListener;
import com.lenovo.channel.base.IShareSendListener;
import com.lenovo.channel.base.IUserListener;
import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.base.UserInfo;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.lenovo.httpserver.HttpServlet;

import java.util.ArrayList;
import java.util.List;

public final class ShareFactory {
	
	/**
	 * service and shareManager stay null until init, so methods that touch them need init first.
	 */
	private static e service = null;
	private static g shareManager = null;
	private static Context appContext;
	
	/**
	 * Collects the SDK level, screen size, model and a uuid from ap, and registers them with j;
	 * the package name serves as both the app name and the channel.
	 */
	public static void init(Context context, String nickName, int headIndex) {
		appContext = context;
		a.b = true;
		String channel = context.getPackageName();
		a.a().a(context, false, true, "APP_KEY_PLACEHOLDER", channel);
		int sdk = Build.VERSION.SDK_INT;
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		String userType = "android";
		String machineType = Build.MODEL;
		String uuid = ap.a(context);
		
		j.a(uuid, nickName, headIndex, context.getPackageName(), 4020206, sdk, screenWidth, 
				screenHeight, userType, machineType, channel);
		k.a(appContext);
		
		service = new e(appContext);
		shareManager = new g(appContext, service, null);
	}
	
	public static void setRemoteFileStore(IRemoteFileStore remoteFileStore) {
		l.a(remoteFileStore);
	}
	
	public static void destroy() {
		a.b();
	}
	// User management
	
	public static void setLocalUser(String nickname, int headIndex) {
		j.a(nickname);
		j.a(headIndex);
	}
	
	public static UserInfo getLocalUser() {
		return j.a();
	}
	
	public static UserInfo getUser(String userId) {
		return j.b(userId);
	}
	
	public static List<UserInfo> listOnlineUsers() {
		return j.c();
	}
	
	public static void addUserListener(IUserListener listener) {
		j.a(listener);
	}
	
	public static void removeUserListener(IUserListener listener) {
		j.b(listener);
	}
	
	// Share management

	public static void startServer() {
		af.a(service.a() == null);
		
		// A null host with port 55283, the same port that connectToServer dials with a given IP.
		r endpoint = new r(null, 55283);
		n server = f.a(n.a.SERVER, appContext, endpoint);
		// The share manager gets the endpoint before the service does, and service.c() runs last.
		shareManager.a(server);
		service.a(server);
		service.c();
		a.a().a(appContext, "StartServer", ap.a(appContext));
	}
	
	public static void stopServer() {
		// Same teardown steps as disconnectFromServer; only the event name passed to a.a()
		// differs.
		shareManager.a();
		service.d();
		a.a().a(appContext, "StopServer", ap.a(appContext));
	}
	
	public static void connectToServer(String ip) {
		af.a(service.a() == null);
		
		r endpoint = new r(ip, 55283);
		n client = f.a(n.a.CLIENT, appContext, endpoint);
		shareManager.a(client);
		service.a(client);
		service.c();
		a.a().a(appContext, "ConnectToServer", ap.a(appContext));
	}
	
	public static void disconnectFromServer() {
		shareManager.a();
		service.d();
		a.a().a(appContext, "DisconnectFromServer", ap.a(appContext));
	}
	
	public static void acceptUser(String userId, boolean accept) {
		// Compares the same service.a() value that startServer compares to null, here against
		// SERVER.
		af.a(service.a() == n.a.SERVER);
		
		service.a(userId, accept);
	}

	public static ShareRecord createShareRecord(Context context, ContentType type, String id) {
		// Returns null when bs.a finds no item for the type and id.
		ContentItem item = bs.a(context, type, id);
		if (item == null) {
			return null;
		}
		
		return ShareRecord.create(ShareRecord.ShareType.SEND, item);
	}

	/**
	 * Keeps input order and skips entries that give no record. Three pairs with an unresolved
	 * middle one yield two records, and an empty list yields an empty one.
	 */
	public static List<ShareRecord> createShareRecords(Context context, List<Pair<ContentType, String>> items) {
		List<ShareRecord> records = new ArrayList<ShareRecord>();
		for (Pair<ContentType, String> info : items) {
			ShareRecord record = createShareRecord(context, info.first, info.second);
			if (record != null) {
				records.add(record);
			}
		}
		return records;
	}
	
	public static void sendItems(List<ShareRecord> records, String userId) {
		shareManager.a(records, userId);
	}
	
	public static void addSendListener(IShareSendListener listener) {
		shareManager.a(listener);
	}
	
	public static void removeSendListener(IShareSendListener listener) {
		shareManager.b(listener);
	}
	
	public static void addRecieveListener(IShareReceiveListener listener) {
		shareManager.a(listener);
	}
	
	public static void removeRecieveListener(IShareReceiveListener listener) {
		shareManager.b(listener);
	}
	
	public static void cancelShareRecord(String userId, String id) {
		// Calls both shareManager.a overloads, first with the id alone, then with id and userId.
		shareManager.a(id);
		shareManager.a(id, userId);
		a.a().a(appContext, "CancelShare");
	}

    public static void addServlet(HttpServlet servlet) {
        service.a(servlet);
    }

}
