/*
 * Holds two string constants: a view action name and a file-explorer package name.
 */
package cn.sybedor.mishare;

public class MiShareDefines {
    public static final String ACTION_MISHARE_VIEW = "cn.sybedor.mishare.View";
    
    // 文件管理名字
    public static final String PACKAGE_FILE_EXPLORER = "com.android.fileexplorer";
    
}
