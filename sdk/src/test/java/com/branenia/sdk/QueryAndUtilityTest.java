/*
 * Checks query-string building, the strict scope check, how failed cache lookups reach callbacks,
 * placeholder interpolation in requests, and that a new base URL reaches the shared request
 * config. Two tests change process-wide singletons, Config's strict check and APObject's cache
 * manager, and put them back in finally blocks so other tests keep the defaults.
 */
package com.branenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.cache.ICacheManager;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.models.User;
import com.branenia.sdk.query.QueryField;
import com.branenia.sdk.query.QueryScope;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class QueryAndUtilityTest {

	@Test
	public void queryStringPrefixesEncodesAndSkipsNulls() {
		// LinkedHashMap keeps insertion order, so parameters come out in a fixed order that the
		// expected string can match.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "Kitchen & Co");
		params.put("desc", null);
		params.put("group_id", "g1");
		// Traced: the scope gives scope=exact_match, the name value encodes its spaces as + and
		// its & as %26, desc is dropped for its null value, and group_id follows after &.
		assertEquals("scope=exact_match&name=Kitchen+%26+Co&group_id=g1", QueryScope.toQueryString("%s", "exact_match", params));
		// With a null scope, no scope= part and no leading & appear; the prefix turns group_id
		// into filter[group_id], whose brackets encode as %5B and %5D.
		assertEquals("filter%5Bgroup_id%5D=g1", QueryScope.toQueryString("filter[%s]", null, Collections.singletonMap("group_id", "g1")));
	}

	@Test
	public void strictFormKeepsOnlyDeclaredScopes() {
		QueryScope all = new QueryScope();
		all.setName("all");
		Map<String, QueryScope> scopes = Collections.singletonMap("all", all);
		Map<String, String> params = Collections.singletonMap("name", "Hall");
		assertEquals("scope=all&name=Hall", QueryField.processQueryFields("%s", "all", scopes, params));
		try {
			// everything is not a key of scopes, so the strict form throws instead of building a
			// query.
			QueryField.processQueryFields("%s", "everything", scopes, params);
			fail("an undeclared scope would fetch every row");
		} catch (IllegalArgumentException expected) {
		}
		Config.getInstance().setStrictQueryFieldCheck(true);
		try {
			// With the strict check on, building a scope for Note, which declares no query scopes,
			// must throw IllegalStateException.
			new APObject.QueryScopeBuilder<Note>(Note.class, "all", null).build();
			fail("a model without getQueryScopes would fetch every row");
		} catch (IllegalStateException expected) {
		} finally {
			Config.getInstance().setStrictQueryFieldCheck(false);
		}
	}

	/** A model without the static cache lookups and query scopes that generated models have. */
	public static class Note extends APObject {
		private ObjectId id;

		@Override
		public ObjectId getObjectId() {
			return id;
		}

		@Override
		public void setObjectId(ObjectId id) {
			this.id = id;
		}

		@Override
		public void saveInCache(String query) {
		}

		@Override
		public void saveInCacheWithRequest(IAPCachedRequest request) {
		}
	}

	@Test
	public void aFailedCacheLookupReachesTheCallback() throws Exception {
		// Every ICacheManager call on this proxy returns null. With the proxy installed, each of
		// the three background forms must hand NoSuchMethodException to its callback rather than
		// throw to the caller.
		APObject.setCacheManager((ICacheManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ICacheManager.class}, (proxy, method, args) -> null));
		try {
			Await<Note> one = new Await<Note>();
			APObject.fetchInBackground("1", Note.class, one);
			assertTrue(one.error() instanceof NoSuchMethodException);
			Await<List<Note>> some = new Await<List<Note>>();
			APObject.queryInBackground("all", null, null, null, Note.class, some);
			assertTrue(some.error() instanceof NoSuchMethodException);
			Await<List<Note>> built = new Await<List<Note>>();
			APObject.queryInBackground(new RemoteRequest.RemoteRequestBuilder().path("http://127.0.0.1:9/notes.json").createRemoteRequest(), Note.class, built);
			assertTrue(built.error() instanceof NoSuchMethodException);
		} finally {
			// Clears the cache manager so later tests run without the proxy.
			APObject.setCacheManager(null);
		}
	}

	@Test
	public void interpolationFillsPlaceholdersFromTheContext() {
		RemoteRequest request = new RemoteRequest.RemoteRequestBuilder().path("http://h:1/rooms/{{id}}.json").payload("{{id}}-{{nope}}")
				.addToHeaders("X-Id", "{{ id }}").addToParameters("owner", "{{id}}").createRemoteRequest();
		// With no context set, placeholders stay as written.
		assertEquals("http://h:1/rooms/{{id}}.json", Utility.interpolateRemoteRequest(request).getPath());
		User user = new User();
		user.setObjectId(new ObjectId("12"));
		request.setContext(user);
		// The return value is ignored and the request itself is read afterwards, so interpolation
		// changes it in place. {{id}} and {{ id }} both become 12, while the unknown {{nope}} is
		// left as is.
		Utility.interpolateRemoteRequest(request);
		assertEquals("http://h:1/rooms/12.json 12-{{nope}} 12 12", request.getPath() + " " + request.getPayload() + " "
				+ request.getHeaders().get("X-Id") + " " + request.getParameters().get("owner"));
		assertEquals("a\nb", Utility.joinList(Arrays.asList("a", "b"), "\n"));
	}

	@Test
	public void setBaseUrlMovesDefaultRequests() {
		// A base URL set on Config must also be seen through RemoteRailsConfig and as Config's app
		// URL.
		Config.getInstance().setBaseUrl("http://127.0.0.1:3999/api/v3");
		assertEquals("http://127.0.0.1:3999/api/v3", RemoteRailsConfig.getInstance().getURI().toString());
		assertEquals("http://127.0.0.1:3999/api/v3", Config.getInstance().getAppUrl().toString());
	}
}
