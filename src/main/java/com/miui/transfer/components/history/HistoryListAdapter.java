/*
 * Fills each history list row from the current cursor row, using a ShareRecord read by
 * ShareRecordSqliteHelper. A row gets a thumbnail, the file name, a send or receive mark and a
 * line of time, size and, for received files, the source device. The thumbnail comes from the
 * record's stored thumbnail file when it exists and decodes; otherwise it comes from
 * ThumbnailUtils, chosen by direction. The file path is set as the row view's tag for the list's
 * click handler.
 */
package com.miui.transfer.components.history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.channel.base.ShareRecord;
import com.miui.transfer.R;
import com.miui.transfer.utils.ShareRecordSqliteHelper;
import com.miui.transfer.utils.ThumbnailUtils;
import com.miui.transfer.utils.Util;

import java.io.File;

public class HistoryListAdapter extends CursorAdapter {
    public HistoryListAdapter(Context context, Cursor c) {
        super(context, c);

    }

    /**
     * Inflates a row without a parent; bindView fills it for each cursor position.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(
                R.layout.list_item_history, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ShareRecord sr = ShareRecordSqliteHelper.readShareRecord(cursor);
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        String thumbPath = sr.getItem().getThumbnailPath();
        sr.getItem().getContentType();
        // Use the stored thumbnail file if it decodes, otherwise fall back to a generated one.
        do {
            if (thumbPath == null || thumbPath.length()==0) {
                fillThumbnail(sr, thumb);
                break;
            }
            File f = new File(thumbPath);
            if (!f.exists()) {
                fillThumbnail(sr, thumb);
                break;
            }
            Bitmap bit = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bit == null) {
                fillThumbnail(sr, thumb);
                break;
            }
            thumb.setImageBitmap(bit);
            break;
        } while (true);

        String name = sr.getItem().getName();
        TextView tvName = (TextView) view.findViewById(R.id.file_name);
        tvName.setText(name);
        ImageView ivMark = (ImageView) view.findViewById(R.id.tag);
        String from = "";
        // Only received records add the source device. For sent records from stays empty, so the
        // description is just time and size.
        if (sr.getType() == ShareRecord.ShareType.RECEIVE) {
            ivMark.setImageResource(R.drawable.common_list_mark_receive);
            from = context.getString(R.string.send_from_device) + " "
                    + sr.getDeviceName();
        } else {
            ivMark.setImageResource(R.drawable.common_list_mark_send);
        }
        TextView tvDesc = (TextView) view.findViewById(R.id.desc);
        tvDesc.setText(Util.formatTime(sr.getTime()) + " "
                + Util.formatFileSize(sr.getItem().getSize()) + " "
                + from);
        // SharedListActivity reads this tag to open the file when the row is tapped.
        view.setTag(sr.getItem().getFilePath());
    }

    /**
     * Passes the image view's current width and height, which are 0 before the view has been laid
     * out. When no drawable is returned, the image view is left as it was.
     */
    public void fillThumbnail(ShareRecord sr, ImageView iv) {
        Drawable d;
        if (sr.getType() == ShareRecord.ShareType.RECEIVE) {
            d = ThumbnailUtils.fetchReceiveThumbnail(mContext, sr,
                    iv.getWidth(), iv.getHeight());
        } else {
            d = ThumbnailUtils.fetchSendThumbnail(mContext, sr, iv.getWidth(),
                    iv.getHeight());
        }
        if (d != null) {
            iv.setImageDrawable(d);
        }
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }
}
