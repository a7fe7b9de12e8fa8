/*
 * Converts org.json trees into plain Java collections: objects become HashMaps and arrays become
 * ArrayLists. The two converters call each other, so nested structures are converted to any depth.
 * A single shared instance is created lazily under a class-level lock.
 */
package com.dalsano.monex_boom_white_label_api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONHelper {
  private static JSONHelper sharedInstance;

  static synchronized JSONHelper sharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new JSONHelper();
    }
    return sharedInstance;
  }

  /**
   * Null input yields null. Values other than nested objects and arrays go into the map unchanged,
   * including the JSONObject.NULL sentinel that opt returns for explicit nulls.
   */
  HashMap getHashMapFromJSONObject(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    HashMap<String, Object> map = new HashMap<String, Object>();
    Iterator<String> keysItr = jsonObject.keys();
    while(keysItr.hasNext()) {
      String key = keysItr.next();
      Object value = jsonObject.opt(key);
      if(value instanceof JSONArray) {
        value = getArrayListFromJSONArray((JSONArray) value);
      } else if(value instanceof JSONObject) {
        value = getHashMapFromJSONObject((JSONObject) value);
      }
      map.put(key, value);
    }
    return map;
  }

  /**
   * Element order is kept, so index i of the list holds the converted value from index i of the
   * array.
   */
  ArrayList getArrayListFromJSONArray(JSONArray jsonArray) {
    if (jsonArray == null) {
      return null;
    }
    ArrayList<Object> arrayList = new ArrayList<Object>();
    for(int i = 0; i < jsonArray.length(); i++) {
      Object value = jsonArray.opt(i);
      if(value instanceof JSONArray) {
        value = getArrayListFromJSONArray((JSONArray) value);
      } else if(value instanceof JSONObject) {
        value = getHashMapFromJSONObject((JSONObject) value);
      }
      arrayList.add(value);
    }
    return arrayList;
  }
}
