/*
 * Categories of sync operations: contacts, call log, SMS and gallery.
 */
package cn.sybedor.android.service.backup.common;

/**
 * 操作分类，一般用于分类同类型的操作结果的structure
 *
 */
public enum OperationCat {
	OP_CONTACT,
	OP_CALLLOG,
	OP_SMS,
	OP_GALLARY
	
}
