/*
 * Extends an app item with a bitmask of which parts are present: the app entity (1), its system
 * data (2) and its sdcard data (4), plus a size and a path or paths for each data part. The
 * constructors and setters set the bits together with the matching fields. readJSON and writeJSON
 * use the same bits to decide which fields to read or write, so a written object reads back with
 * the same parts. Existence checks combine a stored flag with a check on disk.
 */
package com.lenovo.content.item;

import com.lenovo.anyshare.sdk.internal.LogUtils;
import com.lenovo.content.base.ContentProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDataItem extends AppItem {
	
	public static final int APP_MASK_APP_ENTITY = 0x01;
	public static final int APP_MASK_SYSTEM_DATA = 0x02;
	public static final int APP_MASK_SDCARD_DATA = 0x04;
	
	// No field initializers: the JSON constructor fills these through readJSON() during super().
	private int appMask;
	private long systemDataSize;
	private String systemDataPath;
	private boolean systemDataExist;
	private long sdcardDataSize;
	private List<String> sdcardDataPaths;
	private boolean sdcardDataExist;

	public AppDataItem(JSONObject jo) throws JSONException {
		super(jo);
	}
	public AppDataItem(ContentProperties props) {
		super(props);
		appMask = APP_MASK_APP_ENTITY;
	}

	public AppDataItem(AppItem item) {
		super(item);
		appMask = APP_MASK_APP_ENTITY;
	}

	public AppDataItem(AppItem item, long dataSize, String dataPath) {
		super(item);
		// The mask here is 0x01 | 0x02 = 3, entity plus system data.
		appMask = APP_MASK_APP_ENTITY | APP_MASK_SYSTEM_DATA;
		systemDataSize = dataSize;
		systemDataPath = dataPath;
	}

	public AppDataItem(AppItem item, long dataSize, List<String> dataPaths) {
		super(item);
		appMask = APP_MASK_APP_ENTITY | APP_MASK_SDCARD_DATA;
		sdcardDataSize = dataSize;
		sdcardDataPaths = dataPaths;
	}

	public AppDataItem(AppItem item, int fileMask, long systemDataSize, String systemDataPath, long sdcardDataSize, List<String> sdcardDataPaths) {
		super(item);
		// The mask is taken as given, so a caller may leave out APP_MASK_APP_ENTITY; fields for
		// unset bits are still stored but are not written to JSON.
		appMask = fileMask;
		this.systemDataSize = systemDataSize;
		this.systemDataPath = systemDataPath;
		this.sdcardDataSize = sdcardDataSize;
		this.sdcardDataPaths = sdcardDataPaths;
	}
	
	public boolean hasAppEntity() {
		return ((appMask & APP_MASK_APP_ENTITY) != 0);
	}
	
	public void setSystemData(long dataSize, String dataPath) {
		appMask |= APP_MASK_SYSTEM_DATA;
		systemDataSize = dataSize;
		systemDataPath = dataPath;
	}
	
	public boolean hasSystemData() {
		return ((appMask & APP_MASK_SYSTEM_DATA) != 0);
	}
	
	public long getSystemDataSize() {
		return systemDataSize;
	}
	
	public void setSystemDataPath(String path) {
		// Changes only the path; unlike setSystemData it does not set the system-data bit.
		systemDataPath = path;
	}
	
	public String getSystemDataPath() {
		return systemDataPath;
	}

	public final boolean isSystemDataExist() {
		// systemDataPath must not be null; the result is true only when the flag from
		// setIsSystemDataExist is true and the file is present.
		File f = new File(systemDataPath);
		return systemDataExist && f.exists();
	}
	
	public final void setIsSystemDataExist(boolean exist) {
		systemDataExist = exist;
	}
	
	public void setSDCardData(long dataSize, List<String> dataPaths) {
		appMask |= APP_MASK_SDCARD_DATA;
		sdcardDataSize = dataSize;
		sdcardDataPaths = dataPaths;
	}

	public boolean hasSDCardData() {
		return ((appMask & APP_MASK_SDCARD_DATA) != 0);
	}
	
	public long getSDCardDataSize() {
		return sdcardDataSize;
	}
	
	public List<String> getSDCardDataPaths() {
		return sdcardDataPaths;
	}

	public final boolean isSDCardDataExist() {
		boolean exist;
		// Only the first path is checked on disk. sdcardDataPaths must not be null.
		if (sdcardDataPaths.isEmpty()) {
			exist = sdcardDataExist;
		} else {
			File f = new File(sdcardDataPaths.get(0));
			exist = sdcardDataExist && f.exists();
		}
		return exist;
	}
	
	public final void setIsSDCardDataExist(boolean exist) {
		sdcardDataExist = exist;
	}
	
	@Override
	protected void readJSON(JSONObject jo) throws JSONException {
		super.readJSON(jo);

		// An object without "appmask" counts as the app entity alone.
		if (jo.has("appmask"))
			appMask = jo.getInt("appmask");
		else
			appMask = APP_MASK_APP_ENTITY;
		
		if (hasSystemData()) {
			systemDataSize = jo.getLong("systemdatasize");
            systemDataPath = jo.getString("systemdatapath");
		} else {
			// With the bit unset the fields get neutral values, so appmask 5 (entity plus sdcard)
			// leaves system size 0 and path "".
			systemDataSize = 0;
			systemDataPath = "";
		}

		if (hasSDCardData()) {
			sdcardDataSize = jo.getLong("sdcarddatasize");
			sdcardDataPaths = new ArrayList<String>();
			// A missing or malformed path array is logged and leaves the list with whatever was
			// added so far, while the size read above still stands.
			try {
				JSONArray dataPaths = jo.getJSONArray("sdcarddatapaths");
				for (int i = 0; i < dataPaths.length(); ++i) {
					String dataPath = dataPaths.optString(i);
					if (dataPath != null) {
						sdcardDataPaths.add(dataPath);
					}
				}
			} catch (JSONException je) {
				LogUtils.logException("AppDataItem", je);
			}
		} else {
			sdcardDataSize = 0;
			sdcardDataPaths = new ArrayList<String>();
		}
	}	
	
	@Override
	protected void writeJSON(JSONObject jo) throws JSONException {
		super.writeJSON(jo);
		
		// The mask is always written, so reading this output never falls back to the default mask.
		jo.put("appmask", appMask);

		if (hasSystemData()) {
			jo.put("systemdatasize", systemDataSize);
			jo.put("systemdatapath", systemDataPath);
		}
		
		if (hasSDCardData()) {
			jo.put("sdcarddatasize", sdcardDataSize);
            // Paths are written as a JSON array of strings, the form readJSON expects under
            // "sdcarddatapaths".
            JSONArray ja = new JSONArray(sdcardDataPaths);
			jo.put("sdcarddatapaths", ja);
		}
	}
}
