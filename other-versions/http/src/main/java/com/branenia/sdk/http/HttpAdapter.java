/*
 * Builds and shapes HTTP requests for remote objects from layered configuration. The layers are an
 * adapter-wide list of headers and URL parameters, four per-method maps (read, create, update,
 * delete), and named scoped maps chosen by a query string. HttpAdapterBuilder creates instances
 * either from explicit host and port values or by parsing two JSON documents with Gson: the base
 * one supplies the URI, headers and parameters, and the object-level one supplies the four
 * per-method maps. createRemoteRequest and createRemoteRequestBuilder pick a map by action or
 * method, using the scoped map when reads carry a non-empty query. They append that map's
 * incremental path to the base path and add its URL parameters, headers and payload template.
 * preProcessRemoteRequest later trims GET parameters to the configured names, and the static
 * helpers resolve base URL, suffix and query prefix across per-class and default adapters.
 */
package com.branenia.sdk.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.HashMapTypeConverter;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.http.BaseRestRouterAdapter;
import com.branenia.rails_droid.http.RequestMethod;
import com.branenia.rails_droid.http.RouterAdapter;
import com.branenia.sdk.config.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances come only from HttpAdapterBuilder, because the constructor is private. All
 * configuration is held in mutable fields set after construction, so requests built before the
 * maps are set see the empty defaults.
 */
public class HttpAdapter extends BaseRestRouterAdapter {

  private static Log         log = LogFactory.getLog(HttpAdapter.class);

  /**
   * A null prefix or queryPrefix reads back as an empty string through its getter. suffix is
   * returned as stored, so it may be null.
   */
  private String             prefix;
  private String             suffix;
  private String             collectionSelector;
  private String             recordSelector;
  private String             queryPrefix;

  /**
   * The per-method maps start empty, so lookups such as getReadConfigurations().get(...) return
   * null instead of throwing when no JSON was loaded. Setters replace these references, and
   * createAdapter passes the builder's configurations as they are, which may be null.
   */
  private Map<String, Object> configurations               = new HashMap<String, Object>();
  private Map<String, Object> readConfigurations           = new HashMap<String, Object>();
  private Map<String, Object> updateConfigurations         = new HashMap<String, Object>();
  private Map<String, Object> deleteConfigurations         = new HashMap<String, Object>();
  private Map<String, Object> createConfigurations         = new HashMap<String, Object>();
  /**
   * Keyed by query string; a read with a non-empty query takes its path, URL parameters and
   * headers from the entry of that name.
   */
  private Map<String, Map<String, Object>> scopedConfigurations = new HashMap<String, Map<String, Object>>();
  /**
   * Each element is a map with "name" and "value" entries, flattened by
   * normalizeParameterFromList; these are added before any method-specific ones.
   */
  private List<Map<String, Object>>      urlParameters      = new ArrayList<Map<String, Object>>();
  private List<Map<String, Object>>      headers            = new ArrayList<Map<String, Object>>();

  /**
   * Body format names; Configuration.getBodyFormat falls back to JSON.
   */
  public static final String JSON                          = "json";
  public static final String XML                           = "xml";
  public static final String FORM_ENCODED                  = "form-encoded";

  // http configuration keys
  private static final String INCREMENTAL_PATH             = "incremental_path";
  /**
   * Keys looked up inside the per-method and scoped configuration maps; the incremental path value
   * is appended to the base path by buildPath.
   */
  private static final String PATH_SELECTOR                = "path_selector";
  private static final String BODY_FORMAT                  = "body_format";
  /**
   * Values under both field-mapping keys are lists of maps, each holding a field_definition map
   * with a name and a remote_field_name string.
   */
  private static final String REQUEST_FIELD_LEVEL_MAPPINGS = "request_field_level_mappings";
  private static final String RESPONSE_FIELD_LEVEL_MAPPINGS = "response_field_level_mappings";
  private static final String FIELD_DEFINITION              = "field_definition";
  private static final String FIELD_DEFINITION_NAME         = "name";
  private static final String REMOTE_FIELD_NAME             = "remote_field_name";
  private static final String INCREMENTAL_URL_PARAMETERS    = "incremental_url_parameters";
  private static final String INCREMENTAL_HEADERS           = "incremental_headers";
  private static final String BODY_PAYLOAD_TEMPLATE         = "body_payload_template";
  private static final String HEADERS                      = "headers";

