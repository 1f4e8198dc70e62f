package com.branenia.rails_droid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON to object and back, and field by field copies of objects.
 */
public final class Utilities {

  private Utilities() {
  }

  /**
   * Copies every field that is neither static nor final from src into dest, superclass fields
   * included up to RemoteObject's own. src must be an instance of dest's class.
   */
  public static void shallowCopyObjects(Object dest, Object src) throws CopyException {
    if (dest == null || src == null) {
      throw new CopyException("Cannot copy from or into null", null);
    }
    try {
      for (Class<?> c = dest.getClass(); c != null && c != Object.class && c != RemoteObject.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
            field.setAccessible(true);
            field.set(dest, field.get(src));
          }
        }
      }
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new CopyException(e.getMessage(), e);
    }
  }

  public static String transformObjectToJson(Object object) {
    return RemoteRailsConfig.getInstance().getGsonSerializer().toJson(object);
  }

  public static Object transformJsonToObject(String json, Class<?> clazz) {
    return RemoteRailsConfig.getInstance().getGsonDeserializer().fromJson(json, clazz);
  }

  /**
   * Objects come back as HashMap and arrays as ArrayList at every depth, so the result is
   * serializable.
   */
  public static ArrayList<Object> deserializeList(JsonArray array) {
    ArrayList<Object> list = new ArrayList<Object>();
    for (JsonElement element : array) {
      list.add(deserializeElement(element));
    }
    return list;
  }

  public static HashMap<String, Object> deserializeMap(JsonObject object) {
    HashMap<String, Object> map = new HashMap<String, Object>();
    for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
      map.put(entry.getKey(), deserializeElement(entry.getValue()));
    }
    return map;
  }

  private static Object deserializeElement(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return null;
    } else if (element.isJsonArray()) {
      return deserializeList(element.getAsJsonArray());
    } else if (element.isJsonObject()) {
      return deserializeMap(element.getAsJsonObject());
    }
    JsonPrimitive primitive = element.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    } else if (primitive.isNumber()) {
      double value = primitive.getAsDouble();
      return value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE
          ? (Object) primitive.getAsLong() : (Object) value;
    }
    return primitive.getAsString();
  }
}
