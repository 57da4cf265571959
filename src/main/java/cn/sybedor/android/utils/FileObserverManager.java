/*
 * Multiplexes Android FileObserver watches: each AbsFileObserver registers through a lazily
 * created singleton manager, which keeps one ObserverInfo per path. An ObserverInfo ORs its
 * holders' masks and, whenever that union changes, replaces its MgrFileObserver with one built on
 * the new mask. Events go from MgrFileObserver to ObserverInfo.onEvent, which hands each holder
 * only the bits it asked for. Locks are taken holder first, then manager, then ObserverInfo, and
 * holder callbacks run outside them.
 */
package cn.sybedor.android.utils;

import android.os.FileObserver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shares one {@link FileObserver} per path among all registered
 * {@link AbsFileObserver}s, dispatching each event to the holders whose mask
 * matches it.
 * 
 * @see FileObserver
 */
public class FileObserverManager {
    /**
     * Created on first use by getInstance, whose synchronization gives every thread the same
     * instance.
     */
    private static FileObserverManager sInstance;

    private static synchronized FileObserverManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileObserverManager();
        }
        return sInstance;
    }

    /**
     * Keyed by watched path; this map keeps each ObserverInfo reachable, since its MgrFileObserver
     * refers to it only weakly.
     */
    private final HashMap<String, ObserverInfo> mObservers;

    private FileObserverManager() {
        mObservers = new HashMap<String, ObserverInfo>();
    }

    /**
     * The first holder for a path creates its ObserverInfo, which starts watching in its
     * constructor; later holders on that path join it and may widen the mask.
     */
    private synchronized void register(AbsFileObserver observer) {
        ObserverInfo info = mObservers.get(observer.mPath);
        if (info == null) {
            info = new ObserverInfo(observer);
            mObservers.put(observer.mPath, info);
        } else {
            info.addHolder(observer);
        }
    }

    /**
     * Removing the last holder drops the combined mask to 0, which stops the watch, and the empty
     * entry is then discarded; an unknown path is ignored.
     */
    private synchronized void unregister(AbsFileObserver observer) {
        ObserverInfo info = mObservers.get(observer.mPath);
        if (info != null) {
            info.removeHolder(observer);
            if (info.isEmpty()) {
                mObservers.remove(observer.mPath);
            }
        }
    }

    private static class MgrFileObserver extends FileObserver {
        /**
         * Weak, so a running watch does not keep its ObserverInfo alive; once it is collected,
         * events are dropped.
         */
        private final WeakReference<ObserverInfo> infoRef;

        public MgrFileObserver(ObserverInfo info, int mask) {
            super(info.path, mask);
            infoRef = new WeakReference<ObserverInfo>(info);
        }

        @Override
        public void onEvent(int event, String path) {
            ObserverInfo info = infoRef.get();
            if (info != null) {
                info.onEvent(event, path);
            }
        }
    }

    private class ObserverInfo {
        private FileObserver observer;
        /*
         * @see FileObserver#mMask
         */
        private int mask = 0;
        /**
         * Weak keys let an unreferenced holder drop out; each value is that holder's mask as fixed
         * at construction.
         */
        private final WeakHashMap<AbsFileObserver, Integer> holders;
        private final String path;

        public ObserverInfo(AbsFileObserver observer) {
            this.holders = new WeakHashMap<AbsFileObserver, Integer>();

            this.path = observer.mPath;
            addHolder(observer);
        }

        public synchronized void addHolder(AbsFileObserver observer) {
            this.holders.put(observer, observer.mMask);
            updateObserver();
        }

        public synchronized void removeHolder(AbsFileObserver observer) {
            this.holders.remove(observer);
            updateObserver();
        }

        public void onEvent(int event, String path) {
            HashMap<AbsFileObserver, Integer> holdersClone;
            synchronized (this) {
                // The copy lets holders be added or removed while callbacks run, and its strong
                // keys keep each holder alive for this dispatch.
                holdersClone = new HashMap<AbsFileObserver, Integer>(this.holders);
            }
            Iterator<Map.Entry<AbsFileObserver, Integer>> iter = holdersClone
                    .entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<AbsFileObserver, Integer> entry = iter.next();
                AbsFileObserver holder = entry.getKey();
                // With A on MODIFY (0x2) and B on CREATE|DELETE (0x300), an event 0x2 reaches A as
                // 0x2 and skips B.
                int mask = entry.getValue().intValue() & event;
                if (mask != 0 && holder != null) {
                    holder.onEvent(mask, path);
                }
            }
        }

        /**
         * A FileObserver's mask is fixed when it is built, so a changed union needs a new
         * observer; an unchanged one leaves the running watch alone.
         */
        private synchronized void updateObserver() {
            int newMask = getMask();
            if (newMask != this.mask) {
                FileObserver newObserver = null;
                // The previous watch always stops; when the combined mask falls to 0 no observer is kept.
                if (this.observer != null) {
                    this.observer.stopWatching();
                }
                if (newMask != 0) {
                    newObserver = new MgrFileObserver(this, newMask);
                    newObserver.startWatching();
                }
                this.observer = newObserver;
                this.mask = newMask;
            }
        }

        private int getMask() {
            int retval = 0;
            Iterator<Integer> iter = this.holders.values().iterator();
            while (iter.hasNext()) {
                retval |= iter.next();
            }
            return retval;
        }

        public boolean isEmpty() {
            return this.holders.isEmpty();
        }
    }

    public static abstract class AbsFileObserver {
        @SuppressWarnings("SpellCheckingInspection")
        public static final int ACCESS = 0x00000001,
                MODIFY = 0x00000002,
                ATTRIB = 0x00000004,
                CLOSE_WRITE = 0x00000008,
                CLOSE_NOWRITE = 0x00000010,
                OPEN = 0x00000020,
                MOVED_FROM = 0x00000040,
                MOVED_TO = 0x00000080,
                CREATE = 0x00000100,
                DELETE = 0x00000200,
                DELETE_SELF = 0x00000400,
                MOVE_SELF = 0x00000800;
        /**
         * The OR of the twelve flags above, 0x1 through 0x800.
         */
        public static final int ALL_EVENTS = 0xFFF;

        private final String mPath;
        private final int mMask;
        /**
         * Keeps a holder from registering twice or unregistering without having registered.
         */
        private boolean mIsWatching;

        public AbsFileObserver(String path) {
            this(path, ALL_EVENTS);
        }

        public AbsFileObserver(String path, int mask) {
            this.mPath = path;
            this.mMask = mask;
            this.mIsWatching = false;
        }

        public abstract void onEvent(int event, String path);

        public synchronized void startWatching() {
            if (!this.mIsWatching) {
                getInstance().register(this);
                this.mIsWatching = true;
            }
        }

        public synchronized void stopWatching() {
            if (this.mIsWatching) {
                getInstance().unregister(this);
                this.mIsWatching = false;
            }
        }

        /**
         * Unregisters a holder that is finalized while still watching, so its path entry can go if
         * it was the last one.
         */
        @Override
        protected void finalize() {
            stopWatching();
        }
    }

}
