/*
 * Turns a response body into plain Java values. contentToMap parses it as a JSON object, and toMap
 * and toValue convert it recursively into HashMaps, ArrayLists and the JSON leaf values. parser
 * then hands such a map to the static PARSER field of a result class. A failure in either step
 * becomes a KscException with BAD_ANSWER and the response dump.
 */
package cn.sybedor.android.sdk.internal;

import cn.sybedor.android.http.KscHttpResponse;
import cn.sybedor.android.sdk.exception.KscException;
import cn.sybedor.android.sdk.model.IKscData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a JSON answer into maps and lists, and builds result objects with their PARSER.
 */
public class ApiDataHelper {
	/** Code of an answer that is not the JSON expected. */
	public static final int BAD_ANSWER = 503001;

	public static Map<String, Object> contentToMap(KscHttpResponse response)
			throws KscException, InterruptedException {
		try {
			return toMap(new JSONObject(response.getContentString()));
		} catch (Exception e) {
			throw new KscException(BAD_ANSWER, response.dump(), e);
		}
	}

	private static Map<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			map.put(key, toValue(json.opt(key)));
		}
		return map;
	}

	private static Object toValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.opt(i)));
			}
			return list;
		}
		// JSONObject.NULL becomes Java null, so callers test for null instead of the JSON marker.
		return value == JSONObject.NULL ? null : value;
	}

	/** The result of type cls from map, through cls's static PARSER. */
	@SuppressWarnings("unchecked")
	public static <T> T parser(KscHttpResponse response, Map<String, Object> map, Class<T> cls,
			String... require) throws KscException {
		try {
			// The class must have a public static PARSER field. If it does not, the reflection
			// error ends as BAD_ANSWER.
			IKscData.Parser<T> parser = (IKscData.Parser<T>) cls.getField("PARSER").get(null);
			return parser.parserMap(map, require);
		} catch (KscException e) {
			throw e;
		} catch (Exception e) {
			throw new KscException(BAD_ANSWER, response.dump(), e);
		}
	}
}
