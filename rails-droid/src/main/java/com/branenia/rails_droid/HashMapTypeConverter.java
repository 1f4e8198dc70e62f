/*
 * Converts HashMap<String, Object> values to and from Gson trees. Serializing copies the map into
 * a TreeMap and writes nulls through its own Gson instead of the supplied context. Deserializing
 * fills a new HashMap from Utilities.deserializeMap.
 */
package com.branenia.rails_droid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.TreeMap;

public class HashMapTypeConverter implements JsonSerializer<HashMap<String, Object>>, JsonDeserializer<HashMap<String, Object>> {

  public JsonElement serialize(HashMap<String, Object> src, Type srcType, JsonSerializationContext context) {
    Gson gson = new GsonBuilder().serializeNulls().create(); // nulls are kept in the output
    // The TreeMap uses the keys' natural order, so copying a map that holds a null key throws
    // NullPointerException.
    return gson.toJsonTree(new TreeMap<String, Object>(src)); // keys in order, whatever the map's
  }

  public HashMap<String, Object> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
    HashMap<String, Object> objects = new HashMap<String, Object>();
    // Arrays, primitives and JSON null all give an empty map.
    if (json instanceof JsonObject) {
      objects.putAll(Utilities.deserializeMap((JsonObject)json));
    }
    return objects;

  }
}
