/*
 * Watches a directory tree by putting one watcher on each directory that passes the optional
 * filter, and reports file changes to a listener as full paths. Directories created or moved in
 * later get watchers of their own as they appear. Watchers sit on a stack so stopWatching can pop
 * and stop each one.
 */
package cn.sybedor.android.service.impl.backup;

import android.os.FileObserver;
import android.text.TextUtils;

import cn.sybedor.android.utils.FileObserverManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Stack;

public class RecursiveFileObserver {

	private String mPath;
	private Stack<SimpleFileObserver> mObservers;
	private FileFilter mFilter;
	private IFileChangedListener mListener;

	public RecursiveFileObserver(String path, IFileChangedListener listener) {
		mPath = path;
		mListener = listener;
		mObservers = new Stack<SimpleFileObserver>();
	}

	/**
	 * Must be set before startWatching; it is checked for directories only, so it decides which
	 * subtrees are watched.
	 */
	public void setFileFilter(FileFilter filter) {
		this.mFilter = filter;
	}
	
	public String getPath() {
		return mPath;
	}

	public void startWatching() {
		recStartWatching(mPath);
	}

	public void stopWatching() {
		while(mObservers.size() > 0) {
			SimpleFileObserver o = mObservers.pop();
			o.stopWatching();
		}
	}

	private void onEvent(int event, String path){
		switch (event) {
		case FileObserver.CLOSE_WRITE:
		case FileObserver.MOVED_FROM:
		case FileObserver.MOVED_TO:
		case FileObserver.DELETE:
		case FileObserver.DELETE_SELF:
		case FileObserver.MOVE_SELF:
			if (mListener != null) {
				mListener.onFileChanged(path);
			}
			break;
		case SimpleFileObserver.CREATE_FOLDER:
		// A case matches only when the event equals it exactly; this one is a directory moved in,
		// handled like a newly created directory.
		case (SimpleFileObserver.CREATE_FOLDER & ~FileObserver.CREATE) | FileObserver.MOVED_TO:
			recStartWatching(path);
			if (mListener != null) {
				mListener.onFileChanged(path);
			}
			break;
		default:
			break;
		}

	}


	private void recStartWatching(String path) {
		File f = new File(path);
		// Plain files and filtered directories get no watcher and end the descent; a null listing,
		// such as for an unreadable folder, leaves only this directory watched.
		if (!f.isDirectory()||(mFilter != null && !mFilter.accept(f))) {
			return ;
		}
		SimpleFileObserver o = new SimpleFileObserver(path);
		mObservers.push(o);
		o.startWatching();
		File[] listFiles = f.listFiles();
		if (listFiles == null) {
			return;
		} else {
			for (File ff : listFiles) {
				recStartWatching(ff.getPath());					
			}
		}
	}
	
	private class SimpleFileObserver extends FileObserverManager.AbsFileObserver {
		// IN_ISDIR | MOVE_SELF | DELETE | CREATE | MOVED_TO | MOVED_FROM | CLOSE_WRITE
		public static final int CHANGES_ONLY = 1073744840;

		// IN_ISDIR | CREATE
		public static final int CREATE_FOLDER = 1073742080;

		private String mRoot;

		public SimpleFileObserver(String path) {
			super(path, CHANGES_ONLY);
			mRoot = path;
		}

		@Override
		public void onEvent(int event, String path) {
			if (TextUtils.isEmpty(path)) {
				return;
			}
			// The event path is relative to the watched directory, so it is joined to mRoot before
			// being passed on.
			RecursiveFileObserver.this.onEvent(event, new File(mRoot, path)
					.getPath());
		}

	}

	public static interface IFileChangedListener {
		public void onFileChanged(String path);
	}
}
