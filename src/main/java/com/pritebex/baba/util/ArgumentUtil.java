/*
 * Converts org.json objects and arrays into React Native writable maps and arrays so they can be
 * sent to JavaScript. The two methods call each other for nested values, so a tree of any depth is
 * copied in one call. They handle unknown values differently: objects throw, arrays stringify.
 */
package com.pritebex.baba.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArgumentUtil {
  public static WritableMap fromJsonObject(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
    WritableMap catalystMap = Arguments.createMap();
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String propertyName = iterator.next();
      Object value = jsonObject.get(propertyName);
      if (value == null || value == JSONObject.NULL) {
        catalystMap.putNull(propertyName);
      } else if(value instanceof JSONArray) {
        catalystMap.putArray(propertyName, fromJsonArray((JSONArray) value));
      }  else if (value instanceof String) {
        catalystMap.putString(propertyName, (String) value);
      } else if (value instanceof Number) {
        // Only Integer stays an int. Long, Double and other Number types go through doubleValue,
        // so a Long of 3 arrives as 3.0.
        if (value instanceof Integer) {
          catalystMap.putInt(propertyName, (Integer) value);
        } else {
          catalystMap.putDouble(propertyName, ((Number) value).doubleValue());
        }
      } else if (value instanceof Boolean) {
        catalystMap.putBoolean(propertyName, (Boolean) value);
      } else if (value instanceof JSONObject) {
        catalystMap.putMap(propertyName, fromJsonObject((JSONObject) value));
      } else {
        // Throwing here abandons the whole map, including keys already copied.
        throw new IllegalArgumentException("Could not convert " + value.getClass());
      }
    }
    return catalystMap;
  }

  public static WritableArray fromJsonArray(JSONArray jsonArray) throws JSONException {
    WritableArray catalystArray = Arguments.createArray();
    for (int i = 0; i < jsonArray.length(); i++) {
      // Unlike fromJsonObject, there is no null or generic Number branch here. A Long of 5 becomes
      // the string "5", and JSONObject.NULL becomes the string "null".
      Object value = jsonArray.get(i);
      if (value instanceof JSONObject) {
        catalystArray.pushMap(fromJsonObject((JSONObject) value));
      } else if (value instanceof JSONArray) {
        catalystArray.pushArray(fromJsonArray((JSONArray) value));
      } else if (value instanceof Boolean) {
        catalystArray.pushBoolean((Boolean) value);
      } else if (value instanceof Integer) {
        catalystArray.pushInt((Integer) value);
      } else if (value instanceof Double) {
        catalystArray.pushDouble((Double) value);
      } else if (value instanceof String) {
        catalystArray.pushString((String) value);
      } else {
        catalystArray.pushString(value.toString());
      }
    }
    return catalystArray;
  }
}
