/*
 * Keeps one account's backup folder settings as a map from name to SettingItem, stored in a
 * java.util.Properties file whose values are each item's comma-separated text. reload compares the
 * file with the map and passes every removal, replacement and addition to onChanged; putSetting
 * and remove do the same. onChanged calls the single listener when one is set. getEnabledSetting
 * and containPath test a file path against the items by comparing depths from KssFile.getDepth and
 * then calling FileUtils.isChildPath. Relative paths are resolved against the external storage
 * directory.
 */
package cn.sybedor.android.service.impl.backup.file;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.sybedor.android.provider.KssFile;
import cn.sybedor.android.utils.FileUtils;
import cn.sybedor.android.utils.MoreCloseables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.util.LangUtils;

public class BackupSetting {

    private static final String LOG_TAG = "BackupSettings";

    /**
     * Name types 0 to 3 match the last field accepted by SettingItem.PATTERN.
     */
    public static final int NAME_TYPE_ORG = 0;
    public static final int NAME_TYPE_ORG_DATE = 1;
    public static final int NAME_TYPE_DATE = 2;
    public static final int NAME_TYPE_DATE_SIZE = 3;

    private static final File SDCARD = 
            Environment.getExternalStorageDirectory();
    private static final String SDCARD_PATH = 
            SDCARD.getAbsolutePath() + File.separator;

    /**
     * A path without a leading separator is taken as relative to external storage, e.g. "docs"
     * becomes SDCARD_PATH + "docs".
     */
    private static String getAbsolutePath(String fPath) {
        if (!fPath.startsWith(File.separator))
            fPath = SDCARD_PATH + fPath;
        return fPath;
    }

    public interface OnChangeListener {
        void onSettingChanged(String account, 
                SettingItem oldState, SettingItem newState);
    }

    public static class SettingItem {

        /**
         * A valid line ends with ",depth,enable,nameType": depth is digits, enable is 0 or 1, and
         * nameType is 0 to 3. The path before them may itself contain commas.
         */
        private static Pattern PATTERN = 
                Pattern.compile("^.*,[0-9]+,(0|1),[0-3]$");

        private static String SPLITER = ",";

        public final String name;
        public final String path;
        public final String absPath;
        public final int depth;
        public final boolean enable;
        public final int nameType;

        public SettingItem(String name, String path, int depth,
                boolean enable, int nameType) {
            this.name = name;
            this.path = path;
            this.absPath = getAbsolutePath(path);
            this.depth = depth;
            this.enable = enable;
            this.nameType = nameType;
        }

        /**
         * Produces the line format that parser reads back; the name is left out because it is the
         * Properties key.
         */
        @Override
        public String toString() {
            return this.path + SPLITER + depth + SPLITER
                    + (enable ? "1" : "0") + SPLITER + nameType;
        }

