/*
 * Holds a device's two strings and moves them between processes as a Parcelable: writeToParcel
 * writes sid and then device, and CREATOR reads them back in that order through the private
 * constructor.
 */
package cn.sybedor.android.sdk.model.sync;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.model.AbsKscData;

import java.util.Map;

/**
 * A device whose phone data is kept in the cloud: its source id ("sid") and name ("device").
 */
public class DeviceData implements Parcelable {
    private final String mSid;
    private final String mDevice;

    private DeviceData(String sid, String device) {
        mSid = sid;
        mDevice = device;
    }

    public static DeviceData parser(Map<String, Object> map) {
        // A null map gives both fields null, since asString checks for a null map.
        return new DeviceData(AbsKscData.asString(map, "sid"), AbsKscData.asString(map, "device"));
    }

    public String getSid() {
        return mSid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSid);
        dest.writeString(mDevice);
    }

    public static final Parcelable.Creator<DeviceData> CREATOR = new Parcelable.Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString fills sid, matching
            // the write order.
            return new DeviceData(in.readString(), in.readString());
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
