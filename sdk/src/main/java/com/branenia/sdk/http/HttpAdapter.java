/*
 * Configures and builds HTTP requests for remote objects from nested configuration maps, most of
 * them parsed from JSON by the nested builder. HttpAdapterBuilder produces an adapter whose base
 * settings (host, port, scheme, base path, headers, URL parameters, basic-auth credentials) come
 * from one JSON string. Its per-action read, create, update and delete maps come from a second
 * string, and named query scopes add further read maps. createRemoteRequest and
 * createRemoteRequestBuilder pick the map that matches the action or HTTP method and copy its
 * incremental path, URL parameters, headers and body template into a request builder.
 * preProcessRemoteRequest later filters and renames a request's parameters, and the nested
 * Configuration class reads field-name mappings and the body format from one such map.
 */
package com.branenia.sdk.http;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.ArrayListTypeConverter;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds all configuration in mutable fields set after construction, so an adapter reflects
 * whatever maps were last assigned through its setters; the getters return the stored instances
 * rather than copies.
 */
public class HttpAdapter extends BaseRestRouterAdapter {
	
	private static Log log = LogFactory.getLog(HttpAdapter.class);

	/**
	 * Matched against whole parameter names with String.matches, so it removes names that start
	 * with "query." such as "query.id" but keeps "query" alone or "myquery.id".
	 */
	private final String REGEX_MATCHING_INTERPOLATION = "query\\..*";
	/**
	 * Only read and written through its accessor pair in this class; preProcessRemoteRequest
	 * decides filtering from the allowed parameter set instead.
	 */
	private boolean strictParameterFiltering = false;

    /**
     * getPrefix turns a null prefix into an empty string, while getSuffix returns the stored
     * value, so the suffix can come back null.
     */
    private String prefix;
    private String suffix;
	private String collectionSelector;

	private String recordSelector;
	/**
	 * Adapter-wide map filled from the base JSON configuration; request building in this class
	 * reads the per-action maps below rather than this one.
	 */
	private Map<String, Object> configurations = new HashMap<String, Object>();
	/**
	 * Each per-action map is keyed by the constants below, such as incremental_path,
	 * incremental_url_parameters, incremental_headers and body_payload_template; a missing key
	 * yields null, which buildPath and normalizeParameter treat as empty.
	 */
	private Map<String, Object> readConfigurations = new HashMap<String, Object>();
	private Map<String, Object> updateConfigurations = new HashMap<String, Object>();
	private Map<String, Object> deleteConfigurations = new HashMap<String, Object>();
	private Map<String, Object> createConfigurations = new HashMap<String, Object>();
    /**
     * Maps a query scope name to a read configuration; a read request with a non-empty scope uses
     * that map instead of readConfigurations.
     */
    private Map<String, Map<String, Object>> scopedConfigurations = new HashMap<String, Map<String, Object>>();
    /**
     * Each entry is a map with String "name" and "value" keys; normalizeParameterFromList flattens
     * the list to name-to-value pairs, which are added to INDEX and read requests and serve as the
     * allow-list for GET parameters.
     */
    private List<Map<String, Object>> urlParameters = new ArrayList<Map<String, Object>>();
    /**
     * Same name/value entry shape as urlParameters; these base headers go on every request built
     * here, before the action-specific incremental headers.
     */
    private List<Map<String, Object>> headers = new ArrayList<Map<String, Object>>();
	/**
	 * Credentials become a header only when useBasicAuth is true; createBaseHttpAdapterFromJson
	 * sets all three together when the JSON gives a non-empty username.
	 */
	private String username;
	private String password;
	private boolean useBasicAuth = false;

	/**
	 * Values that Configuration.getBodyFormat may report; JSON is its default when no body_format
	 * is configured.
	 */
	public static final String JSON = "json";
	public static final String XML = "xml";
    public static final String FORM_ENCODED = "form-encoded";


    /**
     * Keys looked up in the configuration maps; field_definition, name and remote_field_name
     * describe entries inside the field-level mapping lists read by Configuration.
     */
    private static final String INCREMENTAL_PATH = "incremental_path";
	private static final String PATH_SELECTOR = "path_selector";
	private static final String BODY_FORMAT = "body_format";
	private static final String REQUEST_FIELD_LEVEL_MAPPINGS = "request_field_level_mappings";
	private static final String RESPONSE_FIELD_LEVEL_MAPPINGS = "response_field_level_mappings";
	private static final String FIELD_DEFINITION = "field_definition";
	private static final String FIELD_DEFINITION_NAME = "name";
	private static final String REMOTE_FIELD_NAME = "remote_field_name";
	private static final String INCREMENTAL_URL_PARAMETERS = "incremental_url_parameters";
	private static final String INCREMENTAL_HEADERS = "incremental_headers";
	private static final String BODY_PAYLOAD_TEMPLATE = "body_payload_template";
	private static final String HEADERS="headers";

