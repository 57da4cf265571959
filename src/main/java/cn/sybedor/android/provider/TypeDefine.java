/*
 * Holds the file-type catalogue as parallel arrays indexed by the TYPE_ constants 0 through 4.
 * Each array gives a type's name, column-style names, size limit and extension list. A static
 * block fills one index from lower-cased extension to type ids and another from each id to its
 * group. Photo extensions map to both photo ids, so "jpg" gives {0,1}. Lookups go through the
 * lazily created singleton returned by getDefine.
 */
package cn.sybedor.android.provider;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;

public class TypeDefine {
    
    //photo
    public static final int TYPE_PHOTO = 0;
    /**
     * Shares the photo extensions, but TYPE_SIZE_LIMIT gives it a non-zero limit.
     */
    public static final int TYPE_PHOTO_SIZE_LIMIT = 1;
    //audio
    public static final int TYPE_AUDIO = 2;
    //video
    public static final int TYPE_VIDEO = 3;
    //document
    public static final int TYPE_DOCUMENT = 4;
    
    public static final String TYPE_PHOTO_EXT = "png,jpg,bmp,jpeg,gif,jpe";
    public static final String TYPE_AUDIO_EXT = "mp3,wma,aac,lpcm,ac3,wav,ra,m4a";
    public static final String TYPE_VIDEO_EXT = "wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv";
    public static final String TYPE_DOCUMENT_EXT = "pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf,docx,xlsx,pptx";
    
    private static final String TYPE_NAME_PHOTO = "type_photo";
    private static final String TYPE_NAME_PHOTO_SIZE_LIMIT = "type_photo_limit";
    private static final String TYPE_NAME_VIDEO = "type_video";
    private static final String TYPE_NAME_AUDIO = "type_audio";
    private static final String TYPE_NAME_DOCUMENT = "type_doc";
    
    /**
     * Every array below must keep this order, because each one is read by type id.
     */
    private static final String[] TYPE_NAMES = new String[] {
        TYPE_NAME_PHOTO,
        TYPE_NAME_PHOTO_SIZE_LIMIT,
        TYPE_NAME_AUDIO,
        TYPE_NAME_VIDEO,
        TYPE_NAME_DOCUMENT,
    };
    
    private static final String[] TYPE_CREATE_PREVIEW_NAMES = new String[] {
        "img_cpre",
        "img_limit_cpre",
        "aud_cpre",
        "mov_cpre",
        "doc_cpre",
    };
    
    private static final String[] TYPE_PREVIEW_NAMES = new String[] {
        "img_pre",
        "img_limit_pre",
        "aud_pre",
        "mov_pre",
        "doc_pre",
    };

    private static final String[] TYPE_CREATE_NAMES = new String[] {
        "img_createtime",
        "img_limit_createtime",
        "aud_createtime",
        "mov_createtime",
        "doc_createtime",
    };
    
    private static final String[] TYPE_MODIFY_NAMES = new String[] {
        "img_modifytime",
        "img_limit_modifytime",
        "aud_modifytime",
        "mov_modifytime",
        "doc_modifytime",
    };
    
    /**
     * Only the limit type has a non-zero value, 1024 * 100 = 102400.
     */
    private static final int[] TYPE_SIZE_LIMIT = new int[] {
        0,
        1024 * 100,
        0,
        0,
        0
    };
    
    private static final String[] TYPE_EXTS = new String[] {
        //photo
        TYPE_PHOTO_EXT,
        //photo_limit
        TYPE_PHOTO_EXT,
        //audio
        TYPE_AUDIO_EXT,
        //video
        TYPE_VIDEO_EXT,
        //document
        TYPE_DOCUMENT_EXT,
    };
    
    /**
     * Each extension points at the ids array passed to insertTypes. All extensions of one group
     * share that same array instance.
     */
    private static final HashMap<String, int[]> TYPE_INDEX = 
            new HashMap<String, int[]>();
    /**
     * Maps each type id to its whole group. For example, 0 and 1 both give {0,1}.
     */
    private static final SparseArray<int[]> TYPE_INDEX_GROUP = 
            new SparseArray<int[]>();
    
