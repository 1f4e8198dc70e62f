package com.branenia.sdk;

import static org.junit.Assert.assertEquals;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.models.User;
import com.branenia.sdk.query.QueryField;
import com.branenia.sdk.query.QueryScope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class QueryAndUtilityTest {

	@Test
	public void queryStringPrefixesEncodesAndSkipsNulls() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "Kitchen & Co");
		params.put("desc", null);
		params.put("group_id", "g1");
		assertEquals("scope=exact_match&name=Kitchen+%26+Co&group_id=g1", QueryScope.toQueryString("%s", "exact_match", params));
		assertEquals("filter%5Bgroup_id%5D=g1", QueryScope.toQueryString("filter[%s]", null, Collections.singletonMap("group_id", "g1")));
	}

	@Test
	public void strictFormKeepsOnlyDeclaredScopes() {
		QueryScope all = new QueryScope();
		all.setName("all");
		Map<String, QueryScope> scopes = Collections.singletonMap("all", all);
		Map<String, String> params = Collections.singletonMap("name", "Hall");
		assertEquals("scope=all&name=Hall", QueryField.processQueryFields("%s", "all", scopes, params));
		assertEquals("", QueryField.processQueryFields("%s", "everything", scopes, params));
	}

	@Test
	public void interpolationFillsPlaceholdersFromTheContext() {
		RemoteRequest request = new RemoteRequest.RemoteRequestBuilder().path("http://h:1/rooms/{{id}}.json").payload("{{id}}-{{nope}}")
				.addToHeaders("X-Id", "{{ id }}").addToParameters("owner", "{{id}}").createRemoteRequest();
		assertEquals("http://h:1/rooms/{{id}}.json", Utility.interpolateRemoteRequest(request).getPath());
		User user = new User();
		user.setObjectId(new ObjectId("12"));
		request.setContext(user);
		Utility.interpolateRemoteRequest(request);
		assertEquals("http://h:1/rooms/12.json 12-{{nope}} 12 12", request.getPath() + " " + request.getPayload() + " "
				+ request.getHeaders().get("X-Id") + " " + request.getParameters().get("owner"));
		assertEquals("a\nb", Utility.joinList(Arrays.asList("a", "b"), "\n"));
	}

	@Test
	public void setBaseUrlMovesDefaultRequests() {
		Config.getInstance().setBaseUrl("http://127.0.0.1:3999/api/v3");
		assertEquals("http://127.0.0.1:3999/api/v3", RemoteRailsConfig.getInstance().getURI().toString());
		assertEquals("http://127.0.0.1:3999/api/v3", Config.getInstance().getAppUrl().toString());
	}
}