	/**
	 * Private, so instances are created by HttpAdapterBuilder, which fills every field through
	 * setters or direct assignment.
	 */
	private HttpAdapter() {
	}

	/**
	 * Resolves the base URL in this order: an adapter registered for the object's exact runtime
	 * class, then the given fallback adapter, then the application URL from Config. A subclass
	 * does not match a map entry for its parent class, since the lookup uses getClass().
	 */
	public static String requestBaseUrl(RemoteObject object, Map<Class, HttpAdapter> map, RouterAdapter httpAdapter) throws MalformedURLException {
		if (map.get(object.getClass()) != null) {
			return map.get(object.getClass()).getFullyQuallifiedBasePath();
		}
		else if (httpAdapter != null) {
			return httpAdapter.getFullyQuallifiedBasePath();
		}

		return Config.getInstance().getAppUrl().toURL().toString();
	}

	/**
	 * Uppercases the method before resolving, so "put" and "PUT" both select the update map; when
	 * the adapter is not an HttpAdapter or the chosen map has no incremental_path, the result is
	 * an empty string.
	 */
	public static String requestIncrementalPath(RemoteObject object, Map<Class, RouterAdapter> map, RouterAdapter httpAdapter, String method) {
	    String incrementalPath = "";
	    Map<String, Object> configurations = getConfigurations(httpAdapter, method.toUpperCase());
		if (configurations != null && configurations.get(INCREMENTAL_PATH) != null) {
		    incrementalPath = (String)configurations.get(INCREMENTAL_PATH);
		}

        log.info("Incremental path: " + incrementalPath);
		return incrementalPath;
	}

	/**
	 * The comparison is case-sensitive, and any method other than PUT, POST or DELETE, including
	 * GET or an unlisted one such as "PATCH", falls through to the read map. Returns null for
	 * adapters of any other type, which callers must check.
	 */
	private static Map<String,Object> getConfigurations(RouterAdapter adapter, String method) {
	    if (adapter instanceof HttpAdapter) {
			if (method.equals("PUT")) {
				return ((HttpAdapter) adapter).getUpdateConfigurations();
			} else if (method.equals("POST")) {
                return ((HttpAdapter) adapter).getCreateConfigurations();
			} else if (method.equals("DELETE")) {
                return ((HttpAdapter) adapter).getDeleteConfigurations();
			} else {
			    if (Config.DEBUG_MODE) {
			    log.info("Unable to match request method: " + method);
			}
                return ((HttpAdapter) adapter).getReadConfigurations();
			}
		}
		return null;
	}
	
	/**
	 * Unlike requestIncrementalPath this does not uppercase the method, so a lowercase "put"
	 * resolves to the read configuration; pass upper-case names.
	 */
	public Configuration getConfigurationsAsConfiguration(String method) {
	    Map<String, Object> configuration = getConfigurations(this, method);
	    if (configuration != null) {
	        return new Configuration(configuration);
	    }
	    return null;
	}


	
	/**
	 * Alias for requestIncrementalPath; the value returned is the incremental path, not the
	 * adapter prefix.
	 */
	@Deprecated
	public static String requestPrefix(RemoteObject object, Map<Class, RouterAdapter> map, RouterAdapter httpAdapter, String method) {
		return requestIncrementalPath(object, map, httpAdapter, method);
	}
	
	/**
	 * Precedence is the reverse of requestBaseUrl: a non-null adapter argument wins over the class
	 * lookup. The result can be null when the chosen adapter has no suffix set; an empty string
	 * comes back only when neither source exists.
	 */
	public static String requestSuffix(RemoteObject object, Map<Class, HttpAdapter> map, HttpAdapter httpAdapter) {
	    if (httpAdapter != null) {
	        return httpAdapter.getSuffix();
	    }
        if (map.get(object.getClass()) != null) {
			return map.get(object.getClass()).getSuffix();
		}
	    return "";
	}

	/**
	 * Returns the query prefix of the adapter registered for the object's exact class, or an empty
	 * string when none is registered.
	 */
	public static String requestQueryPrefix(RemoteObject object, Map<Class, HttpAdapter> map) {
		if (map.get(object.getClass()) != null) {
			return map.get(object.getClass()).getQueryPrefix();
		}
		return "";
	}

