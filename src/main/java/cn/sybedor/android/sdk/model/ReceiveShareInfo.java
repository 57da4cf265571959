/*
 * Builds a summary of one received share from a parsed response map. Each entry under "files"
 * becomes a ReceiveShareFileInfo. Plain files are counted, their sizes summed and their names
 * joined, and the directory with the shortest path supplies the share's name. The object can also
 * be rebuilt from a Parcel, where writeToParcel and readFromParcel must handle fields in the same
 * order. PARSER is the map entry point and CREATOR the parcel entry point.
 */
package cn.sybedor.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * 收到的分享文件中的根目录信息
 */
public class ReceiveShareInfo extends AbsKscData implements Parcelable{
    
	public String publiclink_id;
	public String user_name;
	public String user_id;
	public String url;
	public int progress;
	//代表当前目录下文件（不包括文件夹）数量
	public int file_count = 0;
	//代表当前目录下的文件（不包括文件夹）大小总和
	public long size = 0;
	public String children_name = "";
	public String name = "";

	public static final String USER_NAME = "user_name";
	public static final String USER_ID = "user_id";
	public static final String URL = "url";
	public static final String PROGRESS = "progress";
	public static final String FILES = "files";
	public static final String SIZE = "size";
	public static final int SHARE_TYPE_SEND = 0;  //我分享出去的
	public static final int SHARE_TYPE_RECEIVE = 1;//我收到的分享
	
	/**
	 * Holds every parsed child, directories and files alike, in response order; stays null when
	 * the response has no "files" collection or an empty one.
	 */
	public ArrayList<ReceiveShareFileInfo> files;

	/**
	 * Ignores requiredExt and delegates straight to the map constructor.
	 */
	public static final IKscData.Parser<ReceiveShareInfo> PARSER = new IKscData.Parser<ReceiveShareInfo>() {

		@Override
		public ReceiveShareInfo parserMap(Map<String, Object> dataMap,
				String... requiredExt) throws DataFormatException, KscException {
			return new ReceiveShareInfo(dataMap);
		}
	};

	public static final Parcelable.Creator<ReceiveShareInfo> CREATOR = new Parcelable.Creator<ReceiveShareInfo>() {
		
		@Override
		public ReceiveShareInfo[] newArray(int size) {
			return new ReceiveShareInfo[size];
		}
		
		@Override
		public ReceiveShareInfo createFromParcel(Parcel in) {
			return new ReceiveShareInfo(in);
		}
	};

    public ReceiveShareInfo(){
    }
	
    private ReceiveShareInfo(final Parcel in){ 
        readFromParcel(in);
    }
    
    @SuppressWarnings("unchecked")
    ReceiveShareInfo(Map<String, Object> map){
    	user_name = asString(map, USER_NAME);
    	user_id = asString(map, USER_ID);
    	progress = (Integer) asNumber(map.get(PROGRESS), 0);
    	
    	// Unchecked cast: each element of "files" is expected to be a map describing one child.
    	Collection<Map<String, Object>> childrenData = (Collection<Map<String, Object>>) map.get(FILES);
		if(childrenData != null && !childrenData.isEmpty()){
			if(files == null){
				files = new ArrayList<ReceiveShareFileInfo>();
			}
			String rootPath = "";
			for(Map<String, Object> childData : childrenData){
				ReceiveShareFileInfo child = new ReceiveShareFileInfo(childData);
				if(!child.isDirectory()){
					// The separator is added only once the string is non-empty, so names "a.txt"
					// then "b.txt" give "a.txt;b.txt" with no leading semicolon.
					children_name += (TextUtils.isEmpty(children_name) ? "":";");
					children_name += child.name;
					file_count++;
					size += child.size;
				}else{
					if(TextUtils.isEmpty(rootPath)){
						rootPath = child.path;
						name = child.name;
					}else if(rootPath.length() > child.path.length()){
						rootPath = child.path;
						name = child.name;
					}
				}
				// Added after the counting, so files also holds directories while file_count and
				// size reflect only non-directories.
				files.add(child);
			}
		}
    }
    
     @Override
     public int describeContents() { 
    	 return 0; 
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_name);
        dest.writeString(url);
        dest.writeString(user_id);
        dest.writeString(publiclink_id);
        dest.writeInt(progress);
        dest.writeLong(size);
        // 与 readFromParcel 中的 readArrayList 对应
        dest.writeList(files);
    }
    
    @SuppressWarnings("unchecked")
	private void readFromParcel(final Parcel in) {
        user_name = in.readString();
        url = in.readString();
        user_id = in.readString();
        publiclink_id = in.readString();
        progress = in.readInt();
        size = in.readLong();
        
        // The class loader lets the Parcel locate the element classes written by writeList; a null
        // list written earlier reads back as null.
        files = in.readArrayList(getClass().getClassLoader());
        
    }
    
    @Override
    public String toString() {
    	// Null string fields are left out entirely, while progress, file_count and size are always
    	// printed.
    	StringBuffer stringBuffer = new StringBuffer();
    	stringBuffer.append("\nReceiveSharingInfo:{");
    	if(user_name!=null){
	  		stringBuffer.append("user_name:\"");
	  		stringBuffer.append(user_name);
	  		stringBuffer.append("\"");
	  	}
    	if(url!=null){
	  		stringBuffer.append("url:\"");
	  		stringBuffer.append(url);
	  		stringBuffer.append("\"");
	  	}
    	if(user_id!=null){
	  		stringBuffer.append("user_id:\"");
	  		stringBuffer.append(user_id);
	  		stringBuffer.append("\"");
	  	}
    	if(publiclink_id!=null){
	  		stringBuffer.append("publiclink_id:\"");
	  		stringBuffer.append(publiclink_id);
	  		stringBuffer.append("\"");
	  	}
    	
		stringBuffer.append("progress:\"");
		stringBuffer.append(progress);
		stringBuffer.append("\"");
		
		stringBuffer.append("file_count:\"");
  		stringBuffer.append(file_count);
  		stringBuffer.append("\"");
  		
    	
    	stringBuffer.append("size:\"");
  		stringBuffer.append(size);
  		stringBuffer.append("\"");
    	
  		if(children_name!=null){
	  		stringBuffer.append("children_name:\"");
	  		stringBuffer.append(children_name);
	  		stringBuffer.append("\"");
	  	}
  		if(name!=null){
	  		stringBuffer.append("name:\"");
	  		stringBuffer.append(name);
	  		stringBuffer.append("\"");
	  	}
  		
  		if(files!=null){
	  		stringBuffer.append(", files:{");
	  		stringBuffer.append(Arrays.toString(files.toArray()));
	  		stringBuffer.append("}") ;
	  	}
  		
  		stringBuffer.append("}") ;
  		
    	return stringBuffer.toString();
   }

}
