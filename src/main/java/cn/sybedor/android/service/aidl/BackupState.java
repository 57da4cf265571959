/*
 * Tracks backup progress for one account with a total plus completed, errored, paused and canceled
 * counts, and can be sent through a Parcel. The items still pending are derived from these
 * counters rather than stored.
 */
package cn.sybedor.android.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupState implements Parcelable {

    private String mAccount;
    /**
     * The one-argument constructor sets this to -1 until initSize, setTotal or update supplies a
     * real count.
     */
    private int mTotal;
    private int mCompleted;
    private int mErrored;
    private int mPaused;
    private int mCanceled;

    public BackupState(String account) {
        this(account, -1, 0, 0, 0, 0);
    }

    public BackupState(String account, int total, int completed,
                       int errored, int paused, int canceled) {
        this.mAccount = account;
        this.mTotal = total;
        this.mCompleted = completed;
        this.mErrored = errored;
        this.mPaused = paused;
        this.mCanceled = canceled;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public int getTotal() {
        return mTotal;
    }

    public int getCompleted() {
        return mCompleted;
    }

    public int getErrored() {
        return mErrored;
    }

    public int getPaused() {
        return mPaused;
    }

    public int getCanceled() {
        return mCanceled;
    }

    /**
     * For example, total 10 with 4 completed, 1 errored, 2 paused and 0 canceled gives 3. With the
     * initial total of -1 and all counts at zero, it gives -1.
     */
    public int getUncompleted() {
        return mTotal - mCompleted - mErrored - mPaused - mCanceled;
    }

    public void increaseCompleted() {
        mCompleted++;
    }

    public void increaseErrored() {
        mErrored++;
    }

    /**
     * Neither this nor decreasePaused has a lower bound, so a count can go below zero if it is
     * decreased more often than it was increased.
     */
    public void decreaseErrored() {
        mErrored--;
    }

    public void increasePaused() {
        mPaused++;
    }

    public void decreasePaused() {
        mPaused--;
    }

    private BackupState(Parcel source) {
        readFramParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: account, then the five ints.
     */
    public void readFramParcel(Parcel source) {
        this.mAccount = source.readString();
        this.mTotal = source.readInt();
        this.mCompleted = source.readInt();
        this.mErrored = source.readInt();
        this.mPaused = source.readInt();
        this.mCanceled = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccount);
        dest.writeInt(mTotal);
        dest.writeInt(mCompleted);
        dest.writeInt(mErrored);
        dest.writeInt(mPaused);
        dest.writeInt(mCanceled);
    }

    public static final Parcelable.Creator<BackupState> CREATOR = new Creator<BackupState>() {

        @Override
        public BackupState createFromParcel(Parcel source) {
            return new BackupState(source);
        }

        @Override
        public BackupState[] newArray(int size) {
            return new BackupState[size];
        }
    };

    /**
     * Starts a new run: sets the total and resets every outcome counter to zero.
     */
    public void initSize(int size) {
        this.mTotal = size;
        mCompleted = 0;
        mErrored = 0;
        mPaused = 0;
        mCanceled = 0;
    }

    public void update(int total, int completed, int errored,
                       int paused, int canceled) {
        mTotal = total;
        mCompleted = completed;
        mErrored = errored;
        mPaused = paused;
        mCanceled = canceled;
    }

    /**
     * Moves every pending item into canceled, so getUncompleted returns 0 afterwards. For example,
     * total 10 with 4 completed and 1 errored adds 5 to canceled.
     */
    public void stop() {
        mCanceled += getUncompleted();
    }
}
