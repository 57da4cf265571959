package cn.sybedor.mishare.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.sybedor.mishare.model.IReceiveDefines;

/**
 * Opens a folder or file of a share in the file manager: tab 2 for the cloud, tab 1 for the phone.
 */
public class MiShareHelper {

	public static void doOpen(Context context, boolean remote, String path) {
		Intent i = new Intent();
		i.setComponent(new ComponentName(IReceiveDefines.FILE_EXPLORER_PACKAGE,
				IReceiveDefines.FILE_EXPLORER_CLASS));
		i.putExtra(IReceiveDefines.EXTRA_FILEEXPLORER_TAB_INDEX_TYPE, remote ? 2 : 1);
		i.putExtra(IReceiveDefines.EXTRA_FILEEXPLORER_PATH_TYPE, path);
		context.startActivity(i);
	}
}
