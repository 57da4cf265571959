/*
 * Two intent extra keys, on top of the keys inherited from IServiceDef.
 */
package cn.sybedor.android.service.impl;

public interface ILocalFileServiceDef extends IServiceDef {

    String EXTRA_CLEAR_STORE = "ILocalFileService.CLEAN_STORE";
    String EXTRA_ONLY_NOT_EXIST = "ILocalFileService.ONLY_NOT_EXIST";
}