    private static void insertTypes(String ext, int[] ids){
        String[] types = ext.toLowerCase().split(",");
        for(String t : types){
            TYPE_INDEX.put(t, ids);
        }
        
        for(int i : ids){
            TYPE_INDEX_GROUP.put(i, ids);
        }
    }
    
    static {
        // Reads the photo extension string through the limit slot. That slot holds the same
        // string, and the pair of ids registers both photo types at once.
        insertTypes(TYPE_EXTS[TYPE_PHOTO_SIZE_LIMIT], new int[] {TYPE_PHOTO, TYPE_PHOTO_SIZE_LIMIT});
        insertTypes(TYPE_EXTS[TYPE_AUDIO], new int[] {TYPE_AUDIO});
        insertTypes(TYPE_EXTS[TYPE_VIDEO], new int[] {TYPE_VIDEO});
        insertTypes(TYPE_EXTS[TYPE_DOCUMENT], new int[] {TYPE_DOCUMENT});
    }
    
    private TypeDefine(){}
    
    private static TypeDefine sInstance;
    public static TypeDefine getDefine(){
        if(sInstance == null){
            sInstance = new TypeDefine();
        }
        
        return sInstance;
    }
    
    public String[] getTypeNames(){
        return TYPE_NAMES;
    }
    
    public String[] getTypeCreatePrivewNames(){
        return TYPE_CREATE_PREVIEW_NAMES;
    }
    
    public String[] getTypePrivewNames(){
        return TYPE_PREVIEW_NAMES;
    }
    
    public String[] getTypeCreateNames(){
        return TYPE_CREATE_NAMES;
    }
    
    public String[] getTypeModifyNames(){
        return TYPE_MODIFY_NAMES;
    }
    
    public int[] getTypeSizeLimit(){
        return TYPE_SIZE_LIMIT;
    }
    
    public int getTypeCount(){
        return TYPE_NAMES.length;
    }
    
    /**
     * Case does not matter. Unknown or empty input gives a new empty array. A match returns the
     * stored array itself, so callers must not change it.
     */
    public int[] getType(String ext){
        if(TextUtils.isEmpty(ext)) return new int[0];
        
        int[] ret = TYPE_INDEX.get(ext.toLowerCase());
        return ret == null ? new int[0] : ret;
    }
    
    /**
     * Returns null for any id that has no registered group.
     */
    int[] getTypes(int type){
        return TYPE_INDEX_GROUP.get(type);
    }
    
    int[] getTypes(String ext){
        if(TextUtils.isEmpty(ext)) return null;
        
        // Accepts both ',' and '/' as separators. For example, "JPG,mp3/pdf" gives the ids 0, 1, 2
        // and 4 in HashSet order, with duplicates merged. If nothing matches, the result is null
        // rather than an empty array.
        String[] exts = ext.replaceAll(",", "/").split("/");
        HashSet<Integer> types = new HashSet<Integer>();
        for(String e : exts){
            int[] ts = getType(e);
            for(int t : ts){
                types.add(t);
            }
        }
        int[] ints = new int[types.size()];
        int io = 0;
        for (Integer integer : types) {
            ints[io++] = integer;
        }
        return types.size() > 0 ? ints : null;
    }
    
    /**
     * Ids outside 0 to 4 give null instead of an index exception.
     */
    public String getExts(int type){
        return type >= 0 && type < TYPE_EXTS.length ? TYPE_EXTS[type] : null;
    }
    
    /**
     * Only the two photo ids count as able to have thumbnails.
     */
    public boolean isThumbable(int type){
        switch(type){
        case TYPE_PHOTO:
        case TYPE_PHOTO_SIZE_LIMIT:
            return true;
        }
        return false;
    }
}
