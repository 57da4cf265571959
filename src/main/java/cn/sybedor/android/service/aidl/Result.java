package cn.sybedor.android.service.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Outcome of a service call, handed to an ICallback or returned: the account it concerns, a
 * result value, the error that stopped the call (null on success) and a bundle of extras. The
 * value travels as Parcel.writeValue does (String, boxed numbers, Parcelable, Serializable, list).
 */
public class Result implements Parcelable {
    private String mAccount;
    private Object mResult;
    private Throwable mError;
    private Bundle mBundle;

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    public Result() {
    }

    public Result(String account) {
        mAccount = account;
    }

    private Result(Parcel src) {
        ClassLoader loader = Result.class.getClassLoader();
        mAccount = src.readString();
        mResult = src.readValue(loader);
        mError = (Throwable) src.readSerializable();
        mBundle = src.readBundle(loader);
    }

    public String getAccount() {
        return mAccount;
    }

    public void setResult(Object result) {
        mResult = result;
    }

    public void setResults(ArrayList<String> results) {
        mResult = results;
    }

    public Object getResult() {
        return mResult;
    }

    public void setError(Throwable error) {
        mError = error;
    }

    public Throwable getError() {
        return mError;
    }

    /**
     * Never null: the bundle is created on first use.
     */
    public Bundle getBundle() {
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        return mBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccount);
        dest.writeValue(mResult);
        dest.writeSerializable(mError);
        dest.writeBundle(mBundle);
    }
}