  /**
   * Private, so construction goes through HttpAdapterBuilder, which can reach it as a nested
   * class.
   */
  private HttpAdapter() {
  }

  /**
   * Resolves the base URL in three steps: first the adapter registered for the object's exact
   * runtime class, then the default adapter, then the application URL from Config. Lookup uses
   * getClass(), so a subclass without its own entry falls through to the default.
   */
  public static String requestBaseUrl(RemoteObject remoteObject, Map<Class, HttpAdapter> adaptersByClass,
      RouterAdapter defaultAdapter) throws MalformedURLException {
    if (adaptersByClass.get(remoteObject.getClass()) != null)
      return adaptersByClass.get(remoteObject.getClass()).getFullyQuallifiedBasePath();
    else if (defaultAdapter != null)
      return defaultAdapter.getFullyQuallifiedBasePath();
    else {
      // toURL can throw MalformedURLException, which passes straight to the caller.
      return Config.getInstance().getAppUrl().toURL().toString();
    }
  }

  /**
   * The result depends only on defaultAdapter and the method name; remoteObject and
   * adaptersByClass are not read. The name is upper-cased, so "put" selects the update map. A null
   * or non-HttpAdapter default yields the empty string.
   */
  public static String requestIncrementalPath(RemoteObject remoteObject, Map<Class, RouterAdapter> adaptersByClass,
      RouterAdapter defaultAdapter, String httpMethod) {
    String incrementalPath = "";
    Map<String, Object> configurations = getConfigurations(defaultAdapter, httpMethod.toUpperCase());
    if (configurations != null && configurations.get(INCREMENTAL_PATH) != null) {
      incrementalPath = (String) configurations.get(INCREMENTAL_PATH);
    }

    log.info("Incremental path: " + incrementalPath);
    return incrementalPath;
  }

  /**
   * Maps an upper-case method name to one per-method map: PUT to update, POST to create and DELETE
   * to delete. Every other name, including GET or an unknown verb, goes to read. Returns null when
   * the adapter is not an HttpAdapter, which also covers null.
   */
  private static Map<String, Object> getConfigurations(RouterAdapter adapter, String httpMethod) {
    if (adapter instanceof HttpAdapter) {
      if (httpMethod.equals("PUT"))
        return ((HttpAdapter) adapter).getUpdateConfigurations();
      else if (httpMethod.equals("POST"))
        return ((HttpAdapter) adapter).getCreateConfigurations();
      else if (httpMethod.equals("DELETE"))
        return ((HttpAdapter) adapter).getDeleteConfigurations();
      else
        // this is the default
        return ((HttpAdapter) adapter).getReadConfigurations();
    } else
      return null;
  }

  /**
   * No case conversion happens on this path, so a lower-case "post" would fall back to the read
   * map.
   */
  public Configuration getConfigurationsAsConfiguration(String httpMethod) {
    Map<String, Object> configuration = getConfigurations(this, httpMethod);
    if ( configuration != null )
      return new Configuration(configuration);
    else
      return null;
  }

  /**
   * Forwards its arguments unchanged to requestIncrementalPath.
   */
  @Deprecated
  public static String requestPrefix(RemoteObject remoteObject, Map<Class, RouterAdapter> adaptersByClass,
      RouterAdapter defaultAdapter, String httpMethod) {
    return requestIncrementalPath(remoteObject, adaptersByClass, defaultAdapter, httpMethod);
  }

  /**
   * Unlike requestBaseUrl, the default adapter wins here and the per-class adapter is only the
   * fallback. The result is null if the chosen adapter has no suffix, and "" only when neither
   * adapter exists.
   */
  public static String requestSuffix(RemoteObject remoteObject, Map<Class, HttpAdapter> adaptersByClass,
      HttpAdapter defaultAdapter) {
    if (defaultAdapter != null)
      return defaultAdapter.getSuffix();
    else if (adaptersByClass.get(remoteObject.getClass()) != null)
      return adaptersByClass.get(remoteObject.getClass()).getSuffix();
    return "";
  }

  /**
   * Only the per-class adapter is checked. getQueryPrefix turns null into "", so the result is
   * never null.
   */
  public static String requestQueryPrefix(RemoteObject remoteObject, Map<Class, HttpAdapter> adaptersByClass) {
    if (adaptersByClass.get(remoteObject.getClass()) != null)
      return adaptersByClass.get(remoteObject.getClass()).getQueryPrefix();
    return "";
  }