    /**
     * Sets the scope on a fresh ResponseWrangling builder and lets it build from the remote
     * object; the one-argument overload below passes an empty scope.
     */
    public static ResponseWrangling createResponseWrangling(String scope, RemoteObject remoteObject) {
        final ResponseWrangling.ResponseWranglingBuilder builder = new ResponseWrangling.ResponseWranglingBuilder();
        builder.scope(scope);

        return builder.create(remoteObject);
    }
    public static ResponseWrangling createResponseWrangling(RemoteObject remoteObject) {
        return createResponseWrangling("", remoteObject);
    }

	/**
	 * Expects null or an ArrayList whose elements are HashMaps, the shape produced by the
	 * registered Gson converters; any other shape fails with ClassCastException. Null gives an
	 * empty map, which is why absent configuration keys can be passed straight in.
	 */
	public static Map<String, String> normalizeParameter(Object param) {
		List<Map<String, Object>> urlParameters = new ArrayList<Map<String,Object>>();
		if (param != null) {
			for (Object object : (ArrayList)param) {
				Map<String, Object> newParam = (HashMap)object;
				urlParameters.add(newParam);
			}
		}
		return normalizeParameterFromList(urlParameters);
	}

	/**
	 * Later entries overwrite earlier ones with the same name: [{name:a, value:1}, {name:a,
	 * value:2}] yields {a=2}. A non-String name or value causes a ClassCastException.
	 */
	public static Map<String, String> normalizeParameterFromList(List<Map<String, Object>> param) {
		Map<String, String> normalizedUrlParameters = new HashMap<String, String>();

		for (Map<String, Object> map : param) {
		    normalizedUrlParameters.put((String)map.get("name"),(String)map.get("value"));
	    }
	    return normalizedUrlParameters;
	}

