/*
 * Holds one process-wide configuration that request code reads through static and instance
 * getters. setUrl and updateScope write scheme, host, port and base path into the default router
 * adapter, and getURI and getSuffix read those back. Per-class adapters registered with
 * setRouterAdapter take precedence over the default when an adapter is looked up. One Gson, built
 * in the constructor, serves as both serializer and deserializer. The background executor is
 * created lazily by getService and dropped by shutdownServices; both methods are synchronized on
 * the instance.
 */
package com.branenia.rails_droid;

import com.branenia.rails_droid.http.BaseRestRouterAdapter;
import com.branenia.rails_droid.http.RouterAdapter;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The one shared configuration: the back end's URL and scope (its base path), how paths are
 * spelled, the JSON converters and the background service every request runs on.
 */
public final class RemoteRailsConfig {

  /**
   * Created when the class loads, so every caller shares this object.
   */
  private static final RemoteRailsConfig INSTANCE = new RemoteRailsConfig();

  /**
   * Changed in place by setUrl and updateScope; getDefaultRouterAdapter hands out this same
   * object, so later changes reach earlier holders.
   */
  private final BaseRestRouterAdapter defaultRouterAdapter = new BaseRestRouterAdapter();
  /**
   * ConcurrentHashMap allows registration and lookup from different threads, but it rejects null
   * keys and values with a NullPointerException.
   */
  private final Map<Class<?>, RouterAdapter> routerAdapters = new ConcurrentHashMap<>();
  private boolean underscorePath = true;
  /**
   * Null until the first getService and again after shutdownServices; only touched inside the
   * synchronized methods.
   */
  private ListeningExecutorService service;
  private final Gson gson;

  private RemoteRailsConfig() {
    // Ids travel as JSON strings; reading uses getAsString, so a numeric id 42 becomes
    // ObjectId("42").
    JsonSerializer<ObjectId> idSerializer = (src, type, context) -> new JsonPrimitive(src.stringify());
    JsonDeserializer<ObjectId> idDeserializer = (json, type, context) -> new ObjectId(json.getAsString());
    // Dates are written as ISO-8601 UTC instant text.
    JsonSerializer<Date> dateSerializer = (src, type, context) -> new JsonPrimitive(src.toInstant().toString());
    JsonDeserializer<Date> dateDeserializer = (json, type, context) -> {
      JsonPrimitive value = json.getAsJsonPrimitive();
      // Accepts either epoch milliseconds as a number or text in the form Instant.parse reads;
      // other text throws from Instant.parse.
      return value.isNumber() ? new Date(value.getAsLong()) : Date.from(Instant.parse(value.getAsString()));
    };
    // Only fields marked @Expose are read or written. The ArrayList and HashMap converters are
    // registered for those exact generic types, so other list or map types do not use them.
    gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(ObjectId.class, idSerializer)
        .registerTypeAdapter(ObjectId.class, idDeserializer)
        .registerTypeAdapter(Date.class, dateSerializer)
        .registerTypeAdapter(Date.class, dateDeserializer)
        .registerTypeAdapter(new TypeToken<ArrayList<Object>>() {}.getType(), new ArrayListTypeConverter())
        .registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {}.getType(), new HashMapTypeConverter())
        .create();
  }

  public static RemoteRailsConfig getInstance() {
    return INSTANCE;
  }

  /**
   * Takes scheme, host and port from the URL, and its path as the scope.
   */
  public void setUrl(String url) {
    URI uri = URI.create(url);
    defaultRouterAdapter.setScheme(uri.getScheme());
    defaultRouterAdapter.setHost(uri.getHost());
    // A port of -1 means the URL has none, so https gets 443 and any other scheme gets 80.
    defaultRouterAdapter.setPort(uri.getPort() != -1 ? uri.getPort()
        : "https".equals(uri.getScheme()) ? 443 : 80);
    // The URL's path, for example "/api/v2", replaces any earlier scope.
    updateScope(uri.getPath());
  }

  /**
   * Sets the base path every default request starts with, e.g. "api/v2".
   */
  public void updateScope(String scope) {
    defaultRouterAdapter.setBasePath(scope);
  }

  public URI getURI() {
    try {
      // The URISyntaxException is wrapped in SilentRemoteRequestException, which must be unchecked
      // because getURI declares no throws.
      return new URI(defaultRouterAdapter.getFullyQuallifiedBasePath());
    } catch (URISyntaxException e) {
      throw new SilentRemoteRequestException(e.getMessage(), e);
    }
  }

  public String getSuffix() {
    return defaultRouterAdapter.getSuffix();
  }

  public boolean getUnderscorePath() {
    return underscorePath;
  }

  public void setUnderscorePath(boolean underscorePath) {
    this.underscorePath = underscorePath;
  }

  public Gson getGsonSerializer() {
    return gson;
  }

  /**
   * Returns the same Gson as getGsonSerializer, so both directions share one set of type adapters.
   */
  public Gson getGsonDeserializer() {
    return gson;
  }

  public RouterAdapter getDefaultRouterAdapter() {
    return defaultRouterAdapter;
  }

  /**
   * Registers the adapter that builds the requests of one model class.
   */
  public void setRouterAdapter(Class<?> clazz, RouterAdapter routerAdapter) {
    routerAdapters.put(clazz, routerAdapter);
  }

  /**
   * The lookup uses the exact class, so a subclass without its own entry falls back to the default
   * adapter, not to its parent's.
   */
  public static RouterAdapter getRouterAdapterByClassOrUseDefaultAdapter(Class<?> clazz) {
    RouterAdapter routerAdapter = INSTANCE.routerAdapters.get(clazz);
    return routerAdapter != null ? routerAdapter : INSTANCE.getDefaultRouterAdapter();
  }

  /**
   * The service background requests run on; a new one is made after shutdownServices.
   */
  public synchronized ListeningExecutorService getService() {
    if (service == null) {
      // A cached pool makes threads as needed and reuses idle ones. The threads are daemons named
      // "remote-request", so pending work does not keep the JVM alive.
      service = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "remote-request");
        thread.setDaemon(true);
        return thread;
      }));
    }
    return service;
  }

  public synchronized void shutdownServices() {
    if (service != null) {
      // shutdown lets tasks already submitted finish but rejects new ones. Clearing the field
      // makes the next getService build a fresh pool, while anyone still holding the old service
      // gets a RejectedExecutionException on submit.
      service.shutdown();
      service = null;
    }
  }
}
