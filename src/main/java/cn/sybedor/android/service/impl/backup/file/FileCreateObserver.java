/*
 * Watches a tree of directories under one root for the appearance of directories that do not exist
 * yet, and calls created() on the FileObserverGroups registered for such a path. Only the root
 * instance holds the map from absolute target paths to waiting groups, and a reference count for
 * each ancestor directory leading to them. Child instances exist only for ancestors whose count is
 * nonzero. A create event seen in a child is forwarded upward, with the child's name prefixed,
 * until the root resolves it to an absolute path. startWatch and stopWatch are called on the root,
 * which adds or prunes children as the counts change.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.os.FileObserver;
import android.util.Log;

import cn.sybedor.android.utils.FileObserverManager;
import cn.sybedor.android.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.LangUtils;

/**
 *	当被观测的文件夹被删除时，改service将停止工作。
 *  该类辅助FileObserverGroup，在它观测的文件夹中如果有被观测
 *  的目录被删除，则再次开启观测。
 * */
public class FileCreateObserver extends FileObserverManager.AbsFileObserver {
	private static final String LOG_TAG = "FileCreateObserver";

	/**
	 * Only events about entries inside the directory are needed: creations add watches or complete
	 * a target, and deletions and moves out drop the child watcher.
	 */
	private static final int MASK = FileObserver.CREATE
			| FileObserver.DELETE
			| FileObserver.MOVED_FROM
			| FileObserver.MOVED_TO;
	/**
	 * Listing keeps only subdirectories, since only a directory can lie on the path to a target.
	 */
	private static final FileFilter sDirFilter =new FileFilter(){
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	private final File mFile;
	/**
	 * Makes startWatching and stopWatching idempotent; each returns early when the observer is
	 * already in the requested state.
	 */
	private boolean mWatching = false;
	/**
	 * Weak link to the enclosing directory's observer. It is null on the root and is cleared once
	 * this observer stops, after which getRoot stops at this node.
	 */
	private WeakReference<FileCreateObserver> mParentRef;
	/**
	 * Child observers keyed by directory name, not by path.
	 */
	private final HashMap<String, FileCreateObserver> mChildren;
	/**
	 * Root only, null in children: maps an absolute target path to the groups waiting for it. A
	 * set lets one path serve several groups.
	 */
	private final HashMap<String, HashSet<FileObserverGroup>> mFiles;
	/**
	 * Root only: maps an absolute ancestor path to the number of registered targets beneath it.
	 * For targets /r/a/b/x and /r/a/y under root /r, /r/a maps to 2 and /r/a/b maps to 1.
	 */
	private final HashMap<String, Integer> mNeededMap;

	public FileCreateObserver(File root){
		this(root, null);
	}
	/**
	 * Only addChild passes a non-null parent, so the two root-only maps are allocated just for the
	 * public constructor's instance.
	 */
	private FileCreateObserver(File root, FileCreateObserver parent){
		super(root.getAbsolutePath(), MASK);
		this.mFile = root;
		mFiles = parent == null? new HashMap<String, HashSet<FileObserverGroup>>()
										: null;
		mNeededMap = parent == null ? new HashMap<String, Integer>() : null;
		mChildren = new HashMap<String, FileCreateObserver>();
		mParentRef = parent == null ? null : new WeakReference<FileCreateObserver>(parent);
	}
	@Override
	public void onEvent(int event, String path) {
		Log.d(LOG_TAG, "onEvent on " + path +", " + event);
		if (path == null)
			return;
		FileCreateObserver parent = mParentRef == null ? null : mParentRef.get();
		// Tree changes are serialized on the root's monitor, the same lock that startWatch and
		// stopWatch hold when called on the root.
		synchronized (getRoot()) {
			// A name without a separator is a direct entry of this directory. Paths containing a
			// separator only arrive forwarded from a child, so they never add or remove children
			// at this level.
			if (path.indexOf(File.separatorChar) < 0
					&& (event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0){
				removeChild(path);
			}
			File child = new File(mFile, path);
			if ( ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0)
					&& child.isDirectory()){
				// A watcher is added only when the root's count shows that the new directory is an
				// ancestor of some pending target.
				if (path.indexOf(File.separatorChar) < 0 && needWatch(child))
					addChild(child);
				// When the new directory is itself a target, the event is handed up with this
				// directory's name prefixed. For example, child /r/a sees b and sends a/b to root
				// /r, which joins it into /r/a/b.
				if (inWatching(child) && parent != null) {
					path = new StringBuilder(mFile.getName())
								.append(File.separator)
								.append(path)
								.toString();
					parent.onEvent(event, path);
				}
			}
		}
		File file = new File(mFile, path);
		// Only the root has mFiles, so intermediate levels stop after forwarding. A creation
		// directly under the root resolves here without any forwarding.
		if (mFiles != null && ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0)) {
			if (file.isDirectory()) {
				path = file.getAbsolutePath();
				synchronized (FileCreateObserver.this) {
					HashSet<FileObserverGroup> group = mFiles.get(path);
					if (group != null) {
						Log.d(LOG_TAG, "Dir created: " + path);
						// The loop runs over a copy because created() calls back into stopWatch,
						// which removes the group from this same set.
						for (FileObserverGroup watcher : new ArrayList<FileObserverGroup>(group)) {
							watcher.created();
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized void startWatching() {
		if (mWatching)
			return ;
		mWatching = true;
		// Existing subdirectories are listed so that ancestors created before watching began still
		// get child observers. Each new child repeats this in its own startWatching, which extends
		// the chain downward.
		if (mChildren != null) {
			File[] files = mFile.listFiles(sDirFilter);
			if (files != null) {
				for (File file : files) {
					if (needWatch(file))
						addChild(file);
				}
			}
		}
		Log.d(LOG_TAG, "Start watch " + mFile);
		super.startWatching();
	}

	/**
	 * An existing observer for the name is reused, so a second call for one directory adds no
	 * duplicate watch; startWatching on a running observer returns at once.
	 */
	private void addChild(File file) {
		String key = file.getName();
		FileCreateObserver watcher = mChildren.get(key);
		if (watcher == null) {
			watcher = new FileCreateObserver(file, this);
		}
		mChildren.put(key, watcher);
		watcher.startWatching();
	}
	/**
	 * Stopping the removed child also stops its whole subtree, through stopWatching.
	 */
	private void removeChild(String name) {
		FileCreateObserver watcher = mChildren.remove(name);
		if (watcher != null)
			watcher.stopWatching();
	}

	@Override
	synchronized public void stopWatching() {
		if (!mWatching)
			return ;
		mWatching = false;
		super.stopWatching();
		Log.d(LOG_TAG, "Stop watch " + mFile);
		if (mChildren != null) {
			// Each child is stopped recursively and detached, so a stopped node leaves no running
			// observers beneath it.
			Iterator<FileCreateObserver> iter = mChildren.values().iterator();
			while (iter.hasNext()) {
				FileCreateObserver child = iter.next();
				child.stopWatching();
				iter.remove();
			}
			mParentRef = null;
		}
	}

	/**
	 * 监视指定目录下是否有 file 文件夹的生成。
	 * 
	 * @param file 被监视的文件夹
	 * @param watcher 被监视的文件夹生成时的回调。
	 * */
	synchronized public void startWatch(File file, FileObserverGroup watcher) {
		if (file == null || watcher == null)
			return ;
		String path = file.getAbsolutePath();
		// Lists the target's ancestors, from just below the root down to the target's parent. For
		// example, root /r and target /r/a/b/x give [/r/a, /r/a/b].
		List<String> needWatchs = getNeedWatchs(file.getParentFile());
		HashSet<FileObserverGroup> set = mFiles.get(path);
		if (set == null)
			set = new HashSet<FileObserverGroup>();
		set.add(watcher);
		mFiles.put(path, set);

		// Each registration raises every ancestor's count by one, so a prefix shared by several
		// targets stays watched until all of them are removed.
		if (needWatchs != null && !needWatchs.isEmpty()) {
			for (String pathName : needWatchs) {
				Integer count = mNeededMap.get(pathName);
				mNeededMap.put(pathName, count == null? 1 : count + 1);
			}

			// Descends through children that already exist. At the first absent level it adds that
			// directory, whose startWatching picks up deeper needed directories that already
			// exist; later create events add the rest.
			FileCreateObserver observer = this;
			for (String pathName : needWatchs) {
				String name = new File(pathName).getName();
				if (observer.mChildren.containsKey(name)) {
					observer = observer.mChildren.get(name);
				} else {
					// the left child will be added automatic.
					observer.addChild(new File(pathName));
					break;
				}
			}
		}
		startWatching();
		// A target that already exists is reported at once, since no create event will follow.
		if (file.exists())
			watcher.created();
	}
	/**
	 * Returns null when the file does not lie under the root. Otherwise it walks parent links up
	 * to the root, inserting each path at the front, so the list runs from the outermost ancestor
	 * inward and leaves out the root itself.
	 */
	private List<String> getNeedWatchs(File file) {
		if (!FileUtils.isChildPath(mFile.getAbsolutePath(), 
				file.getAbsolutePath()))
			return null;
		
		List<String> result = new ArrayList<String>();
		while (!LangUtils.equals(file, mFile)) {
			result.add(0, file.getAbsolutePath());
			file = file.getParentFile();
		}
		return result;
	}

	/**
	 * 停止监视指定目录下是否有 file 文件夹的生成。
	 * 
	 * @param file 被监视的文件夹
	 * @param watcher 被监视的文件夹生成时的回调。
	 * */
	synchronized public void stopWatch(File file, FileObserverGroup watcher) {
		if (file == null || watcher == null)
			return ;
		String path = file.getAbsolutePath();
		boolean remove = false;

		// remove stays false when this group was not registered for the path, so counts are never
		// lowered for a registration that did not happen.
		HashSet<FileObserverGroup> set = mFiles.get(path);
		if (set != null) {
			remove = set.remove(watcher);
			if (set.isEmpty())
				mFiles.remove(path);
		}
		if (remove) {
			List<String> needWatch = getNeedWatchs(file.getParentFile());
			HashSet<String> needRemove = new HashSet<String>();
			if (needWatch != null && !needWatch.isEmpty()) {
				for (String pathName : needWatch) {
					Integer count = mNeededMap.get(pathName);
					// The count drops by one. An ancestor reaching zero is forgotten and marked
					// for removal.
					if (count != null && count > 1) {
						mNeededMap.put(pathName, count - 1);
					} else {
						mNeededMap.remove(pathName);
						needRemove.add(pathName);
					}
				}

				// Every registration counts all of its ancestors, so a deeper ancestor never
				// outnumbers a shallower one. Walking down, the first child marked for removal is
				// removed together with its subtree, and the walk stops there.
				FileCreateObserver observer = this;
				for (String pathName : needWatch) {
					String name = new File(pathName).getName();
					if (observer.mChildren.containsKey(name)) {
						if (needRemove.contains(pathName)) {
							observer.removeChild(name);
							break;
						} else {
							observer = observer.mChildren.get(name);
						}
					} else  {
						break;
					}
				}
			}
		}
		// With no targets left, the root stops, which also stops every remaining child.
		if (mFiles.isEmpty())
			stopWatching();
	}

	/**
	 * Follows weak parent links upward. If a parent has been collected or unlinked, the highest
	 * node still reachable is returned.
	 */
	private FileCreateObserver getRoot() {
		FileCreateObserver root = this;
		FileCreateObserver parent;
		while (root.mParentRef != null && (parent = root.mParentRef.get()) != null)
			root = parent;
		return root;
	}

	/**
	 * This method and needWatch both delegate to the top of the chain, since only the root holds
	 * the maps.
	 */
	private boolean inWatching(File file) {
		FileCreateObserver parent = mParentRef == null ? null : mParentRef.get();
		if (parent != null)
			return parent.inWatching(file);
		String path = file.getAbsolutePath();
		return mFiles.containsKey(path);
	}
	private boolean needWatch(File file) {
		FileCreateObserver parent = mParentRef == null ? null : mParentRef.get();
		if (parent != null)
			return parent.needWatch(file);
		String path = file.getAbsolutePath();
		return mNeededMap.containsKey(path);
	}
}
