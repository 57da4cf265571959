/*
 * Five extra keys and five network level codes, 0 through 4, on top of the keys inherited from
 * IServiceDef.
 */
package cn.sybedor.android.service.impl;

public interface IThumbServiceDef extends IServiceDef {

    String EXTRA_REMOTE = "IThumbService.REMOTE";
    String EXTRA_SHA1 = "IThumbService.SHA1";
    String EXTRA_WIDTH = "IThumbService.WIDTH";
    String EXTRA_HEIGHT = "IThumbService.HEIGHT";
    String EXTRA_BUNDLE = "IThumbService.BUNDLE";

    int NETWORK_LEVEL_NONE = 0;
    int NETWORK_LEVEL_ENET = 1;
    int NETWORK_LEVEL_WIFI = 2;
    int NETWORK_LEVEL_3G = 3;
    int NETWORK_LEVEL_ALL = 4;
}
