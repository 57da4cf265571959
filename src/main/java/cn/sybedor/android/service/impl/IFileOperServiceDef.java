package cn.sybedor.android.service.impl;

/**
 * Inherits every file info key and event and adds only the access code.
 */
public interface IFileOperServiceDef extends IFileInfoServiceDef {
    /**
     * Extra key for the access code.
     */
    String EXTRA_ACCESS_CODE = "FileOperServ.ACCESS_CODE";
}
