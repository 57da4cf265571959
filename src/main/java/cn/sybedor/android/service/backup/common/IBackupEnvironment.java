/*
 * Contract for reading and storing parameters by string name.
 */
package cn.sybedor.android.service.backup.common;

/**
 * 备份过程的环境参数，用于在Handler,Provider对象之间共享参数。
 * 
 */
public interface IBackupEnvironment {
	Object getParameter(String name);
	void setParameter(String name, Object parameter);
}