    /**
     * Only GET requests get allow-list filtering and prefix wrapping; other methods only drop
     * parameters whose names start with "query.". The request object is modified in place and also
     * returned.
     */
    public RemoteRequest preProcessRemoteRequest(RemoteRequest remoteRequest) {
    	Map<String, String> validParams = new HashMap<String, String>();

        if (remoteRequest.getRequestMethod().equals(RequestMethod.GET.name())) {
        	// getNormalizedUrlParameters builds a new map on each call, so adding to it here
        	// leaves the adapter's urlParameters unchanged.
        	Map<String, String> allowedParams = getNormalizedUrlParameters();

        	// A request carrying a query scope takes its extra allowed names from that scope's
        	// map; an unknown scope contributes nothing, because getScopedConfigurationsByName
        	// returns an empty map.
        	if (remoteRequest.getQuery() != null
        			&& !remoteRequest.getQuery().isEmpty()) {

               	allowedParams.putAll(normalizeParameter(getScopedConfigurationsByName(remoteRequest.getQuery()).get(INCREMENTAL_URL_PARAMETERS)));
        	} else {
            	allowedParams.putAll(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
        	}

        	Set<String> allowedKeys = allowedParams.keySet();

        	// Returns before prefix wrapping, so a GET without parameters keeps its null parameter
        	// map.
        	if (remoteRequest.getParameters() == null) {
        		return remoteRequest;
        	}

        	for (Map.Entry<String, String> entry : remoteRequest.getParameters().entrySet()) {
        		// With a non-empty allow-list, any unlisted name is dropped, even one not starting
        		// with "query.". With no configured names at all, filtering falls back to
        		// removeIllegalParamNames over the whole request, recomputed for each entry with
        		// the same result.
        		if (!allowedKeys.isEmpty()) {
        			if (allowedKeys.contains(entry.getKey())) {
        				validParams.put(entry.getKey(), entry.getValue());
                	} else {
                		if (Config.DEBUG_MODE) {
                			log.info("DEBUG parameter filtering: removed " + entry.getKey());
                		}
                    }
                } else  {
                	validParams = removeIllegalParamNames(remoteRequest);
                }
           	}

        	Map<String, String> wrappedQueryParams = new HashMap<String, String>();
        	// The prefix is a String.format pattern with one %s for the key: a prefix of
        	// "filter[%s]" turns key "name" into "filter[name]", and a null or empty prefix keeps
        	// keys unchanged.
        	String queryPrefix = getQueryPrefix() != null && !getQueryPrefix().isEmpty() ? getQueryPrefix() : "%s";

        	if (Config.DEBUG_MODE) {
        		log.info("DEBUG parameter: query prefix: " + queryPrefix);
        	}

    		for (Map.Entry<String, String> entry : validParams.entrySet()) {
    				wrappedQueryParams.put(String.format(queryPrefix, entry.getKey()), entry.getValue());
            }

    		// Replaces the parameter map entirely, so only the filtered and wrapped pairs remain.
    		remoteRequest.setParameters(wrappedQueryParams);

        } else {
            validParams = removeIllegalParamNames(remoteRequest);
	        remoteRequest.setParameters(validParams);
        }
    	return remoteRequest;
    }

	public boolean getStrictParameterFiltering() {
		return strictParameterFiltering;
	}

	public void setStrictParameterFiltering(boolean strictParameterFiltering) {
		this.strictParameterFiltering = strictParameterFiltering;
	}

	/**
	 * Returns the port field inherited from the base adapter, which setPort and
	 * createBaseHttpAdapterFromJson write.
	 */
	@Override
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPrefix() {
		return prefix == null ? "" : prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getCollectionSelector() {
		return collectionSelector;
	}

	public void setCollectionSelector(String collectionSelector) {
		this.collectionSelector = collectionSelector;
	}

	public String getRecordSelector() {
		return recordSelector;
	}

	public void setRecordSelector(String recordSelector) {
		this.recordSelector = recordSelector;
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
	 * Rebuilt from headers on every call, so edits to the list returned by getHeaders show up in
	 * the next request built.
	 */
	public Map<String, String> getNormalizedHeaders() {
		return normalizeParameterFromList(getHeaders());
	}


	public void setHeaders(List<Map<String, Object>> headers) {
		this.headers = headers;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean useBasicAuth() {
		return useBasicAuth;
	}

	public void setUseBasicAuth(boolean useBasicAuth) {
		this.useBasicAuth = useBasicAuth;
	}

	/**
	 * Same flattening as getNormalizedHeaders; each call returns a new map that callers may modify
	 * freely.
	 */
	public Map<String, String> getNormalizedUrlParameters() {
	    return normalizeParameterFromList(getUrlParameters());
	}

    public Map<String, Map<String, Object>> getScopedConfigurations() {
        return scopedConfigurations;
    }

    /**
     * An unknown scope gets a fresh empty map that is not stored, so writes to it do not reach the
     * adapter; a known scope returns the stored map itself.
     */
    public Map<String, Object> getScopedConfigurationsByName(String scope) {
    	Map<String,Object> configuration = getScopedConfigurations().get(scope);
    	if (configuration == null ) {
    		return new HashMap<String,Object>();
    	}
    	return configuration;
    }

    /**
     * Since getScopedConfigurationsByName does not return null, an unknown scope yields a
     * Configuration over an empty map, whose lookups return the local field name and the JSON
     * format.
     */
    public Configuration getScopedConfigurationsByNameAsConfiguration(String scope) {
        Map<String,Object> configuration =  getScopedConfigurationsByName(scope);
        if (configuration != null) {
            return new Configuration(configuration);
        }
        return null;
    }

    public void setScopedConfigurations(Map<String, Map<String, Object>> scopedConfigurations) {
        this.scopedConfigurations = scopedConfigurations;
    }

	/**
	 * Delegates with an empty scope, so INDEX uses the default read configuration.
	 */
	public RemoteRequest createRemoteRequest(Actions action, RemoteObject remoteObject) {
		return createRemoteRequest(action, remoteObject, "");
	}

	/**
	 * Base headers are added before the action-specific ones, and the basic auth header after
	 * them, as in createRemoteRequestBuilder. The request carries remoteObject as its context.
	 */
	public RemoteRequest createRemoteRequest(
			Actions action, RemoteObject remoteObject,
			String queryScope) {
		final RemoteRequest.RemoteRequestBuilder builder = new RemoteRequest.RemoteRequestBuilder();
		builder.addToHeaders(getNormalizedHeaders());

			// Debug logging only; it looks up the scoped map even for an empty scope, printing
			// null values when that scope has no map.
			if (Config.DEBUG_MODE) {
				log.info("DEBUG query scope: " + queryScope);
				Map<String,Object> _scopedConfiguration = getScopedConfigurationsByName(queryScope);
				log.info("DEBUG query scope: incremental path: " + _scopedConfiguration.get(INCREMENTAL_PATH) + ", selector: " + _scopedConfiguration.get(PATH_SELECTOR));
			}

		switch (action) {

            // INDEX adds the adapter-wide URL parameters first and then the scope's or the read
            // map's incremental ones, so the base values reach the builder first.
            case INDEX:
				builder.requestMethod(RequestMethod.GET.name());
	            builder.addToParameters(getNormalizedUrlParameters());

				// A non-empty scope replaces the read map for path, parameters and headers, and is
				// also set as the request's query scope.
				if (!queryScope.isEmpty()) {
					// Use the scoped path
					builder.path(buildPath(getFullyQuallifiedBasePath(), getScopedConfigurationsByName(queryScope).get(INCREMENTAL_PATH)));
					builder.query(queryScope);

					builder.addToParameters(normalizeParameter(getScopedConfigurationsByName(queryScope).get(INCREMENTAL_URL_PARAMETERS)));
					builder.addToHeaders(normalizeParameter(getScopedConfigurationsByName(queryScope).get(INCREMENTAL_HEADERS)));
				} else {
			 		// Use the default path
					builder.path(buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH)));
                    builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
                    builder.addToHeaders(normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS)));
                }
				break;
			// CREATE and UPDATE also copy body_payload_template as the payload; the cast requires
			// that value to be a String or absent.
			case CREATE:
				builder.requestMethod(RequestMethod.POST.name());
				builder.path(buildPath(getFullyQuallifiedBasePath(), getCreateConfigurations().get(INCREMENTAL_PATH)));
                builder.addToParameters(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
                builder.addToHeaders(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_HEADERS)));
                builder.payload((String) getCreateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
                break;
			case UPDATE:
				builder.requestMethod(RequestMethod.PUT.name());
                builder.path(buildPath(getFullyQuallifiedBasePath(), getUpdateConfigurations().get(INCREMENTAL_PATH)));
                builder.addToParameters(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
                builder.addToHeaders(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_HEADERS)));
                builder.payload((String) getUpdateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
				break;
			// EDIT is a GET built from the read map alone: unlike INDEX it neither adds the
			// adapter-wide URL parameters nor consults a query scope.
			case EDIT:
				builder.requestMethod(RequestMethod.GET.name());
                builder.path(buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH)));
                builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
                builder.addToHeaders(normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS)));
				break;
			// DESTROY sets no payload, even when the delete map holds a body template.
			case DESTROY:
				builder.requestMethod(RequestMethod.DELETE.name());
                builder.path(buildPath(getFullyQuallifiedBasePath(), getDeleteConfigurations().get(INCREMENTAL_PATH)));
                builder.addToParameters(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
                builder.addToHeaders(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_HEADERS)));
				break;
			// Any action not handled above is rejected with IllegalStateException.
			default:
				throw new IllegalStateException();
		}

        builder.sendQueryScopeInRequest(false);
		// Runs after all other headers are added, so Authorization is added last when basic auth
		// is enabled.
		addBasicAuthParameters(builder);
		final RemoteRequest remoteRequest = builder.createRemoteRequest();
		// The remote object is attached after building because it is never passed to the builder.
		remoteRequest.setContext(remoteObject);
		return remoteRequest;
	}

    private static String buildPath(String baseUrl, Object incrementalPath) {
        String _incrementalPath = incrementalPath == null ? "" : (String) incrementalPath;
        try {
            new URI(baseUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Base Url: " + baseUrl + " : incrementalPath: " + _incrementalPath);
        }
        return baseUrl + "/" + _incrementalPath;
    }
    
	/**
	 * Builds a new map of the names that do not match REGEX_MATCHING_INTERPOLATION; the request
	 * itself is not changed here.
	 */
	private Map<String, String> removeIllegalParamNames(RemoteRequest remoteRequest) {
	    Map<String, String> validParams = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : remoteRequest.getParameters().entrySet()) {
			if (!entry.getKey().matches(REGEX_MATCHING_INTERPOLATION)) {
				 validParams.put(entry.getKey(), entry.getValue());
			} else {
				if (Config.DEBUG_MODE) {
					log.info("DEBUG parameter filtering: removed " + entry.getKey());
				}
			}
		}
		return validParams;
	}
	
	/**
	 * Encodes "username:password" (for example "u:p") in Base64 using the platform default charset
	 * and adds it as an Authorization header with the Basic scheme.
	 */
	private void addBasicAuthParameters(RemoteRequest.RemoteRequestBuilder builder) {
		if (useBasicAuth == false) {
			return;
		}
		String usernameAndPass =  username +":" + password;
		String basicAuth = "Basic " + new String(Base64.encodeBase64(usernameAndPass.getBytes()));
		builder.addToHeaders("Authorization", basicAuth);
	}
	
	/**
	 * Builder-returning counterpart of createRemoteRequest, keyed by HTTP method instead of
	 * action: POST, PUT and DELETE use the create, update and delete maps, and every other method,
	 * GET included, takes the read branch with its optional scope. The path is set once at the end
	 * and basic auth added last, so callers get a builder they can still extend before building.
	 */
	public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(String queryScope, RequestMethod requestMethod, Class<?> clazz) {
		RemoteRequest.RemoteRequestBuilder builder = new RemoteRequest.RemoteRequestBuilder();
		builder.requestMethod(requestMethod.name());
		builder.addToHeaders(getNormalizedHeaders());
		String path = "";
		if (requestMethod == RequestMethod.POST) {
			path = buildPath(getFullyQuallifiedBasePath(), getCreateConfigurations().get(INCREMENTAL_PATH));
			builder.addToParameters(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
			builder.addToHeaders(normalizeParameter(getCreateConfigurations().get(INCREMENTAL_HEADERS)));
			builder.payload((String) getCreateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
			
		} else if (requestMethod == RequestMethod.PUT) {
			path = buildPath(getFullyQuallifiedBasePath(), getUpdateConfigurations().get(INCREMENTAL_PATH));
			builder.addToParameters(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
			builder.addToHeaders(normalizeParameter(getUpdateConfigurations().get(INCREMENTAL_HEADERS)));
			builder.payload((String) getUpdateConfigurations().get(BODY_PAYLOAD_TEMPLATE));
			
		} else if (requestMethod == RequestMethod.DELETE) {
			path = buildPath(getFullyQuallifiedBasePath(), getDeleteConfigurations().get(INCREMENTAL_PATH));
			builder.addToParameters(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
			builder.addToHeaders(normalizeParameter(getDeleteConfigurations().get(INCREMENTAL_HEADERS)));
			
		} else {
			// READ
			if (Config.DEBUG_MODE) {
				log.info("DEBUG query scope: " + queryScope);
				Map<String,Object> _scopedConfiguration = getScopedConfigurationsByName(queryScope);
				log.info("DEBUG query scope. incremental path: " + _scopedConfiguration.get(INCREMENTAL_PATH) + ", selector: " + _scopedConfiguration.get(PATH_SELECTOR));
			}
			// Read requests get the adapter-wide URL parameters first, as INDEX does in
			// createRemoteRequest.
			builder.addToParameters(getNormalizedUrlParameters());
			if (!queryScope.isEmpty()) {   
				// Use the scoped path
				path = buildPath(getFullyQuallifiedBasePath(), getScopedConfigurationsByName(queryScope).get(INCREMENTAL_PATH));
				builder.query(queryScope);
				builder.addToParameters(normalizeParameter(getScopedConfigurationsByName(queryScope).get(INCREMENTAL_URL_PARAMETERS)));
				builder.addToHeaders(normalizeParameter(getScopedConfigurationsByName(queryScope).get(INCREMENTAL_HEADERS)));
							
			} else {  
				// Use the default path
				path = buildPath(getFullyQuallifiedBasePath(), getReadConfigurations().get(INCREMENTAL_PATH));
                builder.addToParameters(normalizeParameter(getReadConfigurations().get(INCREMENTAL_URL_PARAMETERS)));
    			// Logging only; the base headers printed here were already added at the top of the
    			// method.
    			if (Config.DEBUG_MODE) {
    				log.info("DEBUG base headers: ");
    				for (Map.Entry<String, String> entry : getNormalizedHeaders().entrySet()) {
    					log.info(" " + entry.getKey() + " : " + entry.getValue());
    				}
     				
     			}
        		Map<String, String> headers = normalizeParameter(getReadConfigurations().get(INCREMENTAL_HEADERS));
                builder.addToHeaders(headers);
    			if (Config.DEBUG_MODE) {
    				log.info("DEBUG add headers: ");
    				for (Map.Entry<String, String> entry : headers.entrySet()) {
    					log.info(" " + entry.getKey() + " : " + entry.getValue());
    				}
    				
     			}
            }
		
		}
		
		// Every branch assigns the path through buildPath, so the empty initial value is never
		// what gets set.
		builder.path(path);
       builder.sendQueryScopeInRequest(false);
       addBasicAuthParameters(builder);
       return builder;
	}

	@Override
	public RemoteRequest.RemoteRequestBuilder createRemoteRequestBuilder(
			RequestMethod requestMethod, Class<?> clazz) {
		return createRemoteRequestBuilder("", requestMethod, clazz);
	}

	/**
	 * View over one configuration map for field-name translation and body format; it keeps the map
	 * reference, so later changes to the map are visible through it.
	 */
	public static class Configuration {
	    private Map<String, Object> configuration;
	    public Configuration(Map<String, Object> configuration) {
	        this.configuration = configuration;
	    }
	    
	    /**
	     * Uses the request-side mapping list and keeps the local name when that list is absent;
	     * getResponseRemoteFieldName does the same with the response-side list.
	     */
	    public String getRequestRemoteFieldName(String localFieldName) {
	        ArrayList<Object> fieldMappings = (ArrayList<Object>) this.configuration.get(REQUEST_FIELD_LEVEL_MAPPINGS);
	        if (fieldMappings != null) {
	            return getRemoteFieldName(localFieldName, fieldMappings);
	        }
	        return localFieldName;
	    }
	    
	    public String getResponseRemoteFieldName(String localFieldName) {
	        ArrayList<Object> fieldMappings = (ArrayList<Object>) this.configuration.get(RESPONSE_FIELD_LEVEL_MAPPINGS);
	        if (fieldMappings != null) {
	            return getRemoteFieldName(localFieldName, fieldMappings);
	        }
	        return localFieldName;
	    }
	    
	    /**
	     * Each mapping is a HashMap with a field_definition map whose "name" is compared to the
	     * local name, plus the remote_field_name to use. The first match wins: with
	     * [{field_definition:{name:"title"}, remote_field_name:"post_title"}], "title" maps to
	     * "post_title" and "body" stays "body". A match lacking remote_field_name returns null.
	     */
	    private String getRemoteFieldName(String localFieldName, ArrayList<Object> fieldMappings) {
	        for (Object fieldMapping : fieldMappings) {
	            HashMap<String, Object> map = (HashMap<String, Object>) fieldMapping;
	            if (map.get(FIELD_DEFINITION) != null) {
	                HashMap<String, Object> fieldDefinition = (HashMap<String, Object>)map.get(FIELD_DEFINITION);
	                if (fieldDefinition.get(FIELD_DEFINITION_NAME).equals(localFieldName)) {
	                    return (String) map.get(REMOTE_FIELD_NAME);
	                }
	            }
	        }
	        return localFieldName;
	    }

		/**
		 * Lowercases the configured format so "JSON" or "Xml" compare equal to the JSON and XML
		 * constants; an absent format means JSON.
		 */
		public String getBodyFormat() {
			String bodyFormat = (String)this.configuration.get(BODY_FORMAT);
			return bodyFormat == null ? JSON : bodyFormat.toLowerCase();
		}

	}
	
	
	/**
	 * Two construction paths: the host/port constructor with the fluent setters feeds
	 * createAdapter, while the two-JSON-string constructor feeds createBaseHttpAdapterFromJson and
	 * createObjectLevelHttpAdapterFromJson.
	 */
	public static class HttpAdapterBuilder {
		
	    private String host;
	    private int port;
	    private String prefix;
	    private String scheme;
	    /**
	     * Base path used when path is never called.
	     */
	    private String path = "/";
	    private Map<String, Object> configurations;
	    private String baseAdapterJsonConfiguration;
	    private String objectLevelJsonConfiguration;
	    
	    /**
	     * Handed to each created adapter by reference, so scopes added after createAdapter also
	     * appear in adapters already built from this builder.
	     */
	    private Map<String, Map<String,Object>> scopedConfigurations = new HashMap<String, Map<String, Object>>();
	    
        /**
         * The casts to ArrayList and HashMap in this class depend on parsed JSON values having
         * these types, so these converters must stay registered. serializeNulls affects output
         * only.
         */
        private final GsonBuilder gsonBuilder = new GsonBuilder().
						registerTypeAdapter(new TypeToken<ArrayList<Object>>(){}.getType(), new ArrayListTypeConverter()).
						registerTypeAdapter(new TypeToken<HashMap<String, Object>>(){}.getType(), new HashMapTypeConverter()).
						serializeNulls();
        private final Gson gson = gsonBuilder.create();

		public HttpAdapterBuilder(String host, int port) {
			this.host = host;
			this.port = port;
		}
		
		public HttpAdapterBuilder(String baseAdapterJsonConfiguration, String objectLevelJsonConfiguration) {
            this.baseAdapterJsonConfiguration = baseAdapterJsonConfiguration;
            this.objectLevelJsonConfiguration = objectLevelJsonConfiguration;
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
         * Calling again with the same scope name replaces the earlier map.
         */
        public HttpAdapterBuilder scopedConfigurations(String scope, Map<String,Object> configurations) {
            this.scopedConfigurations.put(scope, configurations);
            return this;
        }
		
		/**
		 * Parses the JSON into a ScopedHttpAdapter and keeps only its adapter configuration map
		 * under the scope name.
		 */
		public HttpAdapterBuilder scopedConfigurationsFromJson(String scope, String configurationsJson) {
			ScopedHttpAdapter scopedHttpAdapter = this.gson.fromJson(configurationsJson, ScopedHttpAdapter.class);
			this.scopedConfigurations.put(scope, scopedHttpAdapter.getAdapterConfiguration());
            return this;
		}
		
		public String getBaseAdapterJsonConfiguration() {
			return baseAdapterJsonConfiguration;
		}

		public void setBaseAdapterJsonConfiguration(
				String baseAdapterJsonConfiguration) {
			this.baseAdapterJsonConfiguration = baseAdapterJsonConfiguration;
		}

		/**
		 * The query prefix "%s" leaves parameter names unchanged when preProcessRemoteRequest
		 * formats them; configurations stays null unless the configurations method was called.
		 */
		public HttpAdapter createAdapter() {
			HttpAdapter adapter = new HttpAdapter();
			adapter.setQueryPrefix("%s");
			adapter.setBasePath(path);
		    adapter.setHost(host);
		    adapter.setScheme(scheme);
		    adapter.setPort(port);
		    adapter.setPrefix(prefix);
		    adapter.setConfigurations(configurations);
		    adapter.setScopedConfigurations(scopedConfigurations);
			return adapter;
		}
		
		public HttpAdapter createDefaultAdapterFromJson() {
			throw new IllegalStateException();
		}	
		
		/**
		 * Starts from createAdapter, so prefix and scoped configurations come from the builder,
		 * then overwrites host, port, scheme, base path and configurations with values parsed from
		 * baseAdapterJsonConfiguration, which must have been set.
		 */
		public HttpAdapter createBaseHttpAdapterFromJson() {
			HttpAdapter adapter = createAdapter();
			final BaseHttpAdapter baseHttpAdapter = this.gson.fromJson(this.baseAdapterJsonConfiguration, BaseHttpAdapter.class);
			adapter.setConfigurations(baseHttpAdapter.getConfiguration());
			adapter.host = baseHttpAdapter.getHostFromBaseUri();
			adapter.port = baseHttpAdapter.getPortFromBaseUri();
			adapter.scheme = baseHttpAdapter.getSchemeFromBaseUri();
			adapter.setBasePath(baseHttpAdapter.getPathFromBaseUri());



			// Headers and URL parameters are copied into new lists with each entry cast to
			// HashMap; an absent list gives an empty list rather than null, so
			// normalizeParameterFromList can iterate it.
			List<Map<String,Object>> headers = new ArrayList<Map<String,Object>>();
			if (baseHttpAdapter.getHeaders() != null) {
				for (Object object : baseHttpAdapter.getHeaders()) {
					Map<String, Object> param = (HashMap)object;
					headers.add(param);
				}
			}
			if (Config.DEBUG_MODE) {
				log.info("DEBUG created headers: ");
				for (Map<String, Object> map : headers) {
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						log.info(" " + entry.getKey() + " : " + entry.getValue());
					}
				}
			}
			adapter.setHeaders(headers);
			
			List<Map<String,Object>> urlParameters = new ArrayList<Map<String,Object>>();
			if (baseHttpAdapter.getUrlParameters() != null) {
				for (Object object : baseHttpAdapter.getUrlParameters()) {
					Map<String, Object> param = (HashMap)object;
					urlParameters.add(param);
				}
			}
			adapter.setUrlParameters(urlParameters);
			
			// Basic auth turns on only for a non-empty username; the password is taken as given.
			if (baseHttpAdapter.getUsername()!= null && !baseHttpAdapter.getUsername().isEmpty()) {
				adapter.setUsername(baseHttpAdapter.getUsername());
				adapter.setPassword(baseHttpAdapter.getPassword());
				adapter.setUseBasicAuth(true);
			}
			return adapter;
		}
		
		/**
		 * Needs both JSON strings: the base adapter is built first, then the read, update, create
		 * and delete maps parsed from objectLevelJsonConfiguration replace the empty defaults.
		 */
		public HttpAdapter createObjectLevelHttpAdapterFromJson() {
			HttpAdapter adapter = createBaseHttpAdapterFromJson();
			HttpAdapterObjectLevel httpAdapterObjectLevel = this.gson.fromJson(this.objectLevelJsonConfiguration, HttpAdapterObjectLevel.class);
			adapter.setReadConfigurations(httpAdapterObjectLevel.getReadAdapterConfiguration());
			adapter.setUpdateConfigurations(httpAdapterObjectLevel.getUpdateAdapterConfiguration());
			adapter.setCreateConfigurations(httpAdapterObjectLevel.getCreateAdapterConfiguration());
			adapter.setDeleteConfigurations(httpAdapterObjectLevel.getDeleteAdapterConfiguration());
			return adapter;
		}

	}

}
