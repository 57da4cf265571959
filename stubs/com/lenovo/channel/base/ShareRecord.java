// Stand-in for the transfer SDK's share record: one item (or collection) sent to or received from a peer.
package com.lenovo.channel.base;

import android.webkit.MimeTypeMap;

import com.lenovo.content.base.ContentItem;

import java.util.UUID;

public abstract class ShareRecord {
    public enum ShareType {
        SEND, RECEIVE;

        public int toInt() {
            return ordinal();
        }

        public static ShareType fromInt(int value) {
            return values()[value];
        }
    }

    public enum Status {
        WAITING, PROCESSING, COMPLETED, ERROR;

        public int toInt() {
            return ordinal();
        }

        public static Status fromInt(int value) {
            return values()[value];
        }
    }

    private final ShareType type;
    private final String shareId;
    private volatile Status status = Status.WAITING;
    private long time = System.currentTimeMillis();
    private String mimeType;
    private String deviceId;
    private String deviceName;

    protected ShareRecord(ShareType type, String shareId) {
        this.type = type;
        this.shareId = shareId;
    }

    public abstract ContentItem getItem();

    /** The share id is the same on both ends, so the type tells a sent copy from a received one. */
    public String getUniqueId() {
        return type + "_" + shareId;
    }

    public ShareType getType() {
        return type;
    }

    public String getShareId() {
        return shareId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The peer: the receiver of a sent record, the sender of a received one. */
    public void setTo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "ShareRecord [" + getUniqueId() + ", " + status + "]";
    }

    public static class ItemShareRecord extends ShareRecord {
        private ContentItem item;

        private ItemShareRecord(ShareType type, String shareId) {
            super(type, shareId);
        }

        public static ItemShareRecord create(ShareType type, ContentItem item) {
            ItemShareRecord record = new ItemShareRecord(type, UUID.randomUUID().toString());
            record.setItem(item);
            return record;
        }

        public static ItemShareRecord create(ShareType type, String shareId) {
            return new ItemShareRecord(type, shareId);
        }

        @Override
        public ContentItem getItem() {
            return item;
        }

        public void setItem(ContentItem item) {
            this.item = item;
            String name = item.getName();
            if (getMimeType() == null && name != null && name.lastIndexOf('.') >= 0) {
                setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            }
        }
    }

    public static class CollectionShareRecord extends ShareRecord {
        private final ShareCollection collection;

        private CollectionShareRecord(ShareType type, ShareCollection collection) {
            super(type, UUID.randomUUID().toString());
            this.collection = collection;
        }

        public static CollectionShareRecord create(ShareType type, ShareCollection collection) {
            return new CollectionShareRecord(type, collection);
        }

        public ShareCollection getCollection() {
            return collection;
        }

        /** A collection is no single item; its items go out as item records. */
        @Override
        public ContentItem getItem() {
            return null;
        }
    }
}
