/*
 * Watches a directory and, down to a given depth, its subdirectories, and reports events to one
 * listener with paths relative to the top directory. Each level builds a child group for every
 * existing subdirectory. It adds or drops children as directories are created, deleted or moved,
 * and forwards each masked event upward with its own name prefixed. The top group also watches
 * itself. When it is moved or deleted, or its directory does not exist yet, it registers with the
 * shared FileCreateObserver, whose created() callback rebuilds the tree once the directory
 * appears.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.os.Environment;
import android.os.FileObserver;

import cn.sybedor.android.utils.FileObserverManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * 1.当被观测的文件夹被删除时，改service将停止工作。
 *  (额外使用sCreateObserver) 辅助该类，在它观测的文件夹
 *  中如果有被观测的目录被删除，则再次开启观测。
 * 2.该类仅能保证对 被观测的目录的树形结构上创建的 文件/目录 事件的观测。
 * 3.可以保证对 被观测目录的 文件/目录 被删除 的事件的观测／
 * 4.可以保证对 被观测文件的所有事件的观测.
 * 5.对于对目录的移动事件不作为可观测的事件出现( 有需要的在获取到'删除',
 *  '新建'时自己做比对。) */
public class FileObserverGroup extends FileObserverManager.AbsFileObserver{
	private final static FileFilter sDirFilter =new FileFilter(){
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	/** 额外增加的监视事件 */
	private static final int EXTRA_MASK = FileObserver.CREATE;

	private final File mFile;
	private final int mMask;
	/**
	 * The number of levels below this one. At 0 no child groups are made and mChildren stays null.
	 */
	private final int mDepth;
	private WeakReference<FileObserverGroup> mParentRef;
	private final HashMap<String, FileObserverGroup> mChildren;
	private OnEventListener mListener;
	/**
	 * Records whether watching was requested; startWatching(true) and created() only rearm while
	 * this flag is set.
	 */
	private boolean mWatching = false;

	/** 用于监视本类不能绑定的文件的变化 */
	private static FileCreateObserver sCreateObserver = new FileCreateObserver(
			Environment.getExternalStorageDirectory());

	/**
	 * One creation observer, rooted at external storage, is shared by every top-level group that
	 * waits for its directory.
	 */
	private static FileCreateObserver getSuperObserver() {
		return sCreateObserver;
	}

	/** 从 目标路径按照观测深度内，总共可以观测的最多的事件mask */
	public FileObserverGroup(String path, int depth){
		this(path, depth, FileObserver.ALL_EVENTS, null);
	}
	/** 目标路径按照观测深度内，总共可以观测的最多的事件mask */
	public FileObserverGroup(String path, int depth, int mask){
		this(path, depth, mask, null);
	}
	/**
	 * @param root 监视的路径
	 * @param depth 监视深度,0 仅监视本目录(不监视文件夹的增删)。
	 * 1 监视本目录以及子目录(子目录不监视目录的增删)
	 * @param mask 监视时间的类型。可能是多个类型的组合。
	 * @param parent 父监视对象。
	 * */
	private FileObserverGroup(String root, int depth, int mask, FileObserverGroup parent){
		super(root, getMask(mask, depth, parent));
		mParentRef = parent == null ? null :
			new WeakReference<FileObserverGroup>(parent);
		mFile = new File(root);
		mDepth = depth;
		mMask = mask;
		mChildren = depth <= 0 ? null
					: new HashMap<String, FileObserverGroup>();
	}

	/**
	 * CREATE is always added so that new subdirectories can get child groups. A top group also
	 * watches its own move and deletion, while children with depth above 0 clear those bits, since
	 * the parent's DELETE or MOVED_FROM handling removes them. For example, MODIFY at depth 1
	 * gives MODIFY|CREATE in a child and MODIFY|CREATE|MOVE_SELF|DELETE_SELF on top.
	 */
	private static int getMask(int mask, int depth, FileObserverGroup parent) {
		int result = mask | EXTRA_MASK;
		if (parent == null) {
			result |= FileObserver.MOVE_SELF | FileObserver.DELETE_SELF;
		} else {
			if (depth > 0) {
				/* 如果有子目录观测器，则由该类负责当本文件夹移动、被删除时对
				 * 目录的重新监测。*/
				result &= ~(FileObserver.MOVE_SELF | FileObserver.DELETE_SELF);
			}
		}
		return result;
	}

	@Override
	synchronized public void startWatching() {
		startWatching(false);
	}
	/**
	 * With watchOnly true, this only rearms a group already marked as watching, after created() or
	 * a move or deletion of the top directory. With false, it marks the group and returns if the
	 * group was already marked.
	 */
	public void startWatching(boolean watchOnly) {
		if (watchOnly) {
			if (!mWatching)
				return ;
		} else {
			if (mWatching)
				return ;
			mWatching = true;
		}
		// Each existing subdirectory gets a child one level shallower, which starts at once.
		if (mDepth > 0) {
			File[] subDirs = mFile.listFiles(sDirFilter);
			if (subDirs != null) {
				for (File sub : subDirs) {
					FileObserverGroup fg =
							new FileObserverGroup(sub.getPath(),
												mDepth- 1, mMask, this);
					mChildren.put(sub.getName(), fg);
					fg.startWatching();
				}
			}
		}
		startWatchSelf();
	}
	/**
	 * A top group whose directory does not exist yet waits in the shared creation observer instead
	 * of watching directly; children always watch directly.
	 */
	private void startWatchSelf() {
		if (!mWatching)
			return ;
		if (mParentRef == null && (!mFile.exists() || !mFile.isDirectory())) {
			getSuperObserver().startWatch(mFile, this);
		} else {
			super.startWatching();
		}
	}
	/**
	 * The group is unregistered from the creation observer in every case, since it may be waiting
	 * there rather than watching. stopWatch leaves the counts unchanged for a group it does not
	 * hold.
	 */
	private void stopWatchSelf() {
		super.stopWatching();
		getSuperObserver().stopWatch(mFile, this);
	}

	@Override
	public void stopWatching() {
		stopWatching(false);
	}

	/** 针对 mFile 生成之后调用 */
	public void created() {
		getSuperObserver().stopWatch(mFile, this);
		startWatching(true);
	}

	/**
	 * watchOnly leaves the watching flag set so that a later startWatching(true) can rebuild.
	 * Children are always stopped and discarded in full.
	 */
	synchronized private void stopWatching(boolean watchOnly) {
		if (!watchOnly) {
			if (!mWatching)
				return ;
			mWatching = false;
		}

		stopWatchSelf();
		if (mChildren != null) {
			Iterator<FileObserverGroup> iter = mChildren.values().iterator();
			while (iter.hasNext()) {
				FileObserverGroup child = iter.next();
				child.stopWatching();
				iter.remove();
			}
			mParentRef = null;
		}
	}

	@Override
	public void onEvent(int event, String path) {
		// The listener sees only the bits the caller asked for, so the added CREATE and self bits
		// stay internal unless they were requested.
		if (mListener != null && (mMask & event) != 0)
			mListener.onEvent(this, mMask & event, path);
		FileObserverGroup parent = mParentRef == null ? null : mParentRef.get();
		/*  增加／删除子目录观测器 */
		synchronized (this) {
		// Only direct entries, whose names contain no separator, change the children; paths
		// forwarded from children skip this block.
		if (path != null && mChildren != null
				&& path.indexOf(File.separatorChar) < 0){
			// 删除子目录观测器
			if ((event & (FileObserver.DELETE | FileObserver.MOVED_FROM)) != 0) {
				FileObserverGroup watcher = mChildren.remove(path);
				if (watcher != null) {
					watcher.stopWatching();
				}
			}
			// 增加子目录观测器
			File child = new File(mFile, path);
			// A directory that is created or moved in gets a child group one level shallower.
			if ( ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0)
					&& child.isDirectory()){
				FileObserverGroup fg =
						new FileObserverGroup(child.getPath(),
											mDepth - 1, mMask, this);
				mChildren.put(path, fg);
				fg.startWatching();
			}
		}
		}

		// 替自身在上级目录的观测器自身重新观测
		if (parent == null && (event & (FileObserver.MOVE_SELF | FileObserver.DELETE_SELF)) != 0) {
			// A moved or deleted top directory is rearmed. The stop keeps the flag set, and the
			// restart either rebuilds the children or, if the directory is gone, waits for its
			// creation.
			stopWatching(true);
			startWatching(true);
		}

		// 事件上传给父目录观测器
		int parentEvent = event & mMask;
		if (parentEvent != 0 && parent != null && path != null) {
			parent.onEvent(parentEvent
					, new StringBuilder(mFile.getName())
						.append(File.separator)
						.append(path)
						.toString());
		}
	}

	public String getPath() {
		return mFile.getPath();
	}
	public File getFile() {
		return mFile;
	}
	public int getDepth() {
		return mDepth;
	}

	/**
	 * Children are made without a listener; their events reach the top group's listener through
	 * forwarding.
	 */
	public void setEventListener(OnEventListener l) {
		mListener = l;
	}

	public interface OnEventListener {
		public abstract void onEvent(
				FileObserverGroup source, int event, String path);
	}
}
