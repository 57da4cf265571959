/*
 * Named parameters kept in a HashMap: unknown names read back as null, null values are refused
 * with InvalidParameterException, and setting an existing name replaces its value.
 */
package cn.sybedor.android.service.backup.common;

import java.security.InvalidParameterException;
import java.util.HashMap;

public class BaseBackupEnvironment implements IBackupEnvironment {
	protected HashMap<String, Object> mEnvironmenMap = new HashMap<String, Object>();

	public Object getParameter(String name) {
		if (!mEnvironmenMap.containsKey(name)) {
			return null;
		}
		return mEnvironmenMap.get(name);
	}

	public void setParameter(String name, Object parameter) {
		if (parameter == null) {
			throw new InvalidParameterException();
		}
		mEnvironmenMap.put(name, parameter);
	}

}
