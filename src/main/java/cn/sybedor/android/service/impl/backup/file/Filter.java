/*
 * Generic one-method predicate: accept tells whether the object passes.
 */
package cn.sybedor.android.service.impl.backup.file;

public interface Filter <T> {
	boolean accept(T object);
}
