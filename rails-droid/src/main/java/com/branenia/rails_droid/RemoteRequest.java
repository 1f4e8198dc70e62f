/*
 * Describes one HTTP call as mutable fields that RemoteRequestBuilder fills and send carries out,
 * and offers static CRUD calls that derive URLs from a RemoteObject. Every derived URL is
 * assembled by resourceUri from the object's base URL, prefix, optional parent segment, mapping,
 * optional id and suffix. The answer lines from RestClientFactory are joined by join, where a
 * blank answer becomes null, and then deserialized through the object itself. Each InBackground
 * variant wraps its blocking counterpart in a Callable for inBackground, which submits it to the
 * shared service from RemoteRailsConfig and attaches the callbacks.
 */
package com.branenia.rails_droid;

import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.sdk.parse.FormEncodedSerializer;
import com.branenia.sdk.parse.JsonParser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One request to the back end: method, URL, scope, parameters, headers, payload and the object it
 * is about. The static calls run the default Rails style requests that RemoteObject makes.
 */
public class RemoteRequest {

  /**
   * Stays GET unless the builder sets a method.
   */
  private String requestMethod = "GET";
  private String path;
  private String query;
  /**
   * Insertion order is kept, so send encodes the parameters in the order they were added.
   */
  private Map<String, String> parameters = new LinkedHashMap<String, String>();
  private Map<String, String> headers = new LinkedHashMap<String, String>();
  private String payload;
  /**
   * When true and a non-empty query is set, send adds the query as a "scope" parameter.
   */
  private boolean sendQueryScopeInRequest;
  /**
   * Serialized as the body of a POST or PUT when no payload is set.
   */
  private RemoteObject context;

