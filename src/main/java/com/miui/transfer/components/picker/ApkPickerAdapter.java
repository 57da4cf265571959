/*
 * Supplies the picker's rows and acts as the SectionIndexer that the alphabet fast indexer reads.
 * The constructor walks the entries, which are already sorted by initial, once to fill mRange with
 * the first list position of each section. Section s is the letter at offset s-1 from 'A'. getView
 * binds the icon, label, package file size and checkbox. A tap either toggles the entry in
 * mSelected, keyed by sourceDir, or returns the package's file Uri through ApkPickerActivity. The
 * two section methods answer only from mRange.
 */
package com.miui.transfer.components.picker;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miui.transfer.R;
import com.miui.transfer.utils.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ApkPickerAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;
    private final List<AppEntry> mApps;
    /**
     * Section labels from resources. Their count fixes the length of mRange.
     */
    private final String[] mSections;
    /**
     * Keyed by sourceDir, so selection is tied to the app and not to a recycled row view. getView
     * reads it to restore each checkbox.
     */
    private final HashMap<String, AppEntry> mSelected;
    private final boolean mIsMultiple;
    /**
     * mRange[s] is the first list position of section s. Slot 0 is 0 for entries before the first
     * letter, such as '#'. Slots after the last letter seen keep Java's default 0.
     */
    private final int[] mRange;

    public ApkPickerAdapter(Context context, List<AppEntry> apps) {
        this(context, apps, false);
    }

    public ApkPickerAdapter(Context context, List<AppEntry> apps, boolean isMultiple) {
        mContext = context;
        mApps = apps;
        mSelected = new HashMap<String, AppEntry>();
        mIsMultiple = false;
        // section letters array: the app's copy of the miui framework one
        mSections = mContext.getResources().getStringArray(R.array.alphabet_sections);
        mRange = new int[mSections.length];

        int val = 0;
        int index = -1;
        char initial = '#';
        mRange[0] = 0;
        // Relies on apps being sorted by py, so each new letter is larger than the previous one
        // and val only grows. For example, initials '#','#','B','B','E' give mRange[1] and
        // mRange[2] = 2, and mRange[3] to mRange[5] = 4.
        for (AppEntry ae : apps) {
            index++;
            // The first letter seen takes its own section, counting 'A' as 1, and each later letter
            // moves val by its distance from the previous one. For example, 'A' then 'D' moves val
            // from 1 to 4, and sections for skipped letters start where the next letter starts.
            if (ae.py >= 'A' && ae.py <= 'Z' && ae.py != initial) {
                int prev = val;
                if (initial >= 'A' && initial <= 'Z') {
                    val = val + ae.py - initial;
                } else {
                    val = ae.py - 'A' + 1;
                }
                // Stops indexing when the letter has no section slot. Later entries leave their
                // slots at 0.
                if (val >= mRange.length) {
                    break;
                }
                for (int k = prev + 1; k < val; k++) {
                    mRange[k] = index;
                }
                mRange[val] = index;
                initial = ae.py;
            }
        }
    }

    @Override
    public int getCount() {
        return mApps == null ? 0 : mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps == null ? null : mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and the ViewHolder kept in the view's tag saves repeated findViewById
        // calls.
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_apk_picker, null);
            vh = new ViewHolder();
            vh.findViews(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // A new listener is set on each bind so that it captures this row's current position
        // rather than the one the recycled view last showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsMultiple) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    if (vh.cbSelect.isChecked()) {
                        vh.cbSelect.setChecked(false);
                        mSelected.remove(mApps.get(position).applicationInfo.sourceDir);
                    } else {
                        vh.cbSelect.setChecked(true);
                        mSelected.put(mApps.get(position).applicationInfo.sourceDir, mApps.get(position));
                    }
                } else {
                    ((ApkPickerActivity)mContext)
                        .returnPickerResult(Uri.fromFile(new File(mApps.get(position).applicationInfo.sourceDir)));
                }
            }
        });
        // A recycled view keeps its previous row's check state, so it is always reset from
        // mSelected.
        if (mSelected.containsKey(mApps.get(position).applicationInfo.sourceDir)) {
            vh.cbSelect.setChecked(true);
        } else {
            vh.cbSelect.setChecked(false);
        }
        vh.ivIcon.setImageDrawable(mContext.getPackageManager()
                .getApplicationIcon(mApps.get(position).applicationInfo));
        vh.tvName.setText(mContext.getPackageManager()
                .getApplicationLabel(mApps.get(position).applicationInfo));
        // The size shown is the length of the package file, read again on every bind.
        File f = new File(mApps.get(position).applicationInfo.sourceDir);
        vh.tvSize.setText(Util.formatFileSize(f.length()));
        return convertView;
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        TextView tvSize;
        CheckBox cbSelect;

        public void findViews(View v) {
            ivIcon = (ImageView) v.findViewById(R.id.item_icon);
            tvName = (TextView) v.findViewById(R.id.item_name);
            tvSize = (TextView) v.findViewById(R.id.item_summary);
            cbSelect = (CheckBox) v.findViewById(R.id.item_select);
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        // No bounds check, so section must be between 0 and mSections.length-1 or the array access
        // throws.
        return mRange[section];
    }

    /**
     * Returns the last section whose start is at or before position, stopping before the unwritten
     * slots after the last letter. Positions past every start map to the last section.
     */
    @Override
    public int getSectionForPosition(int position) {
        int i = 0;
        for (;i < mRange.length; i++) {
            // A later slot lower than its predecessor marks the unwritten zeros after the last
            // letter. For mRange 0,2,2,4,4,4,0: position 3 stops at i=3 and gives 2; position 4
            // stops at i=6 and gives 5. mRange[0] is 0, so i never drops below 0.
            if (position < mRange[i] || (i > 0 && mRange[i] < mRange[i - 1])) {
                --i;
                break;
            }
        }
        // The loop runs past the end only when every slot is written and no start exceeds
        // position.
        return (i >= mRange.length) ? (mRange.length - 1) : i;
    }
}
