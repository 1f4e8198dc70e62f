/*
 * Converts ArrayList<Object> values to and from Gson trees. Serializing uses its own Gson that
 * writes nulls, not the supplied context. Deserializing passes a JSON array to
 * Utilities.deserializeList, and a lone JSON object becomes a one-element list built with
 * Utilities.deserializeMap.
 */
package com.branenia.rails_droid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ArrayListTypeConverter implements JsonSerializer<ArrayList<Object>>, JsonDeserializer<ArrayList<Object>> {

  public JsonElement serialize(ArrayList<Object> src, Type srcType, JsonSerializationContext context) {
    Gson gson = new GsonBuilder().serializeNulls().create(); // nulls are kept in the output
    return gson.toJsonTree(src);
  }

  public ArrayList<Object> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
    ArrayList<Object> objects = new ArrayList<Object>();
    // Any other element, such as a primitive or JSON null, yields an empty list rather than an
    // error.
    if (json instanceof JsonArray) {
      objects.addAll(Utilities.deserializeList((JsonArray) json));
    } else if (json instanceof JsonObject) {
      objects.add(Utilities.deserializeMap((JsonObject) json));
    }
    return objects;

  }
}
