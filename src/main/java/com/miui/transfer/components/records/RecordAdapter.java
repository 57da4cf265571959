package com.miui.transfer.components.records;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lenovo.channel.base.ShareRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the transfer list. Each row view observes the item it shows, and a recycled row
 * stops observing its former item.
 */
public class RecordAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ShareItem> mItems = new ArrayList<ShareItem>();

    public RecordAdapter(Context context) {
        mContext = context;
    }

    /** The item of the record with the same unique id, or null. */
    public ShareItem getItem(ShareRecord record) {
        for (ShareItem item : mItems) {
            if (item.getRecord().getUniqueId().equals(record.getUniqueId())) {
                return item;
            }
        }
        return null;
    }

    public void addItem(int position, ShareItem item) {
        mItems.add(position, item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ShareItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordView view = (RecordView) convertView;
        if (view == null) {
            view = new RecordView(mContext);
        } else if (view.getShareItem() != null) {
            view.getShareItem().deleteObserver(view);
        }
        ShareItem item = mItems.get(position);
        view.bindItem(item);
        item.addObserver(view);
        return view;
    }
}
