/*
 * Converts between org.json trees and plain Java collections, recursing through nested values. In
 * one direction, objects become HashMaps, arrays become ArrayLists and JSONObject.NULL becomes
 * null; toJSON and toJson reverse this. Every other value passes through unchanged, so numbers and
 * strings keep the type the parser gave them.
 */
package com.dorrenor.androidlib.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSONObject 와 Map 사이의 변환. 안쪽의 객체는 Map, 배열은 List 가 된다.
 */
public class JsonHelper {

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJson(object.get(key)));
		}
		return map;
	}

	public static JSONObject toJSON(Map<String, Object> map) throws JSONException {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			object.put(entry.getKey(), toJson(entry.getValue()));
		}
		return object;
	}

	private static Object fromJson(Object json) throws JSONException {
		// NULL is compared by identity because it is a single shared sentinel. It becomes Java
		// null so callers can test values plainly.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.get(i)));
			}
			return list;
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static Object toJson(Object value) throws JSONException {
		// Null turns back into the NULL sentinel, because JSONObject.put with a null value removes
		// the key instead of storing it.
		if (value == null) {
			return JSONObject.NULL;
		} else if (value instanceof Map) {
			// The unchecked cast assumes the map's keys are strings; toJSON reads every key as a
			// String.
			return toJSON((Map<String, Object>) value);
		} else if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<Object>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		return value;
	}
}