        /**
         * Compares absPath rather than path, so "docs" and SDCARD_PATH + "docs" count as the same
         * folder.
         */
        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o instanceof SettingItem) {
                SettingItem osi = (SettingItem)o;
                ret = LangUtils.equals(name, osi.name);
                ret &= LangUtils.equals(absPath, osi.absPath);
                ret &= depth == osi.depth;
                ret &= enable == osi.enable;
                ret &= nameType == osi.nameType;
            }
            return ret;
        }

        /**
         * Peels the fields off from the right, so "a,b,2,1,3" gives path "a,b", depth 2, enable
         * true and nameType 3. It returns null for null or non-matching input. A depth too large
         * for an int makes Integer.parseInt throw NumberFormatException.
         */
        public static SettingItem parser(String name, Object nameLine) {
            SettingItem ret = null;
            if (nameLine != null) {
                String line = String.valueOf(nameLine);
                if (!TextUtils.isEmpty(line) && PATTERN.matcher(line).matches()) {
                    int index = line.lastIndexOf(SPLITER);
                    int nameType = Integer.parseInt(line.substring(index + 1).trim());
                    line = line.substring(0, index);
                    index = line.lastIndexOf(SPLITER);
                    boolean enable = "1".equals(line.substring(index + 1).trim());
                    line = line.substring(0, index);
                    index = line.lastIndexOf(SPLITER);
                    int depth = Integer.parseInt(line.substring(index + 1).trim());
                    String path = line.substring(0, index);
                    ret = new SettingItem(name, path, depth, enable, nameType);
                } else {
                    Log.w(LOG_TAG, "Invalid backup setting line:" + line);
                }
            }
            return ret;
        }
    }

    private OnChangeListener mListener;
    private final File mSettingFile;

    /**
     * Keyed by SettingItem.name, which is also the key written to the Properties file.
     */
    private final HashMap<String, SettingItem> mSettings;

    public final String mAccount;

    /**
     * Reads the file right away; a missing file just leaves the map empty.
     */
    public BackupSetting(String account, File setFile) {
        if (setFile == null)
            throw new NullPointerException("Setting file can't be null.");

        this.mAccount = account;
        this.mSettingFile = setFile;
        this.mSettings = new HashMap<String, SettingItem>();
        reload();
    }

    /**
     * Empties only the map, with no listener calls and no change to the file.
     */
    public void clear(){
        mSettings.clear();
    }
    
    /**
     * Returns false and leaves the map untouched when the file is missing, unreadable or fails to
     * load; otherwise returns true if any item was removed, replaced or added.
     */
    public boolean reload() {
        File settingFile = mSettingFile;
        if (!settingFile.exists() || !settingFile.isFile()
                || !settingFile.canRead()) {
            Log.w(LOG_TAG, "Failed to load backup settings from \""
                    + settingFile + "\".");
            return false;
        }

        boolean hasChange = false;
        Properties p = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(mSettingFile);
            p.load(is);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to load backup settings from \""
                    + settingFile + "\".");
            return false;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }
        }

        Iterator<Map.Entry<String, SettingItem>> itr =
        		mSettings.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, SettingItem> entry = itr.next();
            String key = entry.getKey();
            SettingItem oldItem = entry.getValue();
            // Removing the key from the Properties consumes it, so the second loop sees only names
            // that are not already in the map.
            Object nameLine = p.remove(key);

            if (nameLine == null) {
                itr.remove();
                hasChange = true;
                onChanged(oldItem, null);
                continue;
            }
            // The cheap string comparison skips parsing unchanged lines; a differing line whose
            // parsed item still equals the old one, such as a relative versus an absolute form of
            // the same folder, is not reported.
            if (!LangUtils.equals(oldItem.toString(), nameLine)) {
                SettingItem newItem = SettingItem.parser(key, nameLine);
                if (newItem == null) {
                    itr.remove();
                    hasChange = true;
                    onChanged(oldItem, null);
                } else if (!LangUtils.equals(oldItem, newItem)) {
                    oldItem = newItem;
                    // setValue returns the replaced item, which becomes the old value passed to
                    // the listener.
                    onChanged(entry.setValue(newItem), newItem);
                    hasChange = true;
                }
            }
        }

        // Keys left over are new names; lines that fail to parse are skipped, and parser logs
        // them.
        Iterator<Object> itr2 = p.keySet().iterator();
        while (itr2.hasNext()) {
            Object key = itr2.next();
            Object nameLine = p.getProperty((String) key);
            SettingItem item = SettingItem.parser((String) key, nameLine);
            if (item != null) {
                hasChange = true;
                onChanged(mSettings.put((String) key, item), item);
            }
        }
        return hasChange;
    }

    /**
     * Writes every item and overwrites the whole file; an IOException still propagates after the
     * stream is closed.
     */
    public void save() throws IOException {
        Properties p = new Properties();
        Iterator<Map.Entry<String, SettingItem>> itr =
        		mSettings.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, SettingItem> entry = itr.next();
            p.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(mSettingFile);
            p.store(os, null);
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, os);
        }
    }

    /**
     * Skips the call when both arguments are the same reference, e.g. removing an absent name
     * gives null and null.
     */
    private void onChanged(SettingItem oldItem, SettingItem newItem) {
        if (mListener != null && oldItem != newItem)
            mListener.onSettingChanged(mAccount, oldItem, newItem);
    }

    public void setListener(OnChangeListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns the map's live key view, so it follows later changes.
     */
    public Set<String> getNames() {
        return mSettings.keySet();
    }

    public SettingItem getSetting(String uName){
        return mSettings.get(uName);
    }
    
    /**
     * Skips an item when the path is shallower than its root, when depth is negative, or when the
     * path lies more than si.depth + depth levels below the root. For example, root depth 3,
     * si.depth 1, depth 0 and path depth 5 gives 2 > 1, so the item is skipped. The remaining
     * items are kept only when the path is under their absPath.
     */
    public Set<SettingItem> getEnabledSetting(String fPath, int depth){
        fPath = getAbsolutePath(fPath);
        
        HashSet<SettingItem> ret = new HashSet<SettingItem>();
        Iterator<SettingItem> itr = mSettings.values().iterator();
        int fDepth = KssFile.getDepth(fPath);
        while(itr.hasNext()){
            SettingItem si = itr.next();
            int sDepth = KssFile.getDepth(si.absPath);
            if(fDepth < sDepth || depth < 0 ||
                    fDepth - sDepth > si.depth + depth)
                continue;
            if(FileUtils.isChildPath(si.absPath, fPath))
                ret.add(si);
        }
        return ret;
    }
    
    public SettingItem putSetting(SettingItem setting){
        SettingItem oldSetting = mSettings.put(setting.name, setting);
        onChanged(oldSetting, setting);
        return oldSetting;
    }

    public SettingItem remove(String name) {
        SettingItem oldSetting = mSettings.remove(name);
        onChanged(oldSetting, null);
        return oldSetting;
    }

    public boolean hasEnabled(){
        Iterator<SettingItem> itr = mSettings.values().iterator();
        while(itr.hasNext()){
            SettingItem si = itr.next();
            if(si.enable)
                return true;
        }
        return false;
    }
    
    /**
     * An exact path match counts regardless of depth. Otherwise the path's depth must lie between
     * the item root's depth and that depth plus si.depth, and the path must be under the root.
     * With filterEnable, disabled items are ignored.
     */
    public boolean containPath(String fPath, boolean filterEnable){
        fPath = getAbsolutePath(fPath);
        
        int depth = KssFile.getDepth(fPath);
        Iterator<SettingItem> itr = mSettings.values().iterator();
        while(itr.hasNext()){
            SettingItem si = itr.next();
            if (filterEnable && !si.enable)
                continue;
            int sDepth = KssFile.getDepth(si.absPath);
            if(TextUtils.equals(fPath, si.absPath))
                return true;
            if(sDepth > depth || sDepth + si.depth < depth)
                continue;
            if(FileUtils.isChildPath(si.absPath, fPath)){
                return true;
            }
        }
        return false;
    }

}
