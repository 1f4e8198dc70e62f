/*
 * Base class for model objects whose data lives on a remote server. The static fetch helpers build
 * a blank instance of the given class with its no-argument constructor and pass it to
 * RemoteRequest as a template. The instance methods (reload, save, delete and their background
 * forms) pass this instead. Subclasses supply the object id, which alone decides equals and
 * hashCode. The request* methods derive URL parts from the class name and RemoteRailsConfig, and
 * toJson, serialize and deserialize convert to and from JSON through reflection or the configured
 * Gson.
 */
package com.branenia.rails_droid;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The super class for all "model" objects (the same concept as in a Rails
 * model).
 */
public abstract class RemoteObject implements Serializable {

  private static final long serialVersionUID = 1L;

  public RemoteObject getParentObjectInNestedRoute() {
    return parentObjectInNestedRoute;
  }

  public void setParentObjectInNestedRoute(
      RemoteObject parentObjectInNestedRoute) {
    this.parentObjectInNestedRoute = parentObjectInNestedRoute;
  }

  /**
   * Only held here through its getter and setter; nothing else in this class reads it.
   */
  private RemoteObject parentObjectInNestedRoute = null;
  /**
   * Defaults to true; this class only stores and returns it.
   */
  private Boolean isAutoId = true;

  /**
   * The class needs an accessible no-argument constructor, and an instantiation failure is
   * rethrown as RemoteRequestException. Because _clazz is Class<?>, a class outside RemoteObject
   * compiles but fails with ClassCastException at the cast.
   */
  public static <T extends RemoteObject> List<T> fetchWithQuery(String query, Class<?> _clazz)
      throws RemoteRequestException {

    RemoteObject template = null;

    try {
      template = (T) _clazz.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    }

    return RemoteRequest.fetchWithQuery(query, (T)template);
  }

  /**
   * Unlike the blocking form, an instantiation failure goes to futureCallback.onFailure and the
   * method returns without sending anything. If futureCallback is null, such a failure is only
   * printed.
   */
  @SuppressWarnings("unchecked")
  public static <T extends RemoteObject, V> void fetchWithQueryInBackground(String query, Class<T> clazz, 
      IAPFutureCallback<V> futureCallback, IAPFutureCallback<V>... optionalFutureCallbacks) {

    RemoteObject template = null;

    try {
      template = clazz.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
      return;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
      return;
    }

    RemoteRequest.fetchWithQueryInBackground(query, (T)template, futureCallback, optionalFutureCallbacks);
  }

  /**
   * Uses the same template pattern as fetchWithQuery. The final cast to T is unchecked, so a
   * result of the wrong type only fails where the caller uses it.
   */
  @SuppressWarnings("unchecked")
  public static <T> T fetchRawSingleResultWithQuery(String query, Class<?> _clazz) throws RemoteRequestException {

    RemoteObject template = null;
    try {
      template = (RemoteObject) _clazz.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    }
    return (T) RemoteRequest
        .fetchRawSingleResultWithQuery(query, template);
  }
  
  /**
   * Takes no optional callbacks, unlike fetchWithQueryInBackground. An instantiation failure is
   * reported to futureCallback, if there is one, and stops the call.
   */
  @SuppressWarnings({ "unchecked", "unused" })
  public static <T extends RemoteObject, V> void fetchRawSingleResultWithQueryInBackground(String query, Class<T> _clazz
      , final IAPFutureCallback<V> futureCallback) {

    RemoteObject template = null;
    
    try {
      template = _clazz.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
      return;
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
      return;
    }

    RemoteRequest.fetchRawSingleResultWithQueryInBackground(query, (T)template, futureCallback);
  }

  /**
   * Builds a blank instance whose only set state is the id, for example ObjectId "42" from "42".
   * RemoteRequest.fetch is then given that object and its return value is handed back.
   */
  public static <T extends RemoteObject> T fetch(String objectId, Class<T> _clazz) throws RemoteRequestException {
    T object = null;
    try {

      object = _clazz.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    }

    object.setObjectId(new ObjectId(objectId));
    return RemoteRequest.fetch(object);
  }

