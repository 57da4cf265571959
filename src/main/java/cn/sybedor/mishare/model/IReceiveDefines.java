/*
 * Shared constants: intent extra keys with their allowed message-type and transfer-type values,
 * the component used to open a file browser, and the download directory on external storage.
 */
package cn.sybedor.mishare.model;

import android.os.Environment;

public interface IReceiveDefines {

	public static final String EXTRA_MSG = "MSG";
	public static final String EXTRA_MSG_TYPE = "MSG_TYPE";
	public static final int MSG_TYPE_RECEIVED = 1;
	public static final int MSG_TYPE_SEND = 2;
	public static final String EXTRA_TYPE = "TYPE";
	public static final int TYPE_TRANS = 1;
	public static final int TYPE_RECEIVE = 2;
	public static final String EXTRA_SENDER_ID = "SENDER_ID";
	public static final String EXTRA_URL = "URL";
	public static final String EXTRA_TIME = "TIME";
	public static final String EXTRA_NAME = "NAME";
	public static final String EXTRA_SENDER_NUM = "SENDER_NUM";
	
	public static final String EXTRA_FILEEXPLORER_PATH_TYPE="explorer_path";
    public static final String EXTRA_FILEEXPLORER_TAB_INDEX_TYPE="explorer_tab";
    public static final String FILE_EXPLORER_PACKAGE="com.android.fileexplorer";
	public static final String FILE_EXPLORER_CLASS="com.android.fileexplorer.FileExplorerTabActivity";
	/**
	 * Computed once when the interface is initialized, so it holds the external storage path from
	 * that moment, followed by a trailing slash.
	 */
	public static final String DOWNLOAD_PATH = Environment
            .getExternalStorageDirectory() + "/download/";
}
