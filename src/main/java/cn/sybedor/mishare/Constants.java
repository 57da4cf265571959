/*
 * Constants shared across the app: intent extra keys, selection request codes, thumbnail cache
 * limits, image sizes, tab keys and share tags.
 */
package cn.sybedor.mishare;

import android.os.Environment;

/**
 * Interface fields are implicitly public static final, so the bare declarations below are
 * constants too.
 */
public interface Constants {

	public static final boolean DEBUG = false;

	/**
	 * Evaluated once when the interface is initialized, using the external storage directory at
	 * that moment.
	 */
	public final static String CRASH_LOG = Environment
			.getExternalStorageDirectory() + "/sybedor_crash.log";

	// --------------- MediaTransport Constants
	// ------------------------------//

	String IS_SHARE = "is_share";
	String UPLOAD_PATH = "upload_path";
	String CURRENT_PATH = "current_path";
	String PHONE_NUMBER = "phone_number";
	/**
	 * BasicActivity reads and writes the current account under this key.
	 */
	String EXTRA_ACCOUNT = "ksc_account";
	String EXTRA_LOGOUT = "logout";
	String MEDIA_TYPE = "media_type";

	// --------------- BrowseSelect Constants
	// ------------------------------//

	int SELECT_PHOTO = 1000;
	int SELECT_VIDEO = 1001;
	int SELECT_FILE = 1002;
	int SELECT_DOCUMENT = 1003;
	int SELECT_APK = 1004;
	int SELECT_AUDIO = 1005;
	int SELECT_FOLDER = 1006;
	/**
	 * SELECT_PHOTO through SELECT_FOLDER are the consecutive codes 1000 to 1006.
	 */
	String SELECT_TYPE = "select_type";

	// --------------- BrowseByType Constants
	// ------------------------------//
	String VIEW_TYPE = "view_type";

	// --------------- Promotion Constants
	// ------------------------------//
	String LAUNCH_TYPE = "launch_type";
	String LAUNCH_TYPE_PROMOTION = "launch_type_promotion";

	// --------------- DB Upgrade ext Constants
	// ------------------------------//
	String EXT_FIRST_TIME_SYNC_CONTACT = "first_time_sync_contact";

	// Image thumbnail cache
	int THUMB_CACHE_INTERNAL_SIZE = 3 * 512 * 1024;
	/**
	 * The internal cache size above is 3 × 512 × 1024 = 1,572,864 bytes (1.5 MiB), with a separate
	 * count limit of 50.
	 */
	int THUMB_CACHE_INTERNAL_COUNT = 50;
	/**
	 * 30 × 1024 × 1024 = 31,457,280 bytes (30 MiB), with a count limit of 3000.
	 */
	int THUMB_CACHE_EXTERNAL_SIZE = 30 * 1024 * 1024;
	int THUMB_CACHE_EXTERNAL_COUNT = 3000;
	boolean THUMB_CACHE_SYNC = false;
	int THUMB_CACHE_SYNC_COUNT = 300;

	int PREVIEW_WIDTH = 800;
	int PREVIEW_HEIGHT = 600;

	int IMG_WIDTH = 240;
	int IMG_HEIGHT = 240;

	// Tab keys
	String TAB_FILES = "files";
	String TAB_TRANSPORT = "transport";
	String TAB_SETTINGS = "settings";

	// Microblog Share constants
	String TAG_SINA_WEIBO = "[WeiBo]";
	String TAG_QQ = "[QQ]";

	String URL_SYBEDOR_BBS = "http://forum.example";

	String SYBEDOR_ROOT_FOLDER_NAME = "我的快盘";
	String TAB_VIEW_BY_TYPE = "view_by_type";

}
