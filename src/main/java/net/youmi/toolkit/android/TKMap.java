/*
 * Copies a JSON object's top-level keys and values as org.json holds them; for example, 7 stays an
 * Integer and nested objects stay JSONObject.
 */
package net.youmi.toolkit.android;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 服务器返回的键和值
 */
public class TKMap extends HashMap<String, Object> {

	TKMap(JSONObject json) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, json.opt(key));
		}
	}

}
