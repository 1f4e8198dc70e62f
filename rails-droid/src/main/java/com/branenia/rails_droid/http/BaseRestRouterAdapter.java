/*
 * Builds request builders for model classes from a base URL and per-class segments. The base is
 * scheme, host, port and a trimmed base path. Each model's segment comes from requestMapping() on
 * a fresh instance of its class, followed by the suffix. The request method decides whether the
 * collection path or the member path is used.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.SilentRemoteRequestException;

/**
 * Rails style routes: GET and POST go to {base}/{mapping}{suffix}, PUT, DELETE and an EDIT's GET to
 * {base}/{mapping}/{{id}}{suffix}, where {{id}} is filled from the object the request carries.
 */
public class BaseRestRouterAdapter implements RouterAdapter {

  protected String host;
  protected int port;
  protected String scheme;
  /**
   * Kept without leading or trailing slashes. When it is empty, URLs go straight under host:port.
   */
  private String basePath = "";
  /**
   * Default "%s"; this class only stores and returns it.
   */
  private String queryPrefix = "%s";
  /**
   * Appended after every path, so with the default a collection URL ends in, for example,
   * rooms.json.
   */
  private String suffix = ".json";

  @Override
  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  @Override
  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @Override
  public String getScheme() {
    return scheme;
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  /** Leading and trailing slashes are dropped: "/api/v2/" is kept as "api/v2". */
  public void setBasePath(String basePath) {
    // A null path is stored as empty, and "///" also becomes empty.
    this.basePath = basePath == null ? "" : basePath.replaceAll("^/+|/+$", "");
  }

  @Override
  public String getFullyQuallifiedBasePath() {
    return scheme + "://" + host + ":" + port + (basePath.isEmpty() ? "" : "/" + basePath);
  }

  public String getQueryPrefix() {
    return queryPrefix;
  }

  public void setQueryPrefix(String queryPrefix) {
    this.queryPrefix = queryPrefix;
  }

  public String getSuffix() {
    return suffix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public RemoteRequest preProcessRemoteRequest(RemoteRequest remoteRequest) {
    return remoteRequest;
  }

  @Override
  public RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject) {
    // CREATE maps to POST, UPDATE to PUT and DESTROY to DELETE; every other action, EDIT included,
    // maps to GET.
    RequestMethod method = action == Actions.CREATE ? RequestMethod.POST
        : action == Actions.UPDATE ? RequestMethod.PUT
        : action == Actions.DESTROY ? RequestMethod.DELETE : RequestMethod.GET;
    RemoteRequest.RemoteRequestBuilder builder = createRemoteRequestBuilder(method, remoteObject.getClass());
    // EDIT is a GET but needs the member path, so the path is set again to the member form.
    if (action == Actions.EDIT) {
      builder.path(memberPath(remoteObject.getClass()));
    }
    RemoteRequest remoteRequest = builder.createRemoteRequest();
    // The object is attached as context, so {{id}} can be filled from it later.
    remoteRequest.setContext(remoteObject);
    return remoteRequest;
  }

  @Override
  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(RequestMethod requestMethod, Class<?> clazz) {
    return createRemoteRequestBuilder("", requestMethod, clazz);
  }

  @Override
  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String queryScope, RequestMethod requestMethod, Class<?> clazz) {
    // Only PUT and DELETE take the member path; GET and POST use the collection path, such as
    // .../rooms.json.
    boolean member = requestMethod == RequestMethod.PUT || requestMethod == RequestMethod.DELETE;
    return new RemoteRequest.RemoteRequestBuilder().requestMethod(requestMethod.name())
        .path(member ? memberPath(clazz) : collectionPath(clazz)).query(queryScope)
        .sendQueryScopeInRequest(true);
  }

  private String collectionPath(Class<?> clazz) {
    return getFullyQuallifiedBasePath() + "/" + mapping(clazz) + getSuffix();
  }

  private String memberPath(Class<?> clazz) {
    return getFullyQuallifiedBasePath() + "/" + mapping(clazz) + "/{{id}}" + getSuffix();
  }

  private static String mapping(Class<?> clazz) {
    try {
      // A new instance is built on every call just to read its mapping. The class needs an
      // accessible no-arg constructor, or a SilentRemoteRequestException follows; a class that is
      // not a RemoteObject fails the cast.
      return ((RemoteObject) clazz.getDeclaredConstructor().newInstance()).requestMapping();
    } catch (ReflectiveOperationException e) {
      throw new SilentRemoteRequestException(e.getMessage(), e);
    }
  }
}
