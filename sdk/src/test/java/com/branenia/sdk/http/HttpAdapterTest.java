/*
 * Builds HttpAdapter instances from JSON and with the fluent builder, then checks the request each
 * action yields, how parameters are filtered before sending, field-name mapping and body formats,
 * and a real request to a local server. The shared adapter combines a base JSON (host, header, URL
 * parameter, credentials) with OBJECT_LEVEL's per-action sections.
 */
package com.branenia.sdk.http;

import static org.junit.Assert.assertEquals;

import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.http.RequestMethod;
import com.branenia.sdk.APObject;
import com.branenia.sdk.Utility;
import com.branenia.sdk.models.User;
import com.branenia.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpAdapterTest {

	/**
	 * The Authorization value expected wherever the base JSON's username and password are sent.
	 */
	private static final String BASIC = "Basic YWxpY2U6c2VjcmV0";
	/**
	 * Read declares a name parameter with an empty value. Create adds a header, a form-encoded
	 * payload template and a groupId to group_id field mapping. Update and delete use an {{id}}
	 * path.
	 */
	private static final String OBJECT_LEVEL = json("{'read_configuration':{'incremental_path':'api/v2/rooms.json',"
			+ "'incremental_url_parameters':[{'name':'name','value':''}]},"
			+ "'create_configuration':{'incremental_path':'auth/password/callback','incremental_headers':[{'name':'X-Op','value':'create'}],"
			+ "'body_payload_template':'note={{username}}','body_format':'Form-Encoded',"
			+ "'request_field_level_mappings':[{'field_definition':{'name':'groupId'},'remote_field_name':'group_id'}]},"
			+ "'update_configuration':{'incremental_path':'api/v2/rooms/{{id}}.json'},"
			+ "'delete_configuration':{'incremental_path':'api/v2/rooms/{{id}}.json'}}");

	private static HttpServer server;
	private static String root;
	private static HttpAdapter adapter;

	/**
	 * Lets the JSON be written with single quotes; any apostrophe inside a value would also turn
	 * into a double quote.
	 */
	private static String json(String text) {
		return text.replace('\'', '"');
	}

	@BeforeClass
	public static void start() {
		server = StandInBackend.start(0, "/api/v2", List.of("alice:secret:editor=r"));
		root = "http://127.0.0.1:" + server.getAddress().getPort();
		String base = json("{'base_uri':'" + root + "','configuration':{'body_format':'xml'},'headers':[{'name':'X-App','value':'demo'}],"
				+ "'url_parameters':[{'name':'api_key','value':'k'}],'username':'alice','password':'secret'}");
		adapter = new HttpAdapter.HttpAdapterBuilder(base, OBJECT_LEVEL).createObjectLevelHttpAdapterFromJson();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> map(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void jsonAdapterBuildsARequestPerAction() {
		User user = new User();
		user.setObjectId(new ObjectId("7"));

		// INDEX takes the read section: a GET on the base URI plus its path, with the base api_key
		// merged with the read parameters and Authorization added to the base headers.
		RemoteRequest index = adapter.createRemoteRequest(Actions.INDEX, null);
		assertEquals("GET " + root + "/api/v2/rooms.json", index.getRequestMethod() + " " + index.getPath());
		assertEquals(map("api_key", "k", "name", ""), index.getParameters());
		assertEquals(map("X-App", "demo", "Authorization", BASIC), index.getHeaders());

		RemoteRequest create = adapter.createRemoteRequest(Actions.CREATE, user);
		assertEquals("POST " + root + "/auth/password/callback", create.getRequestMethod() + " " + create.getPath());
		assertEquals(map("X-App", "demo", "X-Op", "create", "Authorization", BASIC), create.getHeaders());
		// createRemoteRequest leaves placeholders as written; only
		// Utility.interpolateRemoteRequest fills them, as the UPDATE and DELETE paths below show
		// with id 7.
		assertEquals("note={{username}}", create.getPayload());

		RemoteRequest update = Utility.interpolateRemoteRequest(adapter.createRemoteRequest(Actions.UPDATE, user));
		assertEquals("PUT " + root + "/api/v2/rooms/7.json", update.getRequestMethod() + " " + update.getPath());
		RemoteRequest destroy = Utility.interpolateRemoteRequest(adapter.createRemoteRequest(Actions.DESTROY, user));
		assertEquals("DELETE " + root + "/api/v2/rooms/7.json", destroy.getRequestMethod() + " " + destroy.getPath());
		RemoteRequest edit = adapter.createRemoteRequest(Actions.EDIT, user);
		assertEquals("GET " + root + "/api/v2/rooms.json", edit.getRequestMethod() + " " + edit.getPath());
	}

	@Test
	public void builderAdapterBuildsAScopedRead() {
		HttpAdapter scoped = new HttpAdapter.HttpAdapterBuilder("127.0.0.1", 3001).scheme("http").path("/api/v2")
				.scopedConfigurationsFromJson("kitchens", json("{'adapter_configuration':{'incremental_path':'rooms.json','body_format':'XML',"
						+ "'incremental_url_parameters':[{'name':'scope','value':'exact_match'},{'name':'name','value':'Kitchen'}],"
						+ "'incremental_headers':[{'name':'X-Scope','value':'k'}]}}"))
				.createAdapter();
		for (RemoteRequest request : new RemoteRequest[] {scoped.createRemoteRequest(Actions.INDEX, null, "kitchens"),
				scoped.createRemoteRequestBuilder("kitchens", RequestMethod.GET, User.class).createRemoteRequest()}) {
			// The scoped INDEX and the scoped builder yield the same request. Its query is the
			// scope name, its parameters and headers come only from the scoped section, and this
			// adapter, built without credentials, adds no Authorization.
			assertEquals("GET http://127.0.0.1:3001/api/v2/rooms.json kitchens", request.getRequestMethod() + " " + request.getPath() + " " + request.getQuery());
			assertEquals(map("scope", "exact_match", "name", "Kitchen"), request.getParameters());
			assertEquals(map("X-Scope", "k"), request.getHeaders());
		}
		// The scoped body_format XML is read back in lower case.
		assertEquals("xml", scoped.getScopedConfigurationsByNameAsConfiguration("kitchens").getBodyFormat());
	}

	@Test
	public void preProcessKeepsOnlyAllowedParameters() {
		RemoteRequest read = adapter.createRemoteRequestBuilder(RequestMethod.GET, User.class).addToParameters(map("group_id", "g", "name", "x")).createRemoteRequest();
		// For GET, group_id, which the read section does not declare, is dropped, name keeps its
		// new value and api_key is added.
		assertEquals(map("api_key", "k", "name", "x"), adapter.preProcessRemoteRequest(read).getParameters());

		RemoteRequest create = adapter.createRemoteRequestBuilder(RequestMethod.POST, User.class).addToParameters(map("query.id", "1", "a", "2")).createRemoteRequest();
		// For POST, query.id is dropped, the undeclared a is kept and api_key is not added.
		assertEquals(map("a", "2"), adapter.preProcessRemoteRequest(create).getParameters());
		// The header is read from create itself, so it is on the object passed in.
		assertEquals(BASIC, create.getHeaders().get("Authorization"));
	}

	@Test
	public void configurationMapsFieldsAndGivesTheBodyFormat() {
		HttpAdapter.Configuration create = adapter.getConfigurationsAsConfiguration("POST");
		// groupId maps to group_id through the create section. A field with no mapping keeps its
		// name, and response names are not changed by request mappings.
		assertEquals("group_id", create.getRequestRemoteFieldName("groupId"));
		assertEquals("name", create.getRequestRemoteFieldName("name"));
		assertEquals("groupId", create.getResponseRemoteFieldName("groupId"));
		assertEquals(HttpAdapter.FORM_ENCODED, create.getBodyFormat());
		// The read section sets no body_format and yields JSON, so the base's xml does not carry
		// over to it.
		assertEquals(HttpAdapter.JSON, adapter.getConfigurationsAsConfiguration("GET").getBodyFormat());
	}

	@Test
	public void headersAndBasicAuthReachTheServer() throws Exception {
		// The login answers only when the Authorization header arrives: the request sends no username field.
		User user = APObject.fetch(adapter.createRemoteRequest(Actions.CREATE, null), User.class);
		assertEquals("alice", user.getUsername());
	}
}
