package com.miui.transfer.components.records;

import android.graphics.drawable.Drawable;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.channel.exception.TransmitException;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentProperties;
import com.lenovo.content.base.ContentType;
import com.lenovo.content.item.AppItem;
import com.lenovo.content.item.ContactItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * One row of the transfer list: a share record with its progress, error and thumbnail. Each
 * change is passed to the observing RecordView as an EventElement.
 */
public class ShareItem extends Observable {
    public enum EventElement {
        PROGRESS, COMPLETE, ERROR, THUMBNAIL
    }

    /** The failure of each failed record by its unique id, for the rows of a list built again. */
    private static final Map<String, TransmitException> sErrors =
            Collections.synchronizedMap(new HashMap<String, TransmitException>());

    private ShareRecord mRecord;
    private TransmitException mError;
    private Drawable mThumbnail;
    long mCompletedLength;

    public ShareItem(ShareRecord record) {
        mRecord = record;
        mError = sErrors.get(record.getUniqueId());
    }

    public ShareRecord getRecord() {
        return mRecord;
    }

    public void setRecord(ShareRecord record) {
        sErrors.remove(mRecord.getUniqueId());
        mRecord = record;
        mCompletedLength = 0;
        mError = null;
        notifyChange(EventElement.PROGRESS);
    }

    public void onProgress(long total, long completed) {
        mCompletedLength = completed;
        notifyChange(EventElement.PROGRESS);
    }

    public void onComplete(boolean isThumbnail) {
        notifyChange(isThumbnail ? EventElement.THUMBNAIL : EventElement.COMPLETE);
    }

    public void onError(boolean isThumbnail, TransmitException error) {
        if (!isThumbnail) {
            mError = error;
            sErrors.put(mRecord.getUniqueId(), error);
            notifyChange(EventElement.ERROR);
        }
    }

    public TransmitException getError() {
        return mError;
    }

    public Drawable getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(Drawable thumbnail) {
        mThumbnail = thumbnail;
    }

    private void notifyChange(EventElement element) {
        setChanged();
        notifyObservers(element);
    }

    /**
     * Makes the item a stored history row stands for; the caller fills in its path, size and name.
     * A contact's id is its contact id.
     */
    public static ContentItem createContentItem(ContentType type, String id) {
        ContentProperties props = new ContentProperties();
        props.add(ContentProperties.ItemProps.KEY_ID, id);
        if (type == ContentType.CONTACT) {
            try {
                props.add(ContentProperties.ContactProps.KEY_CONTACT_ID, Integer.valueOf(id));
            } catch (NumberFormatException e) {
                // a contact sent as a file has no contact id
            }
            return new ContactItem(props);
        } else if (type == ContentType.APP) {
            return new AppItem(props);
        }
        return new ContentItem(type, props);
    }
}
