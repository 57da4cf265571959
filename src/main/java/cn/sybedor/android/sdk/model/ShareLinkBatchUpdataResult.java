/*
 * Collects the outcome of a batch request on folder share links: the "msg" string plus one
 * ShareLinkUpdataResult per entry in the "links" collection, kept in response order. The object
 * passes between components as a Parcelable, writing msg and then the list and reading them back
 * in the same order.
 */
package cn.sybedor.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * 批量增加文件夹分享链接返回结果
 */
public class ShareLinkBatchUpdataResult extends AbsKscData implements Parcelable{
    
	public String msg ;
	//每个文件夹的处理结果
	public ArrayList<ShareLinkUpdataResult> links;

	public static final String MSG ="msg";
	public static final String LINKS ="links";
	
	/**
	 * Ignores requiredExt and builds the result through the map constructor.
	 */
	public static final IKscData.Parser<ShareLinkBatchUpdataResult> PARSER = new IKscData.Parser<ShareLinkBatchUpdataResult>() {

		@Override
		public ShareLinkBatchUpdataResult parserMap(Map<String, Object> dataMap,
				String... requiredExt) throws DataFormatException, KscException {
			return new ShareLinkBatchUpdataResult(dataMap);
		}
	};

	public static final Parcelable.Creator<ShareLinkBatchUpdataResult> CREATOR = new Parcelable.Creator<ShareLinkBatchUpdataResult>() {
		
		@Override
		public ShareLinkBatchUpdataResult[] newArray(int size) {
			return new ShareLinkBatchUpdataResult[size];
		}
		
		@Override
		public ShareLinkBatchUpdataResult createFromParcel(Parcel in) {
			return new ShareLinkBatchUpdataResult(in);
		}
	};
	
    private ShareLinkBatchUpdataResult(final Parcel in){ 
        readFromParcel(in);
    }
    
    public ShareLinkBatchUpdataResult(){
    }
    
    @SuppressWarnings("unchecked")
    ShareLinkBatchUpdataResult(Map<String, Object> map){
    	msg = asString(map, MSG);
    	
    	Collection<Map<String, Object>> childrenData = (Collection<Map<String, Object>>) map.get(LINKS);
		// links stays null when "links" is absent or empty, so callers must null-check before
		// iterating; otherwise it gets one item per element.
		if(childrenData != null && !childrenData.isEmpty()){
			if(links == null){
				links = new ArrayList<ShareLinkUpdataResult>();
			}
			for(Map<String, Object> childData : childrenData){
				ShareLinkUpdataResult child = new ShareLinkUpdataResult(childData);
				links.add(child);
			}
		}
    }
    
     @Override
     public int describeContents() { 
    	 return 0; 
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        // 与 readFromParcel 中的 readArrayList 对应
        dest.writeList(links);
    }
    
    @SuppressWarnings("unchecked")
	private void readFromParcel(final Parcel in) {
    	msg = in.readString();
        links = in.readArrayList(getClass().getClassLoader()); 
    }
    
    @Override
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("\nReceiveSharingInfo:{");
    	if(msg!=null){
    		buf.append("msg:\"");
    		buf.append(msg);
	  		buf.append("\"");
	  	}
  		// The list section is printed only when links is non-null, using each element's own
  		// toString.
  		if(links!=null){
	  		buf.append(", files:{");
	  		buf.append(Arrays.toString(links.toArray()));
	  		buf.append("}") ;
	  	}
  		buf.append("}") ;  		
    	return buf.toString();
   }

}
