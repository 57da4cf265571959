/*
 * Describes one entry of a share listing. It is built either from a decoded map through PARSER or
 * from a Parcel through CREATOR, and writeToParcel writes it back. Map values are kept as strings,
 * except the type, which is folded into TYPE_FOLDER or TYPE_FILE. localpath is never read from the
 * map, so only direct assignment or unparcelling sets it.
 */
package cn.sybedor.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

public class PreShareFileInfo extends AbsKscData implements Parcelable{
    public String localpath;
    public String res;
    public String name;
    public String path;
    public String parentid;
    public String fileid;
    /**
     * Holds TYPE_FOLDER or TYPE_FILE; isDirectory compares against TYPE_FOLDER.
     */
    public int type;
    public String parentpath;
    public String depth;
    public String size;
    
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;
    public boolean isDirectory(){
        return type == TYPE_FOLDER;
    }
    
    /**
     * Keys of the decoded map; PreShareInfo.generateRequestParam also reuses PATH, TYPE and SIZE
     * when it builds request JSON.
     */
    public static final String  LOCALPATH = "localpath";
    public static final String  RES = "res";
    public static final String  NAME = "name";
    public static final String  PATH = "path";
    public static final String  PARENTID = "parentid";
    public static final String  FILEID = "fileid";
    public static final String  TYPE = "type";
    public static final String  PARENTPATH = "parentpath";
    public static final String  DEPTH = "depth";
    public static final String  SIZE = "size";
    
    public static final IKscData.Parser<PreShareFileInfo> PARSER = new IKscData.Parser<PreShareFileInfo>() {
        @Override
        public PreShareFileInfo parserMap(Map<String, Object> content,
                String... require) throws DataFormatException, KscException {
            return new PreShareFileInfo(content);
        }
    };
    public static final Parcelable.Creator<PreShareFileInfo> CREATOR = new Parcelable.Creator<PreShareFileInfo>() {
        public PreShareFileInfo createFromParcel(Parcel source) {
            return new PreShareFileInfo(source);
        }

        public PreShareFileInfo[] newArray(int size) {
            return new PreShareFileInfo[size];
        }
    };
    
    private PreShareFileInfo(Parcel source) {
        readFromParcel(source);
    }
    /**
     * Leaves every field at its default: null strings and type 0, which isDirectory reports as a
     * folder.
     */
    public PreShareFileInfo(){
    }
    PreShareFileInfo(Map<String, Object> content){
        res = asString(content, RES);
        name = asString(content, NAME);
        path = asString(content, PATH);
        parentid = asString(content, PARENTID);
        fileid = asString(content, FILEID);
        // Only a type value that lowercases to "folder" gives TYPE_FOLDER, so "Folder" also
        // matches; "file", "dir" or any other text gives TYPE_FILE.
        type = TextUtils.equals(asString(content, TYPE).toLowerCase(), "folder")?TYPE_FOLDER:TYPE_FILE;
        parentpath = asString(content, PARENTPATH);
        depth = asString(content, DEPTH);
        size = asString(content, SIZE);
    }    
    /**
     * Reads fields in exactly the order writeToParcel writes them, including the int slot for
     * type. Adding or moving a field means changing both methods together, or every later value is
     * misread.
     */
    private void readFromParcel(Parcel source) {
        localpath = source.readString();
        res = source.readString();
        name = source.readString();
        path = source.readString();
        parentid = source.readString();
        fileid = source.readString();
        type = source.readInt();
        parentpath = source.readString();
        depth = source.readString();
        size = source.readString();
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localpath);
        dest.writeString(res);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(parentid);
        dest.writeString(fileid);
        dest.writeInt(type);
        dest.writeString(parentpath);
        dest.writeString(depth);
        dest.writeString(size);
    }
}
