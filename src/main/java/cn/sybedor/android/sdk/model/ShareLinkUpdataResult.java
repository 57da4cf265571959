/*
 * Holds the result of adding, changing or cancelling one folder share link: its path, the result
 * flag and the share id, all read as strings from a response map. It is built either through
 * PARSER from a map or through CREATOR from a Parcel. writeToParcel and readFromParcel both handle
 * the three fields in the order path, res, publiclink_id.
 */
package cn.sybedor.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sybedor.android.sdk.exception.KscException;

import java.util.Map;
import java.util.zip.DataFormatException;

/**
 * 添加/修改/取消文件夹分享链接返回结果
 */
public class ShareLinkUpdataResult extends AbsKscData implements Parcelable{
    
	//path：地址  string
	public String path;
	//res：操作结果标识（ok：成功；其他：错误的原因） string
	public String res;
	//publiclink_id：共享标识id string
	public String publiclink_id;

	public static final String PATH ="path";
	public static final String RES ="res";
	public static final String PUBLICLINK_ID ="publiclink_id";
	
	public static final String RESULT_RES_OK ="ok";//操作结果标识
	
	/**
	 * Ignores requiredExt and delegates to the map constructor.
	 */
	public static final IKscData.Parser<ShareLinkUpdataResult> PARSER = new IKscData.Parser<ShareLinkUpdataResult>() {

		@Override
		public ShareLinkUpdataResult parserMap(Map<String, Object> dataMap,
				String... requiredExt) throws DataFormatException, KscException {
			return new ShareLinkUpdataResult(dataMap);
		}
	};

	public static final Parcelable.Creator<ShareLinkUpdataResult> CREATOR = new Parcelable.Creator<ShareLinkUpdataResult>() {
		
		@Override
		public ShareLinkUpdataResult[] newArray(int size) {
			return new ShareLinkUpdataResult[size];
		}
		
		@Override
		public ShareLinkUpdataResult createFromParcel(Parcel in) {
			return new ShareLinkUpdataResult(in);
		}
	};
	
    private ShareLinkUpdataResult(final Parcel in){ 
        readFromParcel(in);
    }
    
    public ShareLinkUpdataResult(){
    }
    
    /**
     * Package-private, so outside this package the object comes from PARSER, from a Parcel or from
     * the empty public constructor.
     */
    ShareLinkUpdataResult(Map<String, Object> map){
    	path = asString(map, PATH);
    	res = asString(map, RES);
    	publiclink_id = asString(map, PUBLICLINK_ID);
    }
    
     @Override
     public int describeContents() { 
    	 return 0; 
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(res);
        dest.writeString(publiclink_id);
    }
    
    /**
     * Reads must follow writeToParcel's order exactly; because all three fields are strings,
     * swapping two lines would silently exchange their values.
     */
    private void readFromParcel(final Parcel in) {
        path = in.readString();
        res = in.readString();
        publiclink_id = in.readString();
    }
    
    /**
     * Prints only the non-null fields, each as name:"value", inside one pair of braces.
     */
    @Override
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("\nReceiveSharingInfo:{");
    	if(path!=null){
    		buf.append("path:\"");
    		buf.append(path);
	  		buf.append("\"");
	  	}
  		if(res!=null){
  			buf.append("res:\"");
  			buf.append(res);
  			buf.append("\"");
	  	}
  		if(publiclink_id!=null){
  			buf.append("publiclink_id:\"");
	  		buf.append(publiclink_id);
	  		buf.append("\"");
	  	}
  		buf.append("}") ;  		
    	return buf.toString();
   }

}
