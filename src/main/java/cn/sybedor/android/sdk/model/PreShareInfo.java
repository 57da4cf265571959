/*
 * Represents the result of creating a share: link id, root, full and short URL, and the shared
 * entries as PreShareFileInfo objects. It is built from a decoded map via PARSER or from a Parcel
 * via CREATOR, and only publiclink_id, url, short_url and files go through the Parcel. Static
 * helpers cut a link id out of a share URL and read a query parameter from a URI string. Another
 * helper builds the JSON request body that lists local files and folders, walking folders
 * depth-first.
 */
package cn.sybedor.android.sdk.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.sybedor.android.sdk.exception.KscException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Stack;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreShareInfo extends AbsKscData implements Parcelable {
    public String publiclink_id;
    public String publiclink_root;
    public String url;
    public String short_url;
    /**
     * Starts as an empty string, not null, and nothing in this class assigns it later.
     */
    public String children_name = "";
    public int children_count;
    public String parent_name;
    /**
     * Stays null unless the map carried a non-empty files collection or the Parcel supplied a
     * list.
     */
    public ArrayList<PreShareFileInfo> files;
    
    public static final int SHARE_TYPE_SEND = 0;    //发送分享
    public static final int SHARE_TYPE_RECEIVE = 1;   //接收分享
    
    public static final String PUBLICLINK_ID = "publiclink_id";
    public static final String PUBLICLINK_ROOT = "publiclink_root";
    public static final String URL = "url";
    public static final String SHORT_URL = "short_url";
    public static final String FILES = "files";
    
    /**
     * Prefers short_url when it is non-empty; otherwise it falls back to publiclink_id, which may
     * itself be null. getUrl below applies the same choice against url.
     */
    public String getPublicID(){
        return !TextUtils.isEmpty(short_url) ? short_url : publiclink_id;
    }
    
    public String getUrl(){
        return !TextUtils.isEmpty(short_url) ? short_url : url;
    }
    
    public static final IKscData.Parser<PreShareInfo> PARSER = new IKscData.Parser<PreShareInfo>() {
        @Override
        public PreShareInfo parserMap(Map<String, Object> content,
                String... require) throws DataFormatException, KscException {
            return new PreShareInfo(content);
        }
    };
    public static final Parcelable.Creator<PreShareInfo> CREATOR = new Parcelable.Creator<PreShareInfo>() {
        public PreShareInfo createFromParcel(Parcel source) {
            return new PreShareInfo(source);
        }

        public PreShareInfo[] newArray(int size) {
            return new PreShareInfo[size];
        }
    };
    
    private PreShareInfo(Parcel source) {
        readFromParcel(source);
    }
    public PreShareInfo(){
    }
    PreShareInfo(Map<String, Object> content){
        publiclink_id = asString(content, PUBLICLINK_ID);
        publiclink_root = asString(content, PUBLICLINK_ROOT);
        url = asString(content, URL);
        short_url = asString(content, SHORT_URL);
        
        // This cast is unchecked: each element of the files value is expected to be a map, and an
        // element of another type makes the loop throw ClassCastException.
        Collection<Map<String, Object>> collection = 
                (Collection<Map<String, Object>>)content.get(FILES);
        // An absent or empty collection leaves files null rather than an empty list.
        if(collection!=null && !collection.isEmpty()){
            if(files == null){
                files = new ArrayList<PreShareFileInfo>();
            }
            for(Map<String, Object> map : collection){
                PreShareFileInfo info = new PreShareFileInfo(map);
                files.add(info);
            }
        }
    }    
    /**
     * Must mirror writeToParcel field for field. publiclink_root, children_name, children_count
     * and parent_name are not part of the parcelled form, so they come back at their defaults.
     */
    private void readFromParcel(Parcel source) {
        publiclink_id = source.readString();
        url = source.readString();
        short_url = source.readString();
        files = source.createTypedArrayList(PreShareFileInfo.CREATOR);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(publiclink_id);
        dest.writeString(url);
        dest.writeString(short_url);
        dest.writeTypedList(files);
    }
    
    private static final String SYBEDOR_DOMAIN = "http://www.sybedor.cn";
    private static final String PUBLILINK_PATH = "/file/id_";
    public static String getPublicLinkIdFromUrl(String url) {
        try{
            return url.substring((SYBEDOR_DOMAIN + PUBLILINK_PATH).length(), 
                    url.length() - ".htm".length());
        }catch(Exception e){
            return url;
        }
    }
    
    /**
     * Returns null for null or empty input. Otherwise it returns the decoded value of the named
     * query parameter, or null when that parameter is absent.
     */
    public static String getExtra(String extraUri, String key){
        if (TextUtils.isEmpty(extraUri)) {
            return null;
        }
        Uri uri = Uri.parse(extraUri);
        return uri.getQueryParameter(key);
    }
    
    /**  
     * { files:[ {path:"ROOT/a", type: "folder", size:
     * size}, ]}
     */
    public static String generateRequestParam(String[] paths, String root)
            throws JSONException {
        JSONObject jsonRet = new JSONObject();
        JSONArray fileArray = new JSONArray();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            File item = new File(path);
            String parentPath = item.getParentFile().getAbsolutePath();
            if (item.isDirectory()) {
                // Walks the folder tree with an explicit stack instead of recursion. Hidden
                // subfolders are still listed as entries but are never descended into; hidden
                // files are listed too.
                Stack<File> stack = new Stack<File>();
                stack.push(item);
                while (!stack.isEmpty()) {
                    File[] objs = stack.pop().listFiles();
                    // listFiles returns null for a folder it cannot read, and that folder is then
                    // skipped.
                    if(objs == null){
                        continue;
                    }
                    for (File obj : objs) {
                        String tempPath = obj.getAbsolutePath();
                        if (obj.isDirectory() && !obj.isHidden()) {
                            stack.push(obj);
                        }
                        JSONObject obj_json = new JSONObject();
                        // Paths are made relative to the parent of the selected item, so the
                        // selected folder's own name stays in them. With root "ROOT", item
                        // /sdcard/a and child /sdcard/a/b.txt, parentPath is /sdcard and the entry
                        // path becomes "/ROOT/a/b.txt".
                        String fileName = tempPath.substring(parentPath.length(),
                                tempPath.length());
                        obj_json.put(PreShareFileInfo.PATH, String.format(
                                "/%s%s", root, fileName));
                        // Anything that is not a regular file is tagged "folder".
                        obj_json.put(PreShareFileInfo.TYPE,
                                obj.isFile() ? "file" : "folder");
                        obj_json.put(PreShareFileInfo.SIZE, obj.length());
                        fileArray.put(obj_json);
                    }
                }
            }
            // The selected item itself is appended after its contents, as "/ROOT/a" in the example
            // above, whether it is a file or a folder.
            JSONObject obj_json = new JSONObject();
            obj_json.put(PreShareFileInfo.PATH, String.format("/%s/%s", root,
                    item.getName()));
            obj_json.put(PreShareFileInfo.TYPE, item.isFile() ? "file"
                    : "folder");
            obj_json.put(PreShareFileInfo.SIZE, item.length());
            fileArray.put(obj_json);
        }
        jsonRet.put(FILES, fileArray);
        return jsonRet.toString();
    }
}
