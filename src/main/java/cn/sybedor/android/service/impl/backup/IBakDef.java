/*
 * Preference key under which each account's backup config bundle is stored.
 */
package cn.sybedor.android.service.impl.backup;

import cn.sybedor.android.service.KscServiceDefine;

public interface IBakDef extends KscServiceDefine {
	String CONFIG_USER_BAK = "config_user_bak";
}
