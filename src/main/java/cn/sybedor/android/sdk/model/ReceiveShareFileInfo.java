/*
 * Describes one file or folder in a received share. It is filled from a decoded map through PARSER
 * or restored from a Parcel through CREATOR. The map's ftype string becomes TYPE_FOLDER or
 * TYPE_FILE and its size string becomes a long; the other fields stay strings. toString renders
 * the non-null fields for logging.
 */
package cn.sybedor.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

/**接收文件*/
public class ReceiveShareFileInfo extends AbsKscData implements Parcelable{
    public String ufaid;
    public String name;
    public String path;
    public String createTS;
    public String sha1;
    public String fileid;
    /**
     * Holds TYPE_FOLDER or TYPE_FILE, taken from the "ftype" key rather than a "type" key.
     */
    public int type;
    public String parentpath;
    public long size;
    public String parent_id;
    
    public static final int TYPE_FOLDER = 0;
    public static final int TYPE_FILE = 1;
    public boolean isDirectory(){
        return type == TYPE_FOLDER;
    }
    
    public static final String  UFAID = "ufaid";
    public static final String  NAME = "name";
    public static final String  PATH = "path";
    public static final String  CREATETS = "createTS";
    public static final String  SHA1 = "sha1";
    public static final String  FILEID = "fileid";
    public static final String  FTYPE = "ftype";
    public static final String  PARENTPATH = "parentpath";
    public static final String  SIZE = "size";
    public static final String  PARENT_ID = "parent_id";
    
    public static final IKscData.Parser<ReceiveShareFileInfo> PARSER = new IKscData.Parser<ReceiveShareFileInfo>() {
        @Override
        public ReceiveShareFileInfo parserMap(Map<String, Object> content,
                String... require) throws DataFormatException, KscException {
            return new ReceiveShareFileInfo(content);
        }
    };
    public static final Parcelable.Creator<ReceiveShareFileInfo> CREATOR = new Parcelable.Creator<ReceiveShareFileInfo>() {
        public ReceiveShareFileInfo createFromParcel(Parcel source) {
            return new ReceiveShareFileInfo(source);
        }
        public ReceiveShareFileInfo[] newArray(int size) {
            return new ReceiveShareFileInfo[size];
        }
    };
    
    private ReceiveShareFileInfo(Parcel source) {
        readFromParcel(source);
    }
    /**
     * Leaves all fields at their defaults, so type is 0 and isDirectory returns true until type is
     * set.
     */
    public ReceiveShareFileInfo(){
    }
    ReceiveShareFileInfo(Map<String, Object> content){
        ufaid = asString(content, UFAID);
        name = asString(content, NAME);
        path = asString(content, PATH);
        createTS = asString(content, CREATETS);
        sha1 = asString(content, SHA1);
        fileid = asString(content, FILEID);
        // A case-insensitive match on "folder" gives TYPE_FOLDER; every other ftype value maps to
        // TYPE_FILE.
        type = TextUtils.equals(asString(content, FTYPE).toLowerCase(), "folder")?TYPE_FOLDER:TYPE_FILE;
        parentpath = asString(content, PARENTPATH);
        // The size string is converted through asNumber, with 0 passed as the default, and then
        // widened to long.
        size = asNumber(asString(content, SIZE), 0).longValue();
        parent_id = asString(content, PARENT_ID);
    }    
    /**
     * Reads ten values in the same order writeToParcel writes them. type and size use int and long
     * slots, so reordering either method would misread every later field.
     */
    private void readFromParcel(Parcel source) {
        ufaid = source.readString();
        name = source.readString();
        path = source.readString();
        createTS = source.readString();
        sha1 = source.readString();
        fileid = source.readString();
        type = source.readInt();
        parentpath = source.readString();
        size = source.readLong();
        parent_id = source.readString();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ufaid);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(createTS);
        dest.writeString(sha1);
        dest.writeString(fileid);
        dest.writeInt(type);
        dest.writeString(parentpath);
        dest.writeLong(size);
        dest.writeString(parent_id);
    }
    
    @Override
    public String toString() {
        // Fields are appended with no separator between them. Null string fields are skipped,
        // while type and size are always printed. For name "a", type 1, size 5 and the rest null,
        // the result is a newline followed by ReceiveFileInfo:{name:"a"type:"1"size:"5"}.
        StringBuffer sb = new StringBuffer();
        sb.append("\nReceiveFileInfo:{");
        
        if(ufaid != null){
            sb.append(UFAID).append(":").append("\"").append(ufaid).append("\"");
        }
        if(name != null){
            sb.append(NAME).append(":").append("\"").append(name).append("\"");
        }
        if(path != null){
            sb.append(PATH).append(":").append("\"").append(path).append("\"");
        }
        if(createTS != null){
            sb.append(CREATETS).append(":").append("\"").append(createTS).append("\"");
        }
        if(sha1 != null){
            sb.append(SHA1).append(":").append("\"").append(sha1).append("\"");
        }
        if(fileid != null){
            sb.append(FILEID).append(":").append("\"").append(fileid).append("\"");
        }
        // The key is written literally as "type", even though the value comes from the ftype map
        // key.
        sb.append("type").append(":").append("\"").append(type).append("\"");
        if(parentpath != null){
            sb.append(PARENTPATH).append(":").append("\"").append(parentpath).append("\"");
        }
        sb.append(SIZE).append(":").append("\"").append(size).append("\"");
        if(parent_id != null){
            sb.append(PARENT_ID).append(":").append("\"").append(parent_id).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }
}
