/*
 * Holds loosely typed properties of a content object in a map, with the nested interfaces
 * supplying the key names. The interfaces inherit from one another, so KEY_ID is reachable through
 * every one of them and AppProps also carries item keys such as KEY_FILE_PATH. Values go in
 * through add and come back through the getters, which treat a stored null the same as a missing
 * key.
 */
package com.lenovo.content.base;

import java.util.HashMap;
import java.util.Map;

public final class ContentProperties {
	public interface ObjectProps {
		String KEY_ID = "id";
		String KEY_NAME = "name";
		String KEY_VER = "ver";
		String KEY_HAS_THUMBNAIL = "has_thumbnail";
	}
	public interface ContainerProps extends ObjectProps {
	}
	public interface ItemProps extends ObjectProps {
		String KEY_FILE_PATH = "file_path";
		String KEY_FILE_SIZE = "file_size";
		String KEY_THUMBNAIL_PATH = "thumbnail_path";
		String KEY_IS_EXIST = "is_exist";
	}
	public interface AppProps extends ItemProps {
		String KEY_PACKAGE_NAME = "package_name";
		String KEY_VERSION_NAME = "version_name";
		String KEY_VERSION_CODE = "version_code";
	}	
	public interface ContactProps extends ItemProps {
		String KEY_LOOKUP_KEY = "lookup_key";
		String KEY_CONTACT_ID = "contact_id";
		String KEY_SORT_KEY = "sort_key";
		String KEY_HAS_TEL_NUMBER = "has_tel_number";
		String KEY_TEL_NUMBER = "tel_number";
		String KEY_TEL_TAG = "tel_tag";
	}
	public interface FileProps extends ItemProps {
		String KEY_LAST_MODIFIED = "last_modified";
	}	
	public interface MediaProps extends ItemProps {
		String KEY_MEDIA_ID = "media_id";
		String KEY_ARTIST_ID = "artist_id";
		String KEY_ARTIST_NAME = "artist_name";
		String KEY_ALBUM_ID = "album_id";
		String KEY_ALBUM_NAME = "album_name";
		String KEY_DURATION = "duration";
	}	
	public interface StoreAppProps extends AppProps {
		String KEY_APP_TYPE = "app_type";
		String KEY_DOWNLOADS = "downloads";
		String KEY_TAG = "tag";
		String KEY_RATING = "rating";
	}
	public interface CategoryProps extends ContainerProps {
		String KEY_CATEGORY_ID = "category_id";
		String KEY_CATEGORY_TYPE = "category_type";
		String KEY_CATEGORY_PATH = "category_path";
		String KEY_CATEGORY_LOCATION = "category_location";
	}
	public interface FolderProps extends ContainerProps {
		/**
		 * Same string as ItemProps.KEY_FILE_PATH, so folder and item paths share one map key.
		 */
		String KEY_FILE_PATH = "file_path";
		String KEY_IS_ROOT_FOLDER = "is_root_folder";
		String KEY_IS_VOLUME = "is_volume";
	}

	private Map<String, Object> values = new HashMap<String, Object>();

	public void add(String key, Object value) {
		// A second add with the same key replaces the earlier value.
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Object get(String key, Object defvalue) {
		Object value = values.get(key);
		return (value != null ? value : defvalue);
	}

	public boolean getBoolean(String key, boolean defvalue) {
		Object value = values.get(key);
		// The typed getters cast without converting, so the stored object must be exactly that
		// wrapper type; an Integer stored under a key read with getLong throws ClassCastException.
		return (value != null ? (Boolean)value : defvalue);
	}

	public int getInt(String key, int defvalue) {
		Object value = values.get(key);
		return (value != null ? (Integer)value : defvalue);
	}

	public long getLong(String key, long defvalue) {
		Object value = values.get(key);
		return (value != null ? (Long)value : defvalue);
	}

	public float getFloat(String key, float defvalue) {
		Object value = values.get(key);
		return (value != null ? (Float)value : defvalue);
	}

	public String getString(String key) {
		Object value = values.get(key);
		// Unlike the typed getters, this converts any stored type, e.g. an Integer 42 comes back
		// as "42".
		return (value != null ? String.valueOf(value) : null);
	}

	public String getString(String key, String defvalue) {
		Object value = values.get(key);
		return (value != null ? String.valueOf(value) : defvalue);
	}

	public Object getObject(String key) {
		return values.get(key);
	}

	public Object getObject(String key, Object defvalue) {
		Object value = values.get(key);
		return (value != null ? value : defvalue);
	}

	public int size() {
		return values.size();
	}
}
