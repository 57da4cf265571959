/*
 * Tracks the state of each task in one backup space and turns the counts into a BackupState. put
 * gives a task id one state and keeps it in at most one of the completed, errored, paused and
 * canceled sets; a task in none of them counts as uncompleted. init, clear, put and stop set the
 * shared mChanged flag, and getState clears it, so getChanges returns null until something changes
 * again. With auto-clean, completed tasks are dropped from the total instead of being counted as
 * completed.
 */
package cn.sybedor.android.service.impl.backup.file;

import cn.sybedor.android.service.aidl.BackupState;

import java.util.HashMap;
import java.util.HashSet;

public class BackupRecord {

    public static final int STATE_UNCOMPLETED = 0;
    public static final int STATE_COMPLETED = 1;
    public static final int STATE_ERRORED = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_CANCELED = 4;

    /**
     * STATE_MIN and STATE_MAX bound the accepted state codes; getState maps anything outside 0..4
     * to STATE_UNCOMPLETED.
     */
    private static final int STATE_MAX = STATE_CANCELED;

    private static final int STATE_MIN = STATE_UNCOMPLETED;
    
    /**
     * When true, a task reported completed leaves mTotal and is never added to mCompleted, so the
     * total shrinks as work finishes.
     */
    private final boolean mAutoClean;
    
    private boolean mInited;
    private final BackupState mState;
    private boolean mChanged;

    /**
     * Keys are all the task ids known to this record; its size is the total that getTotal reports.
     */
    private final HashMap<Integer, Integer> mTotal;
    private final HashSet<Integer> mCompleted;
    private final HashSet<Integer> mErrored;
    private final HashSet<Integer> mPaused;
    private final HashSet<Integer> mCanceled;

    public BackupRecord(String spaceId, boolean autoClean){
        this.mAutoClean = autoClean;
        this.mInited = false;
        this.mState = new BackupState(spaceId);
        this.mChanged = false;
        this.mTotal = new HashMap<Integer, Integer>();
        this.mCompleted = new HashSet<Integer>();
        this.mErrored = new HashSet<Integer>();
        this.mPaused = new HashSet<Integer>();
        this.mCanceled = new HashSet<Integer>();
    }
    
    /**
     * Returns -1 until init, put or stop has run, so callers can tell "not counted yet" from an
     * empty run.
     */
    public int getTotal(){
        return mInited ? mTotal.size() : -1;
    }
    
    public int getCompleted(){
        return mCompleted.size();
    }
    
    public int getErrored(){
        return mErrored.size();
    }

    public int getPaused() {
        return mPaused.size();
    }

    public int getCanceled() {
        return mCanceled.size();
    }
    
    /**
     * The uncompleted count is the total minus the other four sets, e.g. 10 total, 4 completed, 1
     * errored, 0 paused and 2 canceled gives 3.
     */
    public int getUncompleted(){
        return mInited ? mTotal.size() - mCompleted.size() - mErrored.size()
                - mPaused.size() - mCanceled.size() : -1;
    }
    
    /**
     * Clamps an out-of-range code, e.g. 7 or -1 becomes 0.
     */
    private static int getState(int state){
        if(state > STATE_MAX || state < STATE_MIN)
            state = STATE_UNCOMPLETED;
        return state;
    }
    
    /**
     * Adds or updates one task and records whether any collection really changed, so repeating the
     * same state leaves mChanged untouched.
     */
    public void put(int tid, int state){
        mInited = true;
        state = getState(state);
        
        boolean change = false;
        // Removing the id here under auto-clean is what makes completed tasks drop out of
        // getTotal.
        if(mAutoClean && state == STATE_COMPLETED)
            change |= (mTotal.remove(tid) != null);
        else
            change |= (mTotal.put(tid, state) == null);
        
        switch(state){
        case STATE_UNCOMPLETED:
            change |= mCompleted.remove(tid);
            change |= mErrored.remove(tid);
            change |= mPaused.remove(tid);
            change |= mCanceled.remove(tid);
            break;
        case STATE_COMPLETED:
            if(!mAutoClean)
                change |= mCompleted.add(tid);
            change |= mErrored.remove(tid);
            change |= mPaused.remove(tid);
            change |= mCanceled.remove(tid);
            break;
        case STATE_ERRORED:
            change |= mCompleted.remove(tid);
            change |= mErrored.add(tid);
            change |= mPaused.remove(tid);
            change |= mCanceled.remove(tid);
            break;
        case STATE_PAUSED:
            change |= mCompleted.remove(tid);
            change |= mErrored.remove(tid);
            change |= mPaused.add(tid);
            change |= mCanceled.remove(tid);
            break;
        case STATE_CANCELED:
            // A completed task is not moved to canceled, so canceling after completion keeps its
            // completed count.
            if (!mCompleted.contains(tid)) {
                change |= mErrored.remove(tid);
                change |= mPaused.remove(tid);
                change |= mCanceled.add(tid);
            }
            break;
        }
        this.mChanged |= change;
    }
    
    /**
     * Only changes tasks already in mTotal; unknown ids are ignored rather than added.
     */
    public void update(int tid, int state){
        if(mTotal.containsKey(tid))
            put(tid, state);
    }
    
    /**
     * Returns null when nothing has changed since the last getState call.
     */
    public BackupState getChanges(){
        return !mChanged ? null : getState();
    }
    
    /**
     * Refreshes the shared BackupState from the current counts only when dirty, then clears the
     * flag; the same object is returned each time.
     */
    public BackupState getState(){
        if(mChanged){
            mState.update(getTotal(), mCompleted.size(), mErrored.size(),
                    mPaused.size(), mCanceled.size());
            mChanged = false;
        }
        return mState;
    }
    
    public boolean isInited(){
        return mInited;
    }
    
    /**
     * Resets to an empty but counted record; when it is already inited and empty, nothing happens
     * and mChanged is left as it was.
     */
    public void init(){
        if(!mInited || !mTotal.isEmpty()){
            mInited = true;
            mTotal.clear();
            mCompleted.clear();
            mErrored.clear();
            mPaused.clear();
            mCanceled.clear();
            mChanged = true;
        }
    }
    
    /**
     * Returns to the uninited state, so getTotal and getUncompleted report -1 again.
     */
    public void clear(){
        if(mInited){
            mInited = false;
            mTotal.clear();
            mCompleted.clear();
            mErrored.clear();
            mPaused.clear();
            mCanceled.clear();
            mChanged = true;
        }
    }

    // Stop current running task.
    public void stop() {
        // Marks every known task that is not completed, errored or paused as canceled.
        HashSet<Integer> ids = new HashSet<Integer>(mTotal.keySet());
        ids.removeAll(mCompleted);
        ids.removeAll(mErrored);
        ids.removeAll(mPaused);
        mCanceled.addAll(ids);

        // On an uninited record this always sets mChanged, so the first stop publishes a state
        // even with no tasks.
        mChanged |= mInited ? !ids.isEmpty() : true;
        mInited = true;
    }

}