  /**
   * The one-argument overload below passes an empty query, giving an unscoped wrangling.
   */
  public static ResponseWrangling createResponseWrangling(String query, RemoteObject remoteObject) {
    ResponseWrangling.ResponseWranglingBuilder builder = new ResponseWrangling.ResponseWranglingBuilder();
    builder.scope(query);
    return builder.create(remoteObject);
  }

  public static ResponseWrangling createResponseWrangling(RemoteObject remoteObject) {
    return createResponseWrangling("", remoteObject);
  }

  @Override
  public int getPort() {
    return this.port;
  }

  @Override
  public void setPort(int port) {
    this.port = port;
  }

  public String getPrefix() {
    return prefix == null ? "" : prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  @Override
  public String getSuffix() {
    return this.suffix;
  }

  @Override
  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  /**
   * Accepts the raw value read from a configuration map, expected to be an ArrayList whose
   * elements are HashMaps; null gives an empty map. Any other type fails with ClassCastException.
   */
  public static Map<String, String> normalizeParameter(Object inputParam) {
    List<Map<String, Object>> urlParameters = new ArrayList<Map<String, Object>>();
    if (inputParam != null) {
      for (Object inputParameter : (ArrayList) inputParam) {
        final Map<String, Object> newParam = (HashMap) inputParameter;
        urlParameters.add(newParam);
      }
    }
    return normalizeParameterFromList(urlParameters);
  }

  public static Map<String, String> normalizeParameterFromList(List<Map<String, Object>> params) {
    Map<String, String> normalizedUrlParameters = new HashMap<String, String>();
    for (Map<String, Object> urlParameter : params) {
      // Both entries are cast to String. A duplicate name keeps the last value, e.g.
      // [{name:page,value:1},{name:page,value:2}] gives {page=2}. An entry without "name" is
      // stored under a null key.
      normalizedUrlParameters.put((String) urlParameter.get("name"), (String) urlParameter.get("value"));
    }
    return normalizedUrlParameters;
  }


  /**
   * Runs the base preprocessing, then for GET requests keeps only parameters whose names are
   * configured. Other methods pass through unchanged.
   */
  @Override
  public RemoteRequest preProcessRemoteRequest(RemoteRequest remoteRequest) {
    final RemoteRequest preProcessedRemoteRequest = super.preProcessRemoteRequest(remoteRequest);
    if (remoteRequest.getRequestMethod().equals(RequestMethod.GET.name())) {
      // normalizeParameterFromList builds a fresh map on each call, so the putAll calls below do
      // not alter the adapter's urlParameters list.
      Map<String, String> allowedParams =  getNormalizedUrlParameters();
      // handle the scoped configuration
      if ( preProcessedRemoteRequest.getQuery() != null && !preProcessedRemoteRequest.getQuery().isEmpty() ) {
        // An unknown query name yields an empty scoped map, so only the adapter-wide names are
        // allowed then.
        allowedParams.putAll(normalizeParameter(getScopedConfigurationsByName(preProcessedRemoteRequest.getQuery()).get(INCREMENTAL_URL_PARAMETERS)));
      }
      else {
        // Without a query, the read map's incremental parameter names are allowed instead.
        allowedParams.putAll(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      }
      // Only names are compared; the request's own values are kept and configured values are not
      // substituted.
      final Set<String> allowedKeys = allowedParams.keySet();

      final Map<String, String> params = preProcessedRemoteRequest.getParameters();
      // With no parameters there is nothing to filter, so the request is returned as is.
      if (params == null)
        return preProcessedRemoteRequest;

      // Example: allowed names {page, api_key} and request parameters {page=2, sort=asc} leave
      // {page=2}.
      final Map<String, String> validParams = new HashMap<String, String>();
      for (Map.Entry<String, String> e : params.entrySet()) {
        if (allowedKeys.contains(e.getKey()))
          validParams.put(e.getKey(), e.getValue());
      }

      // Replaces the parameter map on the same request object that is returned.
      preProcessedRemoteRequest.setParameters(validParams);
    }
    return preProcessedRemoteRequest;
  }

  public String getCollectionSelector() {
    return collectionSelector;
  }

  public void setCollectionSelector(String collectionSelector) {
    this.collectionSelector = collectionSelector;
  }

  public String getRecordSelector() {
    return this.recordSelector;
  }

  public void setRecordSelector(String recordSelector) {
    this.recordSelector = recordSelector;
  }

  public String getQueryPrefix() {
    return queryPrefix == null ? "" : queryPrefix;
  }

  public void setQueryPrefix(String queryPrefix) {
    this.queryPrefix = queryPrefix;
  }

  public Map<String, Object> getConfigurations() {
    return configurations;
  }

  public void setConfigurations(Map<String, Object> configurations) {
    this.configurations = configurations;
  }

  public Map<String, Object> getReadConfigurations() {
    return readConfigurations;
  }

  public void setReadConfigurations(Map<String, Object> readConfigurations) {
    this.readConfigurations = readConfigurations;
  }

  public Map<String, Object> getUpdateConfigurations() {
    return updateConfigurations;
  }

  public void setUpdateConfigurations(Map<String, Object> updateConfigurations) {
    this.updateConfigurations = updateConfigurations;
  }

  public Map<String, Object> getCreateConfigurations() {
    return createConfigurations;
  }

  public void setCreateConfigurations(Map<String, Object> createConfigurations) {
    this.createConfigurations = createConfigurations;
  }

  public Map<String, Object> getDeleteConfigurations() {
    return deleteConfigurations;
  }

  public void setDeleteConfigurations(Map<String, Object> deleteConfigurations) {
    this.deleteConfigurations = deleteConfigurations;
  }

  public List<Map<String, Object>> getUrlParameters() {
    return urlParameters;
  }

  public void setUrlParameters(List<Map<String, Object>> urlParameters) {
    this.urlParameters = urlParameters;
  }

  public List<Map<String, Object>> getHeaders() {
    return headers;
  }

  /**
   * Flattens the adapter-wide header list into a new name-to-value map on every call.
   */
  public Map<String, String> getNormalizedHeaders() {
    return HttpAdapter.normalizeParameterFromList(getHeaders());
  }

  public void setHeaders(List<Map<String, Object>> headers) {
    this.headers = headers;
  }

  /**
   * Same flattening for adapter-wide URL parameters; preProcessRemoteRequest adds to the returned
   * map, which is safe only because the map is new each time.
   */
  public Map<String, String> getNormalizedUrlParameters() {
    return HttpAdapter.normalizeParameterFromList(getUrlParameters());
  }

  public Map<String, Map<String, Object>> getScopedConfigurations() {
    return scopedConfigurations;
  }

  /**
   * Returns a new empty map, not null, for an unknown or null-valued name, so callers can chain
   * .get(...) and read nulls instead of failing.
   */
  public Map<String, Object> getScopedConfigurationsByName(String name) {
    Map<String, Object> configuration = getScopedConfigurations().get(name);
    if ( configuration == null )
      return new HashMap<String, Object>();
    else
      return configuration;
  }

  /**
   * Because getScopedConfigurationsByName does not return null, an unknown name is wrapped as an
   * empty configuration.
   */
  public Configuration getScopedConfigurationsByNameAsConfiguration(String name) {
    Map<String,Object> configuration = getScopedConfigurationsByName(name);
    if ( configuration != null )
      return new Configuration(configuration);
    else
      return null;
  }

  public void setScopedConfigurations(Map<String, Map<String, Object>> scopedConfigurations) {
    this.scopedConfigurations = scopedConfigurations;
  }

  /**
   * Delegates with an empty query, so INDEX uses the read map.
   */
  @Override
  public RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject) {
    return createRemoteRequest(action, remoteObject, "");
  }

  /**
   * Starts from the adapter-wide headers, then adds the parameters and headers of the per-method
   * map chosen by the action. Each action maps to a fixed HTTP method.
   */
  public RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject, String query) {
    final RemoteRequest.RemoteRequestBuilder builder = new RemoteRequest.RemoteRequestBuilder();
    builder.addToHeaders(getNormalizedHeaders());

    // Debug logging only; an unknown scope logs null path and selector values.
    if ( Config.DEBUG_MODE ) {
      log.info("DEBUG query scope: " + query);
      Map<String, Object> _scopedConfiguration = getScopedConfigurationsByName(query);
      log.info("DEBUG query scope: incremental path: " + _scopedConfiguration.get(INCREMENTAL_PATH) + ", selector: " + _scopedConfiguration.get(PATH_SELECTOR));
    }
    switch (action) {
    case INDEX:
      builder.requestMethod(RequestMethod.GET.name());
      // Set URL parameters from router configuration
      builder.addToParameters(getNormalizedUrlParameters());
      // query must not be null, since isEmpty is called on it. A non-empty query switches path,
      // parameters and headers to the scoped map of that name. The adapter-wide URL parameters
      // above are added in both cases.
      if ( !query.isEmpty() ) {
        // Example: base "/api" and scoped incremental path "users" give "/api/users".
        builder.path(buildPath(getFullyQuallifiedBasePath(), getScopedConfigurationsByName(query).get(INCREMENTAL_PATH)));
        builder.query(query);
        // Set URL parameters from scoped configuration
        builder.addToParameters(normalizeParameter(getScopedConfigurationsByName(query).get(INCREMENTAL_URL_PARAMETERS)));
        builder.addToHeaders(normalizeParameter(getScopedConfigurationsByName(query).get(INCREMENTAL_HEADERS)));
      }
      else {
        builder.path(buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH)));
        // Set URL parameters from read configuration
        builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
        builder.addToHeaders(normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS)));
      }
      break;
    case CREATE:
      builder.requestMethod(RequestMethod.POST.name());
      builder.path(buildPath(getFullyQuallifiedBasePath(), getCreateConfigurations().get(INCREMENTAL_PATH)));
      // Set URL parameters from create configuration
      builder.addToParameters(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_HEADERS)));
      // The create map's body_payload_template, if present, becomes the payload; a non-String
      // value there fails the cast.
      builder.payload((String) getCreateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
      break;
    case UPDATE:
      builder.requestMethod(RequestMethod.PUT.name());
      builder.path(buildPath(getFullyQuallifiedBasePath(), getUpdateConfigurations().get(INCREMENTAL_PATH)));
      // Set URL parameters from update configuration
      builder.addToParameters(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_HEADERS)));
      builder.payload((String) getUpdateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
      break;
    // EDIT is a GET that uses the read map and never a scoped one, and it gets no adapter-wide URL
    // parameters, unlike INDEX.
    case EDIT:
      builder.requestMethod(RequestMethod.GET.name());
      builder.path(buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH)));
      // Set URL parameters from read configuration
      builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS)));
      break;
    case DESTROY:
      builder.requestMethod(RequestMethod.DELETE.name());
      builder.path(buildPath(getFullyQuallifiedBasePath(), getDeleteConfigurations().get(INCREMENTAL_PATH)));
      // Set URL parameters from delete configuration
      builder.addToParameters(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_HEADERS)));
      break;
    // Any action outside the five handled above is rejected.
    default:
      throw new IllegalStateException();
    }
    builder.sendQueryScopeInRequest(false);
    return builder.createRemoteRequest();
  }

  /**
   * Checks that the base path parses as a URI, then joins it to the sub-path with one slash; only
   * the base is validated. A null sub-path leaves a trailing slash, e.g. "/api" gives "/api/". A
   * sub-path starting with "/" gives a double slash. A parse failure becomes an
   * IllegalStateException naming both parts.
   */
  private static String buildPath(String path, Object subPath) {
    // A non-null value that is not a String fails here with ClassCastException.
    subPath = subPath == null ? "" : (String) subPath;
    try {
      new URI(path);
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Base Url: " + path + " : incrementalPath: " + subPath);
    }
    return path + "/" + subPath;
  }

  /**
   * Read-only view over one configuration map, used to translate field names and read the body
   * format. It keeps the map reference, so later changes to that map are visible.
   */
  public static class Configuration {
    private Map<String, Object> configuration;
    
    public Configuration(Map<String, Object> configuration) {
      this.configuration = configuration;
    }
    
    /**
     * Without request mappings, the local name is returned unchanged.
     */
    public String getRequestRemoteFieldName(String localFieldName) {
      ArrayList<Object> fieldMappings = (ArrayList) configuration.get(REQUEST_FIELD_LEVEL_MAPPINGS);
      if ( fieldMappings != null ) {
        return getRemoteFieldName(localFieldName, fieldMappings);
      }
      else {
        return localFieldName;
      }
    }
    
    public String getResponseRemoteFieldName(String localFieldName) {
      ArrayList<Object> fieldMappings = (ArrayList) configuration.get(RESPONSE_FIELD_LEVEL_MAPPINGS);
      if ( fieldMappings != null ) {
        return getRemoteFieldName(localFieldName, fieldMappings);
      }
      else {
        return localFieldName;
      }
    }

    /**
     * Scans in order and returns remote_field_name of the first mapping whose field_definition
     * name equals the local name; entries without a field_definition are skipped. A match with no
     * remote_field_name returns null, and no match returns the local name. Example:
     * [{field_definition:{name:title}, remote_field_name:headline}] maps title to headline and
     * leaves body as body.
     */
    private String getRemoteFieldName(String localFieldName, ArrayList<Object> fieldMappings) {
      for ( Object fieldMapping: fieldMappings ) {
        HashMap<String, Object> map = (HashMap) fieldMapping;
        if ( map.get(FIELD_DEFINITION) != null ) {
          HashMap<String, Object> fieldDefinition = (HashMap) map.get(FIELD_DEFINITION);
          // Each field_definition present must carry a name, since equals is called on it.
          if (fieldDefinition.get(FIELD_DEFINITION_NAME).equals(localFieldName)) {
            return (String) map.get(REMOTE_FIELD_NAME);
          }
        }
      }
      return localFieldName;
    }
    
    /**
     * Defaults to json when unset and lower-cases any value, so "XML" compares equal to the XML
     * constant.
     */
    public String getBodyFormat() {
      String bodyFormat = (String) configuration.get(BODY_FORMAT);
      return bodyFormat == null ? JSON: bodyFormat.toLowerCase();
    }
  }

  /**
   * Selects configuration as createRemoteRequest does, but keyed by HTTP method instead of action.
   * It returns the unfinished builder so the caller can add more before creating the request. Any
   * method other than POST, PUT or DELETE is treated as a read.
   */
  @Override
  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String query, RequestMethod requestMethod, Class<?> clazz) {
    final RemoteRequest.RemoteRequestBuilder builder = new RemoteRequest.RemoteRequestBuilder();
    builder.requestMethod(requestMethod.name());
    // Assigned once in each branch and applied after them, so every branch ends with builder.path
    // set.
    final String path;
    
    // Adapter-wide headers go in before the method-specific ones for every method.
    builder.addToHeaders(getNormalizedHeaders());
    if (requestMethod == RequestMethod.POST) {
      path = buildPath(getFullyQuallifiedBasePath(), getCreateConfigurations().get(INCREMENTAL_PATH));
      // Set URL parameters from create configuration
      builder.addToParameters(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_HEADERS)));
      builder.payload((String) getCreateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
    } else if (requestMethod == RequestMethod.PUT) {
      path = buildPath(getFullyQuallifiedBasePath(), getUpdateConfigurations().get(INCREMENTAL_PATH));
      // Set URL parameters from update configuration
      builder.addToParameters(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      builder.addToHeaders(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_HEADERS)));
      builder.payload((String) getUpdateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
    } else if (requestMethod == RequestMethod.DELETE) {
      path = buildPath(getFullyQuallifiedBasePath(), getDeleteConfigurations().get(INCREMENTAL_PATH));
      // Set URL parameters from delete configuration
      builder.addToParameters(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
      // DELETE gets no payload template, unlike POST and PUT.
      builder.addToHeaders(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_HEADERS)));

    } else {
      if ( Config.DEBUG_MODE ) {
        log.info("DEBUG query scope: " + query);
        Map<String,Object> _scopedConfiguration= getScopedConfigurationsByName(query);
        log.info("DEBUG query scope. incremental path: " + _scopedConfiguration.get(INCREMENTAL_PATH) + ", selector: " + _scopedConfiguration.get(PATH_SELECTOR));
      }
      // Adapter-wide URL parameters are added only on this read branch; POST, PUT and DELETE carry
      // only their own map's parameters.
      builder.addToParameters(getNormalizedUrlParameters());
      // query must be non-null here as well; an empty query selects the read map.
      if ( !query.isEmpty() ) {
        path = buildPath(getFullyQuallifiedBasePath(), getScopedConfigurationsByName(query).get(INCREMENTAL_PATH));
        builder.query(query);
        builder.addToParameters(normalizeParameter(getScopedConfigurationsByName(query).get(INCREMENTAL_URL_PARAMETERS)));
        builder.addToHeaders(normalizeParameter(getScopedConfigurationsByName(query).get(INCREMENTAL_HEADERS)));

      }
      else {
        path = buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH));
        // Set URL parameters from read configuration
        builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
        if ( Config.DEBUG_MODE ) {
          log.info("DEBUG base headers: ");
          for ( Map.Entry<String,String> entry: getNormalizedHeaders().entrySet() ) {
            log.info(" " + entry.getKey() + " : " + entry.getValue());
          }
        }
        // Kept in a local so the debug loop below logs exactly the headers that were added.
        Map<String, String> headers = normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS));
        builder.addToHeaders(headers);
        if ( Config.DEBUG_MODE ) {
          log.info("DEBUG add headers: ");
          for ( Map.Entry<String,String> entry: headers.entrySet() ) {
            log.info(" " + entry.getKey() + " : " + entry.getValue());
          }
        }
      }
    }
    builder.path(path);
    builder.sendQueryScopeInRequest(false);
    return builder;
  }

  /**
   * Delegates with an empty query, so reads use the read map rather than a scoped one.
   */
  @Override
  public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(RequestMethod requestMethod, Class<?> clazz) {
    return createRemoteRequestBuilder("", requestMethod, clazz);
  }

  /**
   * Collects settings and produces an HttpAdapter in one of three ways. createAdapter uses the
   * explicit fields, createBaseHttpAdapterFromJson uses the base JSON, and
   * createObjectLevelHttpAdapterFromJson also needs the object-level JSON.
   */
  public static class HttpAdapterBuilder {
    private String             host;
    private int                port;
    private String             prefix;
    private String             scheme;
    /**
     * Base path used when none is given.
     */
    private String             path                          = "/";
    private Map<String, Object> configurations;
    /**
     * Filled by scopedConfigurations or scopedConfigurationsFromJson. The same map instance is
     * handed to every adapter this builder creates.
     */
    private Map<String, Map<String, Object>> scopedConfigurations = new HashMap<String, Map<String, Object>>();
    private String baseAdapterJsonConfiguration;
    private String objectLevelJsonConfiguration; 

    /**
     * Registers converters for ArrayList<Object> and HashMap<String, Object>. The (ArrayList) and
     * (HashMap) casts in normalizeParameter, getRemoteFieldName and createBaseHttpAdapterFromJson
     * expect nested values of those types; nulls are kept when serializing.
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder()
        .registerTypeAdapter(new TypeToken<ArrayList<Object>>() {}.getType(), new ArrayListTypeConverter())
        .registerTypeAdapter(new TypeToken<HashMap<String, Object>>() {}.getType(), new HashMapTypeConverter())
        .serializeNulls();
    
    private final Gson gson = gsonBuilder.create();

    public HttpAdapterBuilder(String host, int port) {
      super();
      this.host = host;
      this.port = port;
    }

    /**
     * JSON mode: host and port stay unset here and are later taken from the base URI in the base
     * JSON.
     */
    public HttpAdapterBuilder(String baseAdapterJsonConfig, String objectLevelJsonConfig) {
      super();
      this.baseAdapterJsonConfiguration = baseAdapterJsonConfig;
      this.objectLevelJsonConfiguration = objectLevelJsonConfig; 
    }

    public HttpAdapterBuilder host(String host) {
      this.host = host;
      return this;
    }

    public HttpAdapterBuilder port(int port) {
      this.port = port;
      return this;
    }

    public HttpAdapterBuilder prefix(String prefix) {
      this.prefix = prefix;
      return this;
    }

    public HttpAdapterBuilder configurations(Map<String, Object> configurations) {
      this.configurations = configurations;
      return this;
    }

    public HttpAdapterBuilder scheme(String scheme) {
      this.scheme = scheme;
      return this;
    }
    
    public HttpAdapterBuilder path(String path) {
      this.path = path;
      return this;
    }
    
    /**
     * A repeated name replaces the earlier map.
     */
    public HttpAdapterBuilder scopedConfigurations(String name, Map<String, Object> configurations) {
      this.scopedConfigurations.put(name, configurations);
      return this;
    }
    
    /**
     * Parses the JSON into a ScopedHttpAdapter and stores only its adapter configuration under the
     * name. Malformed JSON makes Gson throw.
     */
    public HttpAdapterBuilder scopedConfigurationsFromJson(String name, String jsonConfigurations) {
      ScopedHttpAdapter scopedHttpAdapter = gson.fromJson(jsonConfigurations, ScopedHttpAdapter.class);
      this.scopedConfigurations.put(name, scopedHttpAdapter.getAdapterConfiguration());
      return this;
    }

    public String getBaseAdapterJsonConfiguration() {
      return baseAdapterJsonConfiguration;
    }

    public void setBaseAdapterJsonConfiguration(String baseAdapterJsonConfiguration) {
      this.baseAdapterJsonConfiguration = baseAdapterJsonConfiguration;
    }

    /**
     * Copies the builder fields as they stand: configurations is null unless set, and the
     * per-method maps keep their empty defaults.
     */
    public HttpAdapter createAdapter() {
      HttpAdapter httpAdapter = new HttpAdapter();
      httpAdapter.setBasePath(path);
      httpAdapter.setHost(host);
      httpAdapter.setScheme(scheme);
      httpAdapter.setPort(port);
      httpAdapter.setPrefix(prefix);
      httpAdapter.setConfigurations(configurations);
      httpAdapter.setScopedConfigurations(scopedConfigurations);
      return httpAdapter;
    }
    
    public HttpAdapter createDefaultAdapterFromJson() {
      throw new IllegalStateException();
    }

    /**
     * Starts from createAdapter, then overrides configurations, host, port, scheme and base path
     * with values from the parsed base JSON, replacing any explicit builder values.
     * baseAdapterJsonConfiguration must be set.
     */
    public HttpAdapter createBaseHttpAdapterFromJson() {
      HttpAdapter httpAdapter = createAdapter();
      BaseHttpAdapter baseHttpAdapter = gson.fromJson(baseAdapterJsonConfiguration, BaseHttpAdapter.class);
      httpAdapter.setConfigurations(baseHttpAdapter.getConfiguration());
      httpAdapter.host = baseHttpAdapter.getHostFromBaseUri();
      httpAdapter.port = baseHttpAdapter.getPortFromBaseUri();
      httpAdapter.scheme = baseHttpAdapter.getSchemeFromBaseUri();
      httpAdapter.setBasePath(baseHttpAdapter.getPathFromBaseUri());
      // Headers and URL parameters are copied into new lists with each element cast to a map. A
      // missing list becomes empty, so later normalization never sees null.
      final List<Map<String, Object>> headers = new ArrayList<Map<String, Object>>();
      if ( baseHttpAdapter.getHeaders() != null ) {
        for (Object inputHeader : baseHttpAdapter.getHeaders()) {
          final Map<String, Object> header = (HashMap) inputHeader;
          headers.add(header);
        }
      }
      // Logs every key and value of every header map, but only in debug mode.
      if ( Config.DEBUG_MODE ) {
        log.info("DEBUG created headers: ");
        for ( Map<String,Object> header: headers ) {
          for ( Map.Entry<String,Object> entry: header.entrySet() ) {
            log.info(" " + entry.getKey() + " : " + entry.getValue());
          }
        }
      }
      httpAdapter.setHeaders(headers);
      final List<Map<String, Object>> urlParameters = new ArrayList<Map<String, Object>>();
      if ( baseHttpAdapter.getUrlParameters() != null ) {
        for (Object inputParameter : baseHttpAdapter.getUrlParameters()) {
          final Map<String, Object> newParam = (HashMap) inputParameter;
          urlParameters.add(newParam);
        }
      }
      httpAdapter.setUrlParameters(urlParameters);
      return httpAdapter;
    }
    
    /**
     * Builds the base adapter first, then sets the four per-method maps from the object-level
     * JSON, so both JSON strings are needed. These maps replace the empty defaults that request
     * building reads.
     */
    public HttpAdapter createObjectLevelHttpAdapterFromJson() {
      HttpAdapter httpAdapter = createBaseHttpAdapterFromJson();
      HttpAdapterObjectLevel httpAdapterObjectLevel= gson.fromJson(objectLevelJsonConfiguration, HttpAdapterObjectLevel.class);
      httpAdapter.setReadConfigurations(httpAdapterObjectLevel.getReadAdapterConfiguration());
      httpAdapter.setUpdateConfigurations(httpAdapterObjectLevel.getUpdateAdapterConfiguration());
      httpAdapter.setCreateConfigurations(httpAdapterObjectLevel.getCreateAdapterConfiguration());
      httpAdapter.setDeleteConfigurations(httpAdapterObjectLevel.getDeleteAdapterConfiguration());
      return httpAdapter;
    }
  }

}
