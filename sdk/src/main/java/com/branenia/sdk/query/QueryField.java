package com.branenia.sdk.query;

import java.util.Map;

/**
 * The strict form of building a query, used when Config's strict query field check is on.
 */
public class QueryField {

	/**
	 * Keeps to what the model declares: a scope missing from scopes throws
	 * IllegalArgumentException; a declared one is built as in {@link QueryScope#toQueryString}.
	 */
	public static String processQueryFields(String prefix, String scope, Map<String, QueryScope> scopes, Map<String, String> params) {
		if (scopes == null || scope == null || !scopes.containsKey(scope)) {
			throw new IllegalArgumentException("Query scope not declared by the model: " + scope);
		}
		return QueryScope.toQueryString(prefix, scope, params);
	}
}
