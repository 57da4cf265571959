package cn.sybedor.android.sdk.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Sharer{
	// user_name: 分享者昵称
	public String userName;
	// user_id: 分享者用户id
	public Integer userId;
	// files: 分享的文件列表
	public List<SybedorFile> sybedorFiles = null;

	public Sharer(Map<String, Object> map) {
		parseFromMap(map);
	}

	@SuppressWarnings("unchecked")
	private void parseFromMap(Map<String, Object> map) {
		// A null map leaves every field null.
		if (map != null) {
			userName = (String) map.get("user_name");
			// user_id must be an Integer in the map, or the cast throws ClassCastException.
			userId = (Integer) map.get("user_id");
			// files 是 SybedorFile 的列表，逐个解析
			Collection<Map<String, Object>> shares = (Collection<Map<String, Object>>) map
					.get("files");
			// sybedorFiles stays null when files is absent. An empty collection gives an empty
			// list.
			if (shares != null) {
				Iterator<Map<String, Object>> it = shares.iterator();
				sybedorFiles = new LinkedList<SybedorFile>();
				while (it.hasNext()) {
					Map<String, Object> map2 = it.next();
					SybedorFile temp_file = new SybedorFile(map2, null, null);
					sybedorFiles.add(temp_file);
				}
			}
		}

	}
}
