/*
 * Base for a provider of content. It builds the path strings that name containers and declares the
 * operations a subclass implements: report its permits, create or fetch containers and items, fill
 * a container, and produce thumbnails. The path constants are relative names except PATH_ROOT. The
 * app paths group sdcard, zip, system and clone categories, with "items" paths nested under a
 * category.
 */
package com.lenovo.content.base;

import android.graphics.Bitmap;

import com.lenovo.anyshare.sdk.internal.LoadContentException;
import com.lenovo.anyshare.sdk.internal.LoadThumbnailException;

import java.util.List;

public abstract class ContentSource {
	public static final String PATH_ROOT = "/";
	public static final String PATH_ALL_ITEMS = "items";
	public static final String PATH_ALL_ALBUMS = "albums";
    public static final String PATH_ALL_ARTIST = "artists";

	public static final String PATH_APP_SDCARD_CATEGORY = "sdcard";
	public static final String PATH_APP_ZIP_CATEGORY = "zip";
	public static final String PATH_APP_SYSTEM_CATEGORY = "system";	
    
	public static final String PATH_APP_COMBO_CATEGORY = "combo";
    public static final String PATH_APP_SDCARD_COMBO_CATEGORY = "sdcard_combo";
    public static final String PATH_APP_ZIP_COMBO_CATEGORY = "zip_combo";
    public static final String PATH_APP_SYSTEM_COMBO_CATEGORY = "system_combo";
	
	public static final String PATH_APP_SDCARD_ALL_ITEMS = "sdcard/items";
	public static final String PATH_APP_ZIP_ALL_ITEMS = "zip/items";
	public static final String PATH_APP_SYSTEM_ALL_ITEMS = "system/items";

	public static final String PATH_APP_LOCAL_CLONE_COMBO_CATEGORY = "local_clone_combo";
	public static final String PATH_APP_LOCAL_CLONE_ALL_ITEMS = "local_clone/items";

	public static final String PATH_APP_REMOTE_CLONE_COMBO_CATEGORY = "remote_clone_combo";
	public static final String PATH_APP_REMOTE_CLONE_ALL_ITEMS = "remote_clone/items";
    
	public static final String PATH_STORE_APP_RECOMMEND_ALL_ITEMS = "recommend";
       
	public static String getCategoryPathById(String prefix, int id) {
		// Joins with a slash, e.g. prefix "sdcard" and id 3 give "sdcard/3"; a prefix that already
		// ends in a slash is not checked for.
		return prefix + "/" + id;
	}
	
	public static String getCategoryPathById(String prefix, String id) {
		return prefix + "/" + id;
	}
    
	public static String getAlbumPathById(String id) {
        // For example id "7" gives "albums/7", the PATH_ALL_ALBUMS name followed by the id.
        return String.format("albums/%s", id);
    }

	public abstract String getPathPrefix();
	public abstract List<ContentPermit> getPermits();
	public abstract ContentContainer createContainer(ContentType type, String id);
	public abstract ContentContainer getContainer(ContentType type, String id) throws LoadContentException;
	public abstract ContentItem getItem(ContentType type, String id) throws LoadContentException;	
	public abstract void loadContainer(ContentContainer container) throws LoadContentException;
	public abstract Bitmap loadThumbnail(ContentObject item) throws LoadThumbnailException;
	/**
	 * By default the requested width and height are ignored and the single-argument loader is
	 * used, so a subclass has to override this to take the size into account.
	 */
	public Bitmap loadThumbnail(ContentObject item, int w, int h) throws LoadThumbnailException {
		return loadThumbnail(item);
	}
}