  /**
   * An instantiation failure reaches futureCallback.onFailure. With a null futureCallback it is
   * only printed, and no request is sent.
   */
  public static <T extends RemoteObject, V> void fetchInBackground(String objectId, Class<T> clazz, 
      IAPFutureCallback<V> futureCallback, IAPFutureCallback<V>... optionalFutureCallbacks) {
    try {
      T object = clazz.newInstance();
      object.setObjectId(new ObjectId(objectId));
      RemoteRequest.fetchInBackground(object, futureCallback, optionalFutureCallbacks);
    } catch (InstantiationException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      if (futureCallback != null) futureCallback.onFailure(e);
    }

  }

  /**
   * Copies the fetched object's fields onto this, so existing references to this see the new
   * state. A copy failure becomes RemoteRequestException.
   */
  @SuppressWarnings("unchecked")
  public <T extends RemoteObject> void reload() throws RemoteRequestException {
    T object = (T) RemoteRequest.reload(this);
    try {
      Utilities.shallowCopyObjects(this, object);
    } catch (CopyException e) {
      e.printStackTrace();
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  /**
   * This method itself copies nothing back onto this, unlike reload.
   */
  @SuppressWarnings("unchecked")
  public <T extends RemoteObject> void reloadInBackground(IAPFutureCallback<?> futureCallback) {
    RemoteRequest.reloadInBackground(this, futureCallback);
  }

  /**
   * Unlike reload, a CopyException is only printed and not rethrown, so save still returns
   * normally.
   */
  @SuppressWarnings("unchecked")
  public <T extends RemoteObject> void save() throws RemoteRequestException {
    T object = (T) RemoteRequest.save(this);
    try {
      Utilities.shallowCopyObjects(this, object);
    } catch (CopyException e) {
      e.printStackTrace();
    }
  }

  @SuppressWarnings("unchecked")
  public void saveInBackground(IAPFutureCallback<?> futureCallback) {
    RemoteRequest.saveInBackground(this, futureCallback);
  }

  public void delete() throws RemoteRequestException {
    RemoteRequest.delete(this);
  }

  public void deleteInBackground(IAPFutureCallback<?> futureCallback) {
    RemoteRequest.deleteInBackground(this, futureCallback);
  }

  /**
   * Sends the request as it was built and puts the answer, read as clazz (or a List of it when
   * the result's type is a List), into result. A selector such as "data.items" picks a part of
   * the answer first.
   */
  public static <T extends RemoteObject> void request(Class<T> clazz, RemoteRequest remoteRequest,
      String selector, RemoteRequestResult result) throws RemoteRequestException {
    RemoteRequest.send(clazz, remoteRequest, selector, result);
  }

  /**
   * As {@link #request}, in the background: the result's item goes to the optional callbacks,
   * then to the main one.
   */
  public static <T extends RemoteObject> void requestInBackground(Class<T> clazz, String selector,
      RemoteRequest remoteRequest, RemoteRequestResult result, IAPFutureCallback<?> futureCallback,
      IAPFutureCallback<?>[] optionalFutureCallbacks) throws RemoteRequestException {
    RemoteRequest.sendInBackground(clazz, selector, remoteRequest, result, futureCallback,
        optionalFutureCallbacks);
  }

  public abstract ObjectId getObjectId();

  public abstract void setObjectId(ObjectId objectId);

  public void setObjectIdAsString(String id) {
    setObjectId(new ObjectId(id));
  }

  public Boolean getIsAutoId() {
    return isAutoId;
  }

  public void setIsAutoId(Boolean isAutoId) {
    this.isAutoId = isAutoId;
  }

  /**
   * Identity is the object id alone, so two instances with equal ids are equal whatever their
   * other fields. Two null ids also count as equal, since EqualsBuilder treats two nulls as equal.
   */
  @Override
  public boolean equals(Object aThat) {
    boolean result = false;
    if (this == aThat) {
      result = true;
    }
    if (!(aThat instanceof RemoteObject)) {
      result = false;
    } else {
      RemoteObject that = (RemoteObject) aThat;
      result = new EqualsBuilder().append(this.getObjectId(),
          that.getObjectId()).isEquals();
    }
    return result;
  }

  /**
   * Makes a JSON string of the form {"item1":"val1","item2":"val2"} out of all
   * the exposed variables in your object.
   * 
   * @return The new JSON string
   */
  public String toJson() {
    return toJson(true);
  }

  /**
   * Makes a JSON string of the form {"item1":"val1","item2":"val2"} out of all
   * the exposed variables in your object.
   * 
   * @param underscoreFields
   *          Sets whether to underscore all field names.
   * @return The new JSON string
   */
  public String toJson(boolean underscoreFields) {
    // The map holds strings only. ArrayList and HashMap fields are first turned into JSON text,
    // and all other values into their toString().
    Map<String, String> map = new HashMap<String, String>();

    // Reflection over the exposed private fields and their getters to build
    // the request's JSON
    for (Field f : this.getClass().getDeclaredFields()) {
      // Reads only private @Expose fields declared on the runtime class itself, not inherited
      // ones. Each field needs a public getter named "get" plus its camelized name.
      if (f.getAnnotation(Expose.class) != null
          && Modifier.isPrivate(f.getModifiers())) {
        try {
          Method m = this.getClass().getMethod(
              "get" + Inflector.camelize(f.getName(), true));
          Object result = m.invoke(this);
          // Fields whose getter returns null are left out of the JSON entirely.
          if (result != null) {
            if (f.getName() != null) {
              String paramName = f.getName();
              if (underscoreFields) {
                paramName = Inflector.underscore(paramName);
              }
              // Matches the declared type by exact name, so a field declared as List or Map goes
              // through toString() instead.
              if (f.getType().getCanonicalName().equals("java.util.ArrayList")
                  || f.getType().getCanonicalName()
                      .equals("java.util.HashMap")) {
                map.put(paramName,
                    Utilities.transformObjectToJson(result));
              } else {
                map.put(paramName, result.toString());
              }
            }
          }
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }

    return Utilities.transformObjectToJson(map);

  }

  /**
   * Built from the id alone, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37).append(this.getObjectId()).toHashCode();
  }

  /**
   * The simple class name is underscored or lower-camelized according to the config's
   * getUnderscorePath flag, then pluralized by Inflector.
   */
  public String requestMapping() {
    String mapping = "";
    if (!RemoteRailsConfig.getInstance().getUnderscorePath()) {
      mapping= Inflector.camelize(this.getClass().getSimpleName(), false);
    } else {
      mapping= Inflector.underscore(this.getClass().getSimpleName());
    }
    mapping = Inflector.pluralize(mapping);
    return mapping;
  }

  /**
   * The URL domain for requests involving this object.
   * 
   * @return The request domain
   * @throws MalformedURLException
   */
  public String requestBaseUrl() throws MalformedURLException {
    // Normalizing removes "." and ".." segments from the configured URI before it is turned into a
    // URL string.
    return RemoteRailsConfig.getInstance().getURI().normalize().toURL()
        .toString();
  }

  /**
   * Empty by default; a subclass can override it to add a path part.
   */
  public String requestPrefix() throws MalformedURLException {
    return "";
  }

  public String requestSuffix() throws MalformedURLException {
    return RemoteRailsConfig.getInstance().getSuffix();
  }

  /**
   * A String.format pattern for query parameter names, so formatting it with "name" gives
   * query[name].
   */
  public static String requestQueryPrefix() {
    return "query[%s]";
  }

  public String serialize() {
    Gson gson = RemoteRailsConfig.getInstance().getGsonSerializer();
    return gson.toJson(this);
  }

  /**
   * Returns a new instance of this object's runtime class; this supplies only the class and is not
   * changed.
   */
  public RemoteObject deserialize(String input) {
    Gson gson = RemoteRailsConfig.getInstance().getGsonDeserializer();
    return gson.fromJson(input, this.getClass());

  }

  /**
   * The array is first parsed into generic elements. Each element is then written back to JSON and
   * parsed again through deserialize, so it becomes this object's runtime class. For example,
   * [{"name":"eep"},{"name":"woops"}] yields two instances.
   */
  public ArrayList<RemoteObject> deserializeArray(String input) {
    java.lang.reflect.Type listType = new TypeToken<ArrayList<Object>>() {
    }.getType();
    ArrayList<HashMap> target = RemoteRailsConfig.getInstance().getGsonDeserializer().fromJson(
        input, listType);

    ArrayList<RemoteObject> objects = new ArrayList<RemoteObject>();
    for (HashMap m : target) {
      String newJson = RemoteRailsConfig.getInstance().getGsonDeserializer().toJson(m);
      RemoteObject object = this.deserialize(newJson);
      objects.add(object);
    }
    return objects;
  }
}
