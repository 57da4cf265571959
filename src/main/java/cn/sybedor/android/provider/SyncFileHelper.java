/*
 * Writes file listings from a remote sync service into a local content provider through the
 * ContentResolver. Each entry point takes one kind of server result: folder filter matches, a
 * folder with its children, an incremental change list, or share info. It queries the rows that
 * already exist through FileReq URIs, diffs them against the incoming data, then writes one
 * bulkInsert of new rows followed by one applyBatch of updates and deletes. Folder rows also get
 * summary info (counts, extensions, preview hash strings, dates) built from their children, and
 * removed or touched folders are passed to the provider calls "deletes" and "build_folder". The
 * boolean handle methods log any exception and return false, while handleCursorModel lets
 * exceptions propagate.
 */
package cn.sybedor.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.sybedor.android.log.Log;
import cn.sybedor.android.sdk.model.SybedorFile;
import cn.sybedor.android.sdk.model.SybedorUser;
import cn.sybedor.android.sdk.model.ShareInfo;
import cn.sybedor.android.service.ConfigFactory;
import cn.sybedor.android.service.impl.fileinfo.KscFileInfoService;
import cn.sybedor.android.utils.MoreCloseables;
import cn.sybedor.android.utils.SortableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncFileHelper {
	private static final String LOG_TAG = "SyncFileHelper";
	/**
	 * Sorts newest modify_time first by negating compareTo; a file with a null modify_time sorts
	 * before every dated file, so {null, t=5, t=9} becomes null, 9, 5. handleSybedorFile depends
	 * on this order: the first dated file it meets is the newest one.
	 */
	private static final Comparator<SybedorFile> DATE_COMPARATOR = new Comparator<SybedorFile>(){

		@Override
		public int compare(SybedorFile lhs, SybedorFile rhs) {
			if (lhs.modify_time != null && rhs.modify_time != null) {
				return -lhs.modify_time.compareTo(rhs.modify_time);
			}
			if (lhs.modify_time != null) {
				return 1;
			}
			if (rhs.modify_time != null) {
				return -1;
			}
			return 0;
		}
		
	};
	
	private final Context mContext;
	private final ContentResolver mResolver;
	public SyncFileHelper(Context context){
		mContext = context;
		mResolver = mContext.getContentResolver();
	}
	
	/**
	 * Save the Folder server filter result to Database.
	 * @param folders The path of folder matched.
	 * @param filterName The extensions of the filter.
	 * @param filterType The type removed from the folders no longer matched.
	 * @param newFolders Collects the paths of the matched folders.
	 * @return Whether handler is success.
	 */
	public boolean handleFolderFilterResult(List<String> folders,
			String filterName, int filterType,Collection<String> newFolders) {
		boolean result = false;
		if (folders == null) {
			Log.w(LOG_TAG,
					"Meet null path list when handle folderFilter result.");
			return result;
		}
		// Runs before the try, so the caller gets the paths even if the database work fails; a
		// null newFolders throws here and is not caught.
		newFolders.addAll(folders);
		Cursor cursor = null;
		Map<String, KssFile> olds = new HashMap<String, KssFile>();
		try {
			KssFolder.addToDB(mResolver, folders);
			// Loads every folder row from "/" down to KssEntity.MAX_DEPTH into olds, keyed by
			// path; on an empty cursor isAfterLast is true at once and the loop is skipped.
			Uri queryUri = FileReq.generateUri("/", 0, KssEntity.MAX_DEPTH, FileReq.FileType.FOLDER, FileReq.PART_SELF,
					FileReq.ActionRule.NOT_DO);
			cursor = mResolver.query(queryUri, null, null, null, null);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				KssFile f = new KssFile(cursor);
				String path = f.getPath();
				olds.put(path, f);
				cursor.moveToNext();
			}

			ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
			ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
			for (String path : folders) {
				// Paths are collated so they match the keys that came from getPath; removing
				// matches from olds leaves only the folders that are no longer in this filter
				// result.
				path = FileProvider.collatePath(path);
				if (olds.containsKey(path)) {
					KssFile old = olds.remove(path);
					if (!old.hasSameExt(filterName)) {
						old.addExts(filterName);
					}
					if (old.needCommitChange()) {
						operation.add(ContentProviderOperation
								.newUpdate(old.getUri())
								.withValues(old.getUncommitedValues(true))
								.build());
					}
				} else {
					ContentValues v = new KssFile(mResolver, path, filterName)
							.getUncommitedValues(false);
					insert.add(v);
				}
			}

			// Folders left over no longer match, so they lose this filter's extension and
			// filterType; a row is updated only if that changed something.
			for (KssFile old : olds.values()) {
				old.removeExts(filterName);
				old.removeType(filterType);
				if (old.needCommitChange()) {
					operation.add(ContentProviderOperation.newUpdate(
							old.getUri()).withValues(
							old.getUncommitedValues(true)).build());
				}
			}
			// New rows are inserted before the batch of updates runs.
			if (insert.size() > 0) {
				ContentValues[] values = new ContentValues[insert.size()];
				mResolver.bulkInsert(KssEntity.getContentUri(),
						insert.toArray(values));
			}

			if (operation.size() > 0) {
				mResolver.applyBatch(KssProvider.getAuthority(), operation);
			}
			result = true;
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Unscheduled exception when handle folderFilter result to DB.",
					e);
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return result;
	}
	
	/**
	 * Because of the && short-circuit, once one file fails, the files after it are not transformed
	 * at all, and the method returns false.
	 */
	public boolean transforeShareFilePath(ContentResolver resolver, List<SybedorFile> files){
		boolean result = true;
		if(files != null){
			for(SybedorFile f : files){
				result = result && transforeShareFilePath(resolver, f);
			}
		}
		return result;
	}
	
	/**
	 * Transfore the path to a Relative path.
	 * Transfore the source with district look up and call {@link #transforeShareFilePath(SybedorFile, String, String) transforeShareFilePath}.
	 * @param source The source file.
	 * @return Whether success.
	 */
	public boolean transforeShareFilePath(ContentResolver resolver, SybedorFile source){
		boolean result = true;
		if(source != null){
			// A share path carries the owner's code between bars, for example "|u1|/docs"; without
			// one the file cannot be placed and the result is false.
			final String userCode = parserUserCode(source.path);
			if(TextUtils.isEmpty(userCode)) {
				result = false;
			} else {
				// The user map is read through mResolver, while the resolver argument is passed on
				// to the share-folder lookup.
				final KssShareUser.UserMap map = KssShareUser.getMap(mResolver);
				final int id = map.getIdByCode(userCode);
				final KssShareUser user = map.getUser(id);
				if (user == null) {
					result = false;
				} else {
					String prefix = String.format("|%s|", userCode);
					result = transforeShareFilePath(resolver, source, 
							(String)user.get("s_user_name"));
				}
			}
		}
		return result;
	}
	
	/**
	 * Example: "/|u1|/docs" gives first=2 and end=4, so "u1". When there is no closing bar,
	 * indexOf returns -1 and null is returned. "||" gives an empty code, which the caller treats
	 * as a failure.
	 */
	private static String parserUserCode(String source){
		String userCode = null;
		if(!TextUtils.isEmpty(source)){
			if (source.charAt(0) == '|' || source.startsWith("/|")) {
				int first = source.indexOf('|') + 1;
				int end = source.indexOf('|', first);
				if (end > 0) {
					userCode = source.substring(first, end);
				}
			}
		}
		return userCode;
	}
	
	/**
	 * Walks up the collated path until the share-folder map contains it. For "/a/b/c" it tries
	 * "/a/b/c", then "/a/b", then "/a". Once end reaches 0 at the first segment the result is
	 * null, and the caller then returns false.
	 */
	private static String findSharePathRoot(ContentResolver resolver,
			String source) {
		String result = KssShareFolder.collectPath(source);
		KssShareFolder.ShareFolderMap map = KssShareFolder.getMap(resolver);
		int end = result.length();
		while (!map.contain(result) && end > 0) {
			result = result.substring(0, end);
			end = result.lastIndexOf('/');
		}
		if (end <= 0) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Finds the share root enclosing source.path, then rewrites the file and its whole subtree
	 * against that root.
	 */
	private static boolean transforeShareFilePath(ContentResolver resolver,
			SybedorFile source, String userName) {
		if (source == null) {
			return true;
		}
		String root = findSharePathRoot(resolver, source.path);
		return transforeShareFilePath(source, userName, root);
	}
	
	/**
	 * Transfore the path of the file and its children to the local path
	 * under the share folder of the user.
	 * @param source The source file.
	 * @return Whether success.
	 */
	private static boolean transforeShareFilePath(SybedorFile source, String userName, String shareFolder){
		if(source == null){
			return true;
		}
		if(TextUtils.isEmpty(shareFolder)){
			return false;
		}
		
		String newPath = null;
		// makeLocalPath failures are logged with the path and user, then rethrown; the public
		// overloads do not catch them, so they reach the caller.
		try {
			newPath = KssShareFolder.makeLocalPath(userName, shareFolder, source.path);
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "Meet exception when transfore Share path. path="
					+ source.path + " , userName=" + userName, e);
			throw e;
		}
		// Mutates the SybedorFile in place, so the caller's objects carry the local path
		// afterwards; the children are rewritten against the same shareFolder.
		source.path = newPath;
		
		List<SybedorFile> children = source.getChildren();
		return transforeShareFilePath(children, userName, shareFolder);
	}
	
	/**
	 * Short-circuits like the public list overload: after the first failure the remaining siblings
	 * keep their server paths.
	 */
	private static boolean transforeShareFilePath(List<SybedorFile> list, String userName, String shareFolder){
		boolean result = true;
		if(list != null){
			for(SybedorFile f: list){
				result = result && transforeShareFilePath(f, userName, shareFolder);
			}
		}
		return result;
	}
	
	/**
	 * Keeps the first file for each raw path. After a removal, i-- and the i++ below stay on the
	 * same index, so [a, b, a, c] becomes [a, b, c].
	 */
	private static void removeDuplicate(List<SybedorFile> list) {
		if (list == null || list.size() <= 1) {
			return;
		}
		Set<String> paths = new HashSet<String>();
		int i = 0;
		int count = list.size();
		while (i < count) {
			SybedorFile f = list.get(i);
			if (!paths.add(f.path)) {
				list.remove(i);
				i--;
				count--;
			}
			i++;
		}
	}
	
	/**
	 * Only handles non-directory files. It looks up the row for this exact path (depth 0..0, any
	 * type), updates it or creates a new one, and returns true even when nothing changed.
	 */
	private boolean handleSingleFile(SybedorFile from) {
		if (from == null || from.isDirectory()) {
			return false;
		}
		final String path = FileProvider.collatePath(from.path);
		Cursor cursor = null;
		boolean result = false;
		try {
			final Uri uri = FileReq.generateUri(path, 0, 0, FileReq.FileType.ALL,
					FileReq.PART_ALL,
					FileReq.ActionRule.NOT_DO);
			cursor = mResolver.query(uri, null, null, null, null);
			KssFile kssFile = null;
			if (cursor.moveToFirst()) {
				kssFile = new KssFile(cursor);
				kssFile.update(mResolver, from);
			} else {
				kssFile = new KssFile(mResolver, from);
			}

			if (kssFile.needCommitChange()) {
				Set<String> folders = new HashSet<String>(1);
				// After a committed change, the provider's "build_folder" call is asked to rebuild
				// the summary of the single parent folder.
				kssFile.commitChange(mResolver);
				folders.add(kssFile.getParent());
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files",
						new ArrayList<String>(folders));
				KssProvider.call(mResolver, KssProvider.getCallUri(),
						"build_folder", null, bundle);
			}
			result = true;
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"Unscheduled exception when handle Single SybedorFile to DB.",
					e);
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return result;
	}
	
	/**
	 * Save the SybedorFile to Database.
	 * It will update the SummaryInfo to db after save the sub-File.
	 * @param from The File save to Db.
	 * @param later Any folder need to build Summary info later to store into later.
	 * @return whether the handler of file is success.
	 */
	public boolean handleSybedorFile(SybedorFile from, Collection<String> later){
		// A non-empty path is required, because every lookup and diff below is keyed by path.
		if(from == null || TextUtils.isEmpty(from.path)){
			Log.w(LOG_TAG, "Meet null path when handler SybedorFile.");
			return false;
		}
		// Deduplication runs before the file/folder branch, so the child loop never writes the
		// same path twice.
		removeDuplicate(from.getChildren());
		
		if(from.isFile()){
			return handleSingleFile(from);
		}
		
		boolean result = false;
		final String ParentPath = FileProvider.collatePath(from.path);
		Cursor cursor = null;
		HashMap<String, KssFile> sub = new HashMap<String, KssFile>();
		try {
			// First query: the folder's own row, which is updated from the server data or created
			// if absent.
			Uri uri = FileReq.generateUri(ParentPath, 0, 0, FileReq.FileType.FOLDER, 
					FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
			cursor = mResolver.query(uri, null, null, null, null);
			KssFile parent;
			if (cursor.moveToFirst()) {
				parent = new KssFile(cursor);
				parent.update(mResolver, from);
			} else {
				parent = new KssFile(mResolver, from);
			}
			// Closed here because the cursor variable is reassigned next, and finally only closes
			// the last cursor.
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
			
			// Second query: the direct children (depth 1..1), keyed by path. Whatever is still in
			// sub after the child loop is no longer on the server and is deleted further down.
			uri = FileReq.generateUri(ParentPath, 1, 1, FileReq.FileType.ALL, 
					FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
			cursor = mResolver.query(uri, null, null, null, null);
			final int pathIdx = cursor.getColumnIndexOrThrow("path");
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String subpath = cursor.getString(pathIdx);
				KssFile subFile = new KssFile(cursor);
				sub.put(subpath, subFile);
				cursor.moveToNext();
			}
			
			final ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
			final ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
			
			final TypeDefine define = TypeDefine.getDefine();
			final int folderId = KssFolder.getMap(mResolver).makeFolderId(ParentPath);
			final List<SybedorFile> children = from.getChildren();
			
			final int typeCount = define.getTypeCount();
			// previewMax limits how many "name=hash" entries go into each preview string.
			final int previewMax = ConfigFactory.getConfig(mContext).getPreviewCount();
			int fileCount;
			final Set<String> exts = new HashSet<String>();
			final Set<String> subFolders = new HashSet<String>();
			
			// Temp attrs.
			
			// for another meta in sub-files.
			long parent_modify_date = -1;
			long parent_create_date = -1;
			String parent_hashs = null;
			
			// for classified meta.
			String[] metas = new String[typeCount];
			int[] sizes = new int[typeCount];
			long[] father_modify_date = new long[typeCount];
			long[] father_create_date = new long[typeCount];
			Arrays.fill(father_create_date, -1);
			Arrays.fill(father_modify_date, -1);
		
			// One slot per type index from TypeDefine. sizes counts the qualifying files, metas
			// holds the first previewMax entries joined by '/', and the date arrays start at -1
			// meaning unknown.
			SortableMap<String, Long>[] hashs = new SortableMap[typeCount];
			for (int i = 0; i < hashs.length; i++) {
				hashs[i] = new SortableMap<String, Long>();
			}
			SortableMap<String, Long> parent_sa_hashs = new SortableMap<String, Long>();
			
			if(children != null){
				Collections.sort(children, DATE_COMPARATOR);
				// fileCount starts as all children, folders included, and drops by one for each
				// deleted child; pure_file_count counts only non-deleted files.
				fileCount = children.size();
			} else {
				fileCount = 0;
			}
			
			int pure_file_count = 0;
			if(children != null){
				for(SybedorFile f : children){
					if(f.is_deleted){
						fileCount--;
						continue;
					}

					boolean pure_file = f.isFile();
					String path = FileProvider.collatePath(f.path);
					if (!pure_file) {
						subFolders.add(path);
					}

					// Removing the match from sub marks the row as still present. An existing row
					// is updated with the folder id, and a child with no row becomes an insert.
					final KssFile old = sub.remove(path);
					if (old != null) {	
						old.update(folderId, f);	
						if(old.needCommitChange()){
							operation.add(ContentProviderOperation.newUpdate(
									old.getUri()).withValues(old.getUncommitedValues(false)).build());
						}
					} else {
						ContentValues v = new KssFile(mResolver, f).getUncommitedValues(false);
						insert.add(v);
					}
					
					if(pure_file){
						String ext = KssFile.getExt(path, false);
						String name = KssFile.paserName(path);
						String hash = f.sha1;
						// Creation time in seconds; a null create_time still adds the entry, with
						// a null date.
						Long date = f.create_time == null? null : f.create_time.getTime() / 1000;
						
						String hashs_plus = name + "=" + hash;
						if(!TextUtils.isEmpty(ext)){
							exts.add(ext);
							final int[] types = define.getType(ext);
							for(int type : types){
								final int limit = define.getTypeSizeLimit()[type];
								// A file counts toward a type only if its size is at least that
								// type's limit. With previewMax=2 and three qualifying files a, b,
								// c, metas becomes "a=h1/b=h2" while sizes becomes 3.
								if(limit <= f.size){
									if(sizes[type] < previewMax) {
										metas[type] = (sizes[type] == 0 ? "" : metas[type] + "/") + hashs_plus;
									}
									hashs[type].put(hashs_plus, date);
									if(date != null){
										father_create_date[type] = Math.max(father_create_date[type], date);
									}
									// The first dated file in sorted order is the newest, so it
									// alone sets the modify date; the create date takes the
									// maximum over all files.
									if(father_modify_date[type] == -1 && f.modify_time != null){
										father_modify_date[type] = f.modify_time.getTime() / 1000;
									}
									sizes[type]++;
								}
							}
						}
						
						// Same preview, count and date rules as the per-type stats, but for every
						// non-deleted file, whatever its extension or size.
						if(pure_file_count < previewMax){
							parent_hashs = (pure_file_count == 0 ? "" : parent_hashs + "/") + hashs_plus;
						}
						parent_sa_hashs.put(hashs_plus, date);
						if(date != null){
							parent_create_date = Math.max(parent_create_date, date);
						}
						if(parent_modify_date == -1 && f.modify_time != null){
							parent_modify_date = f.modify_time.getTime() / 1000;
						}
						pure_file_count++;
					}
				}
			}
			
			
			// The per-type preview strings are built from the sortable maps of all entries
			// collected for each type.
			String[] metas_s = new String[typeCount];
			for(int i = 0; i < typeCount; i++){
				metas_s[i] = KssEntity.getPreviewString(hashs[i], previewMax);
			}
			parent.setTypedParams(sizes, metas_s, metas, father_create_date, father_modify_date);
			parent.setSummaryInfo(mContext, fileCount, KssFile.getExts(exts), 
					pure_file_count, KssEntity.getPreviewString(parent_sa_hashs, previewMax), parent_hashs,
					parent_create_date, parent_modify_date);
			
			if (parent.needCommitChange()) {
				uri = parent.getUri();
				// A folder without a row URI is new, so it joins the bulk insert instead of the
				// update batch.
				if (uri == null) {
					insert.add(parent.getUncommitedValues(false));
				} else {
					operation.add(ContentProviderOperation.newUpdate(uri)
							.withValues(parent.getUncommitedValues(false))
							.build());
				}
			}
			Set<String> deletes = new HashSet<String>();
			// The share root is never deleted here, even when it is missing from the server's
			// child list.
			sub.remove(KssFolder.getShareRoot());
			for(KssFile de: sub.values()){
				uri = de.getUri();
				int type = de.getInt("type");
				// Stale folders go to the provider's "deletes" call, and stale files become delete
				// operations in the batch.
				if(type == KssEntity.TYPE_FOLDER) {
					deletes.add(de.getPath());
				} else if(uri != null){
					operation.add(ContentProviderOperation.newDelete(uri).build());
				}
			}
			if(deletes.size() > 0){
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files", 
						new ArrayList<String>(deletes));
				KssProvider.call(mResolver, KssProvider.getCallUri(), "deletes", null, bundle);
			}
			
			// New or updated subfolders are registered, and they are added to later so the caller
			// can build their summaries afterwards.
			if(subFolders.size() > 0){
				KssFolder.addToDB(mResolver, subFolders);
				if(later != null){
					later.addAll(subFolders);
				}
			}
			
			// Inserts go first, then the updates and deletes are applied in one batch.
			if (insert.size() > 0) {
				ContentValues[] values = new ContentValues[insert.size()];
				mResolver.bulkInsert(KssEntity.getContentUri(), insert.toArray(values));
			}
			
			if (operation.size() > 0) {
				mResolver.applyBatch(KssProvider.getAuthority(), operation);
			}
			result = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle SybedorFile to DB.", e);
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return result;
	}
	
	public boolean handleCursorFile(List<SybedorFile> cursor){
		try {
			_handleCursorFile(cursor);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle Cursor change to DB.", e);
		}
		return false;
	}
	
	/**
	 * Applies an incremental change list; exceptions propagate to the callers, which decide how to
	 * handle them.
	 */
	private void _handleCursorFile(List<SybedorFile> cursor) throws RemoteException, OperationApplicationException{
		if(cursor == null || cursor.isEmpty()){
			return;
		}
		ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
		ArrayList<ContentValues> insert = new ArrayList<ContentValues>();
		Cursor getCursor = null;
		Set<String> folders = new HashSet<String>();
		try {
			for(SybedorFile f : cursor){
				// Closes the cursor from the previous iteration so only one query is open at a
				// time; finally closes the last one.
				MoreCloseables.closeQuietly(LOG_TAG, getCursor);
				final Uri uri = FileReq.generateUri(f.path, 0, 0, FileReq.FileType.ALL, 
						FileReq.PART_ALL, FileReq.ActionRule.NOT_DO);
				getCursor = mResolver.query(uri, null, null, null, null);
				if(getCursor != null && getCursor.getCount() > 0){
					getCursor.moveToFirst();
					KssFile old = new KssFile(getCursor);
					// An existing row that the server marks deleted is removed. Otherwise it is
					// updated, but only when update produced non-empty values.
					if(f.is_deleted){
						Uri oUri = old.getUri();
						operation.add(ContentProviderOperation
								.newDelete(oUri).build());
					} else {
						old.update(mResolver, f);
						ContentValues v = old.getUncommitedValues(false);
						if(v != null && v.size() > 0){
							operation.add(ContentProviderOperation
									.newUpdate(old.getUri()).withValues(v).build());
						}
					}
					folders.add(old.getParent());
				} else if(!f.is_deleted){
					KssFile nf = new KssFile(mResolver, f);
					insert.add(nf.getUncommitedValues(false));
					folders.add(nf.getParent());
				}
			}
			
			if(!insert.isEmpty()){
				ContentValues[] values = new ContentValues[insert.size()];
				mResolver.bulkInsert(KssEntity.getContentUri(), insert.toArray(values));
			}
			if(!operation.isEmpty()){
				mResolver.applyBatch(KssProvider.getAuthority(), operation);
			}
			// Parent summaries are rebuilt only after all inserts and batch operations have been
			// written.
			if(!folders.isEmpty()){
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files", 
						new ArrayList<String>(folders));
				KssProvider.call(mResolver, KssProvider.getCallUri(), "build_folder", null, bundle);
			}
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, getCursor);
		}
	}
	
	/**
	 * Save all the Share info to Database.
	 * @param service The service whose share cursor is updated.
	 * @param info The share info to save.
	 * @param later Collects the share folders that need to build Summary info later.
	 * @return Whether success.
	 */
	public boolean handleShareInfo(KscFileInfoService service, ShareInfo info, 
			Collection<String> later){
		if(info == null){
			Log.w(LOG_TAG, "Meet null info when handler ShareInfo.");
			return false;
		}
		boolean result = false;
		// Runs before the try, so a failure here propagates instead of returning false.
		KssShareFolder.rebuild(mResolver, info);
		Cursor cursor = null;
		try {
			Map<SybedorUser, Set<SybedorFile>> sources = info.getShareMap();
			KssShareUser.UserMap map = KssShareUser.getMap(mResolver);
			final HashMap<String, KssShareUser> all = map.getAll();
			String shareRoot = KssFolder.getShareRoot();
			String[] shareFolders = KssFolder.getMap(mResolver).getFolders(shareRoot, 1, 1);
			// Starts as every existing first-level folder under the share root; each user still
			// sharing is taken out, and the folders left over are deleted.
			Set<String> remove = new HashSet<String>(Arrays.asList(shareFolders));
			if(sources != null && !sources.isEmpty()) {
				for (Map.Entry<SybedorUser, Set<SybedorFile>> src : sources.entrySet()) {
					SybedorUser user = src.getKey();
					Set<SybedorFile> set = src.getValue();
					final String s_user_id = String.valueOf(user.user_id);
					// Users still present are taken out of all, so the users left at the end are
					// the ones whose rows get deleted.
					KssShareUser shareUser = all.remove(s_user_id);
					if(shareUser == null){
						shareUser = map.getUser(map.makeId(user.user_name, s_user_id));
					} else {
						shareUser.updateName(mResolver, user.user_name, s_user_id);
					}

					String local = KssShareFolder.makeLocalPath(
							shareUser.getString("s_user_name"), 
							null, null);

					remove.remove(local);
					if (set != null) {
						for (SybedorFile share : set) {
							// Each shared file is rewritten under the user's folder, using its own
							// collected path as the share folder.
							transforeShareFilePath(share, shareUser
									.getString("s_user_name"),
									KssShareFolder.collectPath(share.path));
						}
					}
					// A synthetic folder whose children are this user's shares lets
					// handleSybedorFile diff and summarize it; its return value is ignored.
					SybedorFile parent = new SybedorFile(local, set);
					handleSybedorFile(parent, later);
				}
			}
			
			Uri share = FileReq.generateUri(shareRoot, 0, 0, FileReq.FileType.FOLDER, 
					FileReq.PART_ALL, null);
			cursor = mResolver.query(share, null, null, null, null);
			final KssFile root;
			if (cursor.moveToFirst()) {
				root = new KssFile(cursor);
			} else {
				root = new KssFile(mResolver, shareRoot, 0, null, 0L, null, null, "1");
			}
			// The root's file count is the number of sharing users.
			root.setSummaryInfo(mContext, sources == null ? 0 : sources.size(), "", 0, null, null, -1, -1);
			root.commitChange(mResolver);
			
			if(!remove.isEmpty()){
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("files", 
						new ArrayList<String>(remove));
				KssProvider.call(mResolver, KssProvider.getCallUri(), "deletes", null, bundle);
			}
			
			if(!all.isEmpty()){
				ArrayList<ContentProviderOperation> values = new ArrayList<ContentProviderOperation>();
				for(KssShareUser user : all.values()){
					Uri uri = user.getUri();
					if(uri != null){
						values.add(ContentProviderOperation.newDelete(uri).build());
					}
				}
				mResolver.applyBatch(KssProvider.getAuthority(), values);
			}
			
			// The service cursor advances only after every step above has succeeded.
			service.updateCursor(true, info.cursor);
			result = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unscheduled exception when handle ShareInfo to DB.", e);
		} finally {
			MoreCloseables.closeQuietly(LOG_TAG, cursor);
		}
		return result;
	}
	
	/**
	 * Returns null for empty input. Otherwise it returns the collated paths of the changed,
	 * non-deleted folders left after reduction.
	 */
	public ArrayList<String> handleCursorModel(List<SybedorFile> cursor) throws Exception{
		if(cursor == null || cursor.isEmpty()){
			return null;
		}
		HashMap<String, SybedorFile> del_folder = new HashMap<String, SybedorFile>();
		HashMap<String, SybedorFile> folder = new HashMap<String, SybedorFile>();
		HashMap<String, SybedorFile> del_file = new HashMap<String, SybedorFile>();
		HashMap<String, SybedorFile> file = new HashMap<String, SybedorFile>();
		for(SybedorFile f: cursor){
			final HashMap<String, SybedorFile> map;
			if(f.isDirectory()){
				map = f.is_deleted ? del_folder : folder;
			} else {
				map = f.is_deleted ? del_file : file;
			}
			// Changes are split by directory flag and deletion into four maps keyed by collated
			// path; a later entry for the same path replaces an earlier one.
			map.put(FileProvider.collatePath(f.path), f);
		}
		
		HashMap<String, SybedorFile> del_all = new HashMap<String, SybedorFile>(del_file); 
		del_all.putAll(file);
		// Drops deleted folders nested at any depth under another deleted folder. A path never
		// counts as its own child, because its parent directory plus "/" cannot start with the
		// path plus "/".
		reduceChild(del_folder, del_folder.keySet(), true);
		reduceChild(folder, folder.keySet(), true);

		// Files under a changed folder at any depth are dropped. Files under a deleted folder are
		// dropped only from the second level down: for deleted "/a", "/a/x.txt" is kept and
		// "/a/b/y.txt" is dropped.
		reduceChild(del_all, folder.keySet(), true);
		reduceChild(del_all, del_folder.keySet(), false);
		
		// Deleted folders are sent to the provider's "deletes" call before the remaining files and
		// changed folders are written.
		if (!del_folder.isEmpty()) {
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("files",
					new ArrayList<String>(del_folder.keySet()));
			KssProvider.call(mResolver, KssProvider.getCallUri(),
					"deletes", null, bundle);
		}
		ArrayList<SybedorFile> list = new ArrayList<SybedorFile>();
		list.addAll(del_all.values());
		list.addAll(folder.values());
		_handleCursorFile(list);
		return new ArrayList<String>(folder.keySet());
	}
	
	/**
	 * Matches are collected first and removed afterwards. This matters because child and parent
	 * can be the same key set, and removing during the loop would break the iteration.
	 */
	private void reduceChild(HashMap<String, SybedorFile> child, Set<String> parent, boolean include){
		Set<String> set = child.keySet();
		Set<String> remove = new HashSet<String>();
		for(String s: set){
			for(String p : parent){
				if(isChild(s, p, include)){
					remove.add(s);
					break;
				}
			}
		}
		
		for(String r : remove){
			child.remove(r);
		}
	}
	
	/**
	 * Compares the parent directory of c, with a trailing "/", against parent plus "/". An empty
	 * parent matches every non-empty c. With include false, only a strictly deeper directory
	 * counts, so for parent "/a", "/a/b/c" matches and "/a/c" does not.
	 */
	private static boolean isChild(String c, String parent, boolean include){
		boolean result = false;
		if(!TextUtils.isEmpty(c)){
			if(TextUtils.isEmpty(parent)){
				result = true;
			} else {
				String wPath = new File(c).getParent();
				wPath = wPath.endsWith("/")? wPath : wPath + "/";
				parent = parent.endsWith("/")? parent : parent + "/";
				if(wPath.startsWith(parent)){
					result = include || !TextUtils.equals(parent, wPath);
				}
			}
		}
		return result;
	}
}
