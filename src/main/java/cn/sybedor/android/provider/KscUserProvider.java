/*
 * Serves user portrait images, read-only, through the sub-provider's openFile. An item URI selects
 * a user row by id. A directory URI selects by url, account or uid query parameters and first
 * tries a cached portrait file in the app's private "portrait" directory. When no cached file is
 * opened, the portrait blob is read from kss_user through the helper chosen for the match and URI.
 * Other matches go to the parent class.
 */
package cn.sybedor.android.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import cn.sybedor.android.utils.SQLUtility;

import java.io.File;
import java.io.FileNotFoundException;

public class KscUserProvider extends SimpleSubProvider<KssProvider>{
	
	public static final String PARAM_URL = "url";
	public static final String DIR_PORTRAIT = "portrait";
	
	public KscUserProvider(KssProvider parent, String authority) {
		super(parent, authority, KssUser.class, true);
	}
	
	@Override
	public ParcelFileDescriptor openFile(int match, Uri uri, String mode)
			throws FileNotFoundException {
		// Only the exact mode "r" is served; "rw" or "w" throw FileNotFoundException.
		if(!"r".equals(mode)){
			throw new FileNotFoundException("Mode " + mode +
					" not supported. for URI:" + uri);
		}
		ParcelFileDescriptor ret = null;
		String selection = null;
		String[] args = null;
		
		if(match == MATCH_ITEM){
			// parseId throws NumberFormatException when the last path segment is not a number.
			long id = ContentUris.parseId(uri);
			selection = _ID + "=" + id;
		}else if(match == MATCH_DIR){
			String url = uri.getQueryParameter(PARAM_URL);
			if(!TextUtils.isEmpty(url)){
				// The cache file name is the hash of the url, as KscAccountService writes it.
				int id = url.hashCode();
				File portrait = new File(
						mContext.getDir(DIR_PORTRAIT, Context.MODE_PRIVATE),
						String.valueOf(id));
				// The selection below is still built, and the blob query runs only when no file
				// was opened here.
				if(portrait.exists() && portrait.isFile()){
					ret = ParcelFileDescriptor.open(portrait, ParcelFileDescriptor.MODE_READ_ONLY);
				}
				String col = "loaded_portrait_url";
				selection = SQLUtility.and(
						selection, 
						SQLUtility.getSelection(col));
				args = SQLUtility.mergeSelectionArg(args, new String[]{url});
			}
			String account = uri.getQueryParameter("account");
			if(!TextUtils.isEmpty(account)){
				String col = "account";
				selection = SQLUtility.and(
						selection, 
						SQLUtility.getSelection(col));
				args = SQLUtility.mergeSelectionArg(args, new String[]{account});
			}
			String uid = uri.getQueryParameter("uid");
			if(!TextUtils.isEmpty(uid)){
				String col = "user_id";
				selection = SQLUtility.and(
						selection, 
						SQLUtility.getSelection(col));
				args = SQLUtility.mergeSelectionArg(args, new String[]{uid});
			}
			// At least one of url, account or uid must be present, otherwise no user is
			// identified.
			if(TextUtils.isEmpty(selection)){
				throw new FileNotFoundException("Miss account info in URI:" +
						uri);
			}
			
		}else{
			ret = super.openFile(match, uri, mode);
			return ret;
		}
		if(ret == null){
			String rawQuery = "SELECT portrait FROM kss_user WHERE " + selection;
			SQLiteOpenHelper helper = mParent.getOpenHelper(match);
			helper = getRealHelper(helper,match, uri);
			SQLiteDatabase db = helper.getReadableDatabase();
			ret = SQLUtility.blobFileDescriptorForQuery(db, rawQuery, args);
		}
		return ret;
	}

}
