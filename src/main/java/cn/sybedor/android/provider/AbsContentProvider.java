/*
 * Records the provider's authority and lets callers reach the provider's call() in one of two
 * ways. The first is ContentResolver.call, found by reflection. The fallback, used when that
 * method is missing or invoking it throws, is an insert of specially keyed ContentValues into a
 * control URI. The final insert() sends control URIs, as judged by isCall, to call() after
 * unpacking the method, the argument and a Bundle marshalled to bytes. All other URIs go to
 * insertRow(). The authority lives in a static field filled by attachInfo or by init(), and
 * getAuthority throws until one of them has run.
 */
package cn.sybedor.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import cn.sybedor.android.log.Log;

import java.lang.reflect.Method;

/**
 * 
 * 自定义了一种特殊URI--控制URI(call URI), 该URI用来执行一些特殊的操作。
 */
abstract class AbsContentProvider extends ContentProvider {
	private static final String LOG_TAG = "AbsContentProvider";

	private static String sAuthority = null;
	private static final String CALL_METHOD = "call_method";
	private static final String CALL_ARG = "call_arg";
	private static final String CALL_BUNDLE = "call_bundle";
	/**
	 * Stays null when the reflective lookup fails, and the static call helper then always takes
	 * the insert fallback.
	 */
	private static final Method METHOD_CALL;
	static {
		Method tmp = null;
		try {
			tmp = ContentResolver.class.getMethod("call", new Class[] { Uri.class, String.class, String.class, Bundle.class });
		} catch (Exception e) {
		}
		METHOD_CALL = tmp;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Stored before super.attachInfo so the static authority is available as soon as the
		// framework attaches the provider.
		sAuthority = info.authority;
		super.attachInfo(context, info);
	}

	public static void init(Context c, Class<? extends AbsContentProvider> clasz) {
		// Only the first call does any work, and attachInfo may already have filled the authority.
		// Providers are matched by comparing clasz's full class name with ProviderInfo.name.
		if (sAuthority == null) {
			ProviderInfo[] infos = null;
			try {
				infos = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_PROVIDERS).providers;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOG_TAG, "Failed get Package info.", e);
			}

			ProviderInfo pi = null;
			if (infos != null) {
				String className = clasz.getName();
				for (int i = 0; i < infos.length; i++) {
					if (className.equals(infos[i].name)) {
						pi = infos[i];
						break;
					}
				}
			}

			// Also reached when the package lookup failed and infos stayed null.
			if (pi == null)
				throw new IllegalArgumentException("Not found the definition for this Provider in AndroidManifest.xml.");

			sAuthority = pi.authority;
		}
	}

	public static String getAuthority() {
		if (sAuthority == null)
			throw new RuntimeException("The method must call after class instantiated by framework.");
		return sAuthority;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues initialValues) {
		if (isCall(uri)) {
			// The keys mirror transforeToContentValues. When no bundle was sent, getAsByteArray
			// yields null and byteToBundle passes that on as null extras. No row is created, so
			// null is returned.
			call(initialValues.getAsString(CALL_METHOD), initialValues.getAsString(CALL_ARG), byteToBundle(initialValues.getAsByteArray(CALL_BUNDLE)));
			return null;
		} else {
			return insertRow(uri, initialValues);
		}
	}

	/**
	 * 用于子类定义insert()方法。
	 */
	public abstract Uri insertRow(Uri uri, ContentValues initialValues);

	/**
	 * 执行一些简单的操作，不适合处理复杂动作
	 * <p>
	 * ContentResolver.call 不可用时, 通过 insert 控制URI 传递参数。
	 */
	public static Bundle call(final ContentResolver resolver, final Uri controlUri, final String method, final String arg, final Bundle extras) {
		Bundle ret = null;
		boolean call = false;

		try {
			if (METHOD_CALL != null) {
				// The flag is set only after invoke returns normally. If invoke throws, ret stays
				// null and the insert fallback runs, so the fallback path always returns null.
				ret = (Bundle) METHOD_CALL.invoke(resolver, controlUri, method, arg, extras);
				call = true;
			}
		} catch (Throwable e) {
			Log.w(LOG_TAG, "meet exception when provider call()", e);
		}

		if (!call) {
			resolver.insert(controlUri, transforeToContentValues(method, arg, extras));
		}
		return ret;
	}

	/**
	 * user for compatible
	 */
	private static ContentValues transforeToContentValues(final String method, final String arg, final Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(CALL_METHOD, method);
		values.put(CALL_ARG, arg);
		// Null extras leave CALL_BUNDLE out, which the receiving insert() turns back into null.
		if (extras != null) {
			values.put(CALL_BUNDLE, bundleToByte(extras));
		}
		return values;
	}

	private static byte[] bundleToByte(final Bundle bundle) {
		if (bundle == null)
			return null;
		Parcel p = Parcel.obtain();
		try {
			bundle.writeToParcel(p, 0);
			// marshall copies the bytes out before the finally block recycles the parcel back to
			// the pool.
			return p.marshall();
		} finally {
			p.recycle();
		}
	}

	private static Bundle byteToBundle(byte[] data) {
		if (data == null)
			return null;
		Parcel p = Parcel.obtain();
		try {
			p.unmarshall(data, 0, data.length);

			// unmarshall leaves the position at the end of the data, so it is rewound before
			// Bundle.CREATOR reads from it.
			p.setDataPosition(0);
			return Bundle.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	protected boolean isCall(Uri uri) {
		return false;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}

}