  public String getRequestMethod() {
    return requestMethod;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getQuery() {
    return query;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public boolean getSendQueryScopeInRequest() {
    return sendQueryScopeInRequest;
  }

  public RemoteObject getContext() {
    return context;
  }

  public void setContext(RemoteObject context) {
    this.context = context;
  }

  /**
   * Every call mutates one RemoteRequest, and createRemoteRequest returns that same instance, so
   * builder calls made afterwards still change it.
   */
  public static class RemoteRequestBuilder {

    private final RemoteRequest request = new RemoteRequest();

    public RemoteRequestBuilder requestMethod(String requestMethod) {
      request.requestMethod = requestMethod;
      return this;
    }

    public RemoteRequestBuilder path(String path) {
      request.path = path;
      return this;
    }

    public RemoteRequestBuilder query(String query) {
      request.query = query;
      return this;
    }

    public RemoteRequestBuilder addToHeaders(Map<String, String> headers) {
      // putAll overwrites earlier entries with the same name; names are compared exactly,
      // including case.
      request.headers.putAll(headers);
      return this;
    }

    public RemoteRequestBuilder addToHeaders(String name, String value) {
      request.headers.put(name, value);
      return this;
    }

    public RemoteRequestBuilder addToParameters(Map<String, String> parameters) {
      request.parameters.putAll(parameters);
      return this;
    }

    public RemoteRequestBuilder addToParameters(String name, String value) {
      request.parameters.put(name, value);
      return this;
    }

    public RemoteRequestBuilder payload(String payload) {
      request.payload = payload;
      return this;
    }

    public RemoteRequestBuilder sendQueryScopeInRequest(boolean send) {
      request.sendQueryScopeInRequest = send;
      return this;
    }

    public RemoteRequest createRemoteRequest() {
      return request;
    }
  }

  public static ListeningExecutorService getService() {
    return RemoteRailsConfig.getInstance().getService();
  }

  /**
   * Needs an object that carries an id, because memberUri calls stringify on it. A blank answer
   * gives null; otherwise object.deserialize reads the answer.
   */
  public static <T extends RemoteObject> T fetch(T object) throws RemoteRequestException {
    return parseObject(object, get(memberUri(object)));
  }

  public static <T extends RemoteObject, V> void fetchInBackground(final T object,
      IAPFutureCallback<V> futureCallback, IAPFutureCallback<V>... optionalFutureCallbacks) {
    // The fetched object is what the callbacks receive on success.
    inBackground(() -> fetch(object), futureCallback, optionalFutureCallbacks);
  }

  @SuppressWarnings("unchecked")
  public static <T extends RemoteObject> List<T> fetchWithQuery(String query, T object)
      throws RemoteRequestException {
    String json = join(get(buildFetchQueryUrl(object, query)));
    // A blank answer gives an empty list instead of null; the cast through List<?> only relabels
    // the element type.
    return json == null ? new ArrayList<T>() : (List<T>) (List<?>) object.deserializeArray(json);
  }

  public static <T extends RemoteObject, V> void fetchWithQueryInBackground(final String query,
      final T object, IAPFutureCallback<V> futureCallback, IAPFutureCallback<V>... optionalFutureCallbacks) {
    inBackground(() -> fetchWithQuery(query, object), futureCallback, optionalFutureCallbacks);
  }

  /**
   * The answer as it came, such as the number a count scope gives.
   */
  public static Object fetchRawSingleResultWithQuery(String query, RemoteObject object)
      throws RemoteRequestException {
    String answer = join(get(buildFetchQueryUrl(object, query)));
    // The text comes back trimmed, for example "12" for a count; a blank answer gives null.
    return answer == null ? null : answer.trim();
  }

  @SuppressWarnings("unchecked")
  public static <T extends RemoteObject, V> void fetchRawSingleResultWithQueryInBackground(
      final String query, final T object, IAPFutureCallback<V> futureCallback) {
    // Unlike the other background calls, this one takes no optional callbacks.
    inBackground(() -> fetchRawSingleResultWithQuery(query, object), futureCallback);
  }

  public static RemoteObject reload(RemoteObject object) throws RemoteRequestException {
    return fetch(object);
  }

  public static void reloadInBackground(final RemoteObject object, IAPFutureCallback<?> futureCallback) {
    inBackground(() -> reload(object), futureCallback);
  }

  /**
   * Creates the object with POST when it has no id yet, else updates it with PUT; gives back
   * what the server stored.
   */
  public static RemoteObject save(RemoteObject object) throws RemoteRequestException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    // Creates when there is no id, the id's text is null, or the text is empty, so ObjectId("")
    // leads to a POST.
    boolean create = object.getObjectId() == null || object.getObjectId().stringify() == null
        || object.getObjectId().stringify().isEmpty();
    // POST goes to the collection URI with no query, and PUT goes to the member URI. Both send
    // object.serialize() as a JSON body.
    return parseObject(object, transfer(create ? "POST" : "PUT",
        create ? collectionUri(object, null) : memberUri(object), object.serialize(), headers));
  }

  public static void saveInBackground(final RemoteObject object, IAPFutureCallback<?> futureCallback) {
    inBackground(() -> save(object), futureCallback);
  }

  public static void delete(RemoteObject object) throws RemoteRequestException {
    // Sends no body and no headers, and the answer is ignored.
    transfer("DELETE", memberUri(object), null,
        new HashMap<String, String>());
  }

  public static void deleteInBackground(final RemoteObject object, IAPFutureCallback<?> futureCallback) {
    // The Callable returns null, so onSuccess receives null.
    inBackground(() -> {
      delete(object);
      return null;
    }, futureCallback);
  }

  /**
   * Sends the params form encoded with the given headers and method; gives back the answer's
   * lines.
   */
  public static List<String> authenticate(URI uri, Map<String, String> params,
      Map<String, String> headers, String method) throws RemoteRequestException {
    FormEncodedSerializer serializer = new FormEncodedSerializer();
    // The copy is what gets changed, so the loop over the original headers never changes the map
    // it iterates. Any spelling of Content-Type is removed and passed on its own, and the last one
    // found wins. Without one, null is passed.
    Map<String, String> otherHeaders = new LinkedHashMap<String, String>(headers);
    String contentType = null;
    for (Map.Entry<String, String> header : headers.entrySet()) {
      if (header.getKey().equalsIgnoreCase("Content-Type")) {
        contentType = otherHeaders.remove(header.getKey());
      }
    }
    return new BaseRestClient().authenticate(uri, method, serializer.serialize(params), contentType,
        serializer.serialize(otherHeaders));
  }

  /**
   * Logs out with a plain GET to the given URI and ignores the answer.
   */
  public static void deauthenticate(URI uri) throws RemoteRequestException {
    get(uri);
  }

  /**
   * Sends the request as it was built and puts the answer, read as clazz or a list of it, into
   * result.
   */
  @SuppressWarnings("unchecked")
  static <T extends RemoteObject> void send(Class<T> clazz, RemoteRequest request, String selector,
      RemoteRequestResult result) throws RemoteRequestException {
    // Works on a copy, so adding "scope" leaves the request's own parameters untouched.
    Map<String, String> params = new LinkedHashMap<String, String>(request.getParameters());
    if (request.getSendQueryScopeInRequest() && request.getQuery() != null && !request.getQuery().isEmpty()) {
      params.put("scope", request.getQuery());
    }
    String body = null;
    Map<String, String> headers = new LinkedHashMap<String, String>(request.getHeaders());
    // Only an exact "POST" or "PUT" carries a body. The body comes from the payload first, then
    // the serialized context, else "". Every other method sends a null body.
    if (request.getRequestMethod().equals("POST") || request.getRequestMethod().equals("PUT")) {
      body = request.getPayload() != null ? request.getPayload()
          : request.getContext() != null ? request.getContext().serialize() : "";
      // Content-Type is detected ignoring case, so a caller's "content-type" is not joined by a
      // second JSON one.
      boolean typed = false;
      for (String name : headers.keySet()) {
        typed |= name.equalsIgnoreCase("Content-Type");
      }
      if (!typed) {
        headers.put("Content-Type", "application/json");
      }
    }
    String query = new FormEncodedSerializer().serialize(params);
    // The path is used as given; "?" is added only when the encoded parameters are non-empty.
    URI uri = toUri(request.getPath() + (query.isEmpty() ? "" : "?" + query));
    String json = join(transfer(request.getRequestMethod(), uri, body, headers));
    // A selector narrows the answer to the fragment it picks, turned back into JSON text; if
    // nothing is found, the item becomes null.
    if (json != null && selector != null && !selector.isEmpty()) {
      JsonElement fragment = new JsonParser(json).parse(selector, JsonElement.class);
      json = fragment == null ? null : fragment.toString();
    }
    if (json == null) {
      result.setItem(null);
      return;
    }
    // clazz needs an accessible no-argument constructor; otherwise the reflective failure becomes
    // a RemoteRequestException.
    RemoteObject template = newInstance(clazz);
    // A List result type, or any subtype of List, reads an array; anything else, including a null
    // type, reads a single object.
    if (result.getType() != null && List.class.isAssignableFrom(result.getType())) {
      result.setItem(template.deserializeArray(json));
    } else {
      result.setItem(template.deserialize(json));
    }
  }

  static <T extends RemoteObject> void sendInBackground(final Class<T> clazz, final String selector,
      final RemoteRequest request, final RemoteRequestResult result, IAPFutureCallback<?> futureCallback,
      IAPFutureCallback<?>[] optionalFutureCallbacks) {
    // The callbacks get the item that send stored in result.
    inBackground(() -> {
      send(clazz, request, selector, result);
      return result.getItem();
    }, futureCallback, optionalFutureCallbacks);
  }

  /**
   * The optional callbacks are added first, so they run before the main one.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void inBackground(Callable<Object> call, IAPFutureCallback<?> futureCallback,
      IAPFutureCallback<?>... optionalFutureCallbacks) {
    // Runs on the shared service from RemoteRailsConfig, which is recreated if it was shut down.
    ListenableFuture<Object> future = getService().submit(call);
    if (optionalFutureCallbacks != null) {
      for (IAPFutureCallback<?> callback : optionalFutureCallbacks) {
        // The raw cast lets callbacks with any type parameter take the Object result. With
        // directExecutor a callback runs on the thread that completes the future, or at once on
        // the caller if the future is already done.
        Futures.addCallback(future, (FutureCallback) callback, MoreExecutors.directExecutor());
      }
    }
    if (futureCallback != null) {
      Futures.addCallback(future, (FutureCallback) futureCallback, MoreExecutors.directExecutor());
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends RemoteObject> T parseObject(T object, List<String> answer) {
    // A blank answer gives null instead of a deserialized object.
    String json = join(answer);
    return json == null ? null : (T) object.deserialize(json);
  }

  private static List<String> get(URI uri) throws RemoteRequestException {
    try {
      // A RemoteRequestException passes through unchanged, and any other exception is wrapped, so
      // callers only see RemoteRequestException.
      return RestClientFactory.getInstance().get(uri);
    } catch (RemoteRequestException e) {
      throw e;
    } catch (Exception e) {
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  private static List<String> transfer(String method, URI uri, String body, Map<String, String> headers)
      throws RemoteRequestException {
    try {
      // Only IOException is wrapped here; unchecked exceptions pass through unchanged.
      return RestClientFactory.getInstance().send(method, uri, body, headers);
    } catch (IOException e) {
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  private static String join(List<String> lines) {
    if (lines == null) {
      return null;
    }
    // Lines are joined with "\n". A null list or an answer of only whitespace becomes null, and
    // every caller reads that as no answer.
    String text = String.join("\n", lines);
    return text.trim().isEmpty() ? null : text;
  }

  private static RemoteObject newInstance(Class<?> clazz) throws RemoteRequestException {
    try {
      // The object is made only to call deserialize or deserializeArray on it; its fields are not
      // used.
      return (RemoteObject) clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  private static URI toUri(String url) throws RemoteRequestException {
    try {
      return new URI(url);
    } catch (URISyntaxException e) {
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  /**
   * {base}[/{parent mapping}/{parent id}]/{mapping}{suffix}, followed by ?query when given.
   */
  private static URI collectionUri(RemoteObject object, String query) throws RemoteRequestException {
    return resourceUri(object, "", query);
  }

  /**
   * {base}[/{parent mapping}/{parent id}]/{mapping}/{id}{suffix}.
   */
  private static URI memberUri(RemoteObject object) throws RemoteRequestException {
    try {
      // The id is form-encoded, so "a b" becomes "a+b" and "a/b" becomes "a%2Fb", keeping the id
      // in one path segment.
      return resourceUri(object, "/" + URLEncoder.encode(object.getObjectId().stringify(), "UTF-8"), null);
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }

  private static URI resourceUri(RemoteObject object, String member, String query) throws RemoteRequestException {
    try {
      // Base URL and prefix are joined with no separator. For example, with prefix "", parent
      // mapping "posts", parent id "3", mapping "comments", member "/7" and suffix ".json", the
      // text after the base is "/posts/3/comments/7.json".
      StringBuilder url = new StringBuilder(object.requestBaseUrl()).append(object.requestPrefix());
      RemoteObject parent = object.getParentObjectInNestedRoute();
      // The parent segment is added only when the parent has an id, and that id is appended as it
      // is, without encoding.
      if (parent != null && parent.getObjectId() != null) {
        url.append('/').append(parent.requestMapping()).append('/').append(parent.getObjectId().stringify());
      }
      url.append('/').append(object.requestMapping()).append(member).append(object.requestSuffix());
      return toUri(url + (query == null || query.isEmpty() ? "" : "?" + query));
    } catch (MalformedURLException e) {
      // The MalformedURLException comes from the object's URL parts and is rethrown as a
      // RemoteRequestException.
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  private static URI buildFetchQueryUrl(RemoteObject object, String query) throws RemoteRequestException {
    // Always encodes; the two-argument form is the only entry the fetch calls use.
    return buildFetchQueryUrl(object, query, true);
  }

  /**
   * Keeps the query's parameters in order, drops those with no value, and URL-encodes names and
   * values when encode is set (an encoded query comes out the same).
   */
  private static URI buildFetchQueryUrl(RemoteObject object, String query, boolean encode)
      throws RemoteRequestException {
    List<String> kept = new ArrayList<String>();
    // A null query gives no parts, so the collection URI has no query.
    for (String part : query == null ? new String[0] : query.split("&")) {
      int split = part.indexOf('=');
      // Splits at the first "=", so "a=b=c" keeps the value "b=c". Parts with no "=", an empty
      // name or an empty value are dropped, so "a=1&b=&=2&c" keeps only "a=1".
      if (split <= 0 || split == part.length() - 1) {
        continue;
      }
      kept.add(encode ? encode(part.substring(0, split)) + "=" + encode(part.substring(split + 1)) : part);
    }
    return collectionUri(object, String.join("&", kept));
  }

  private static String encode(String text) {
    try {
      String decoded;
      try {
        // Decoding first keeps encoded input stable: "a%20b" decodes to "a b" and encodes back to
        // "a+b", the same as for "a b".
        decoded = URLDecoder.decode(text, "UTF-8");
      } catch (IllegalArgumentException e) {
        // A malformed escape such as "100%" cannot be decoded, so the raw text is encoded, giving
        // "100%25".
        decoded = text;
      }
      return URLEncoder.encode(decoded, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
