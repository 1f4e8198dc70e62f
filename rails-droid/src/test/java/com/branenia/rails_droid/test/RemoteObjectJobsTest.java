/*
 * Runs a Room model end to end against a local HTTP back end started for each test. The tests
 * cover save, fetch, scoped queries, a count, a background listing and delete; a parameterised GET
 * read as a list; 401 handling through the auth-failure callback; and swapping the client that
 * RestClientFactory returns. Each test gets a new server on a free port and points
 * RemoteRailsConfig at its /api/v2 base. Teardown stops the server and clears the shared
 * auth-failure callback.
 */
package com.branenia.rails_droid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenia.rails_droid.APFutureCallback;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.RemoteRequestResult;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.http.IRestClient;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.rails_droid.test.models.Room;
import com.branenia.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A RemoteObject of one's own against the stand-in back end: listed, fetched, saved, deleted.
 */
public final class RemoteObjectJobsTest {

    private HttpServer server;
    private String root;

    @Before
    public void start() {
        // Port 0 lets the system choose a free port, which is read back through getAddress(). The
        // list sets up the account that the auth test signs in with.
        server = StandInBackend.start(0, "/api/v2", Arrays.asList("alice:secret:editor=crud"));
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        RemoteRailsConfig.getInstance().setUrl(root + "/api/v2");
    }

    @After
    public void stop() {
        server.stop(0);
        // The callback is static in RestClientFactory, so it must be reset here or it would fire
        // during later tests.
        RestClientFactory.setAuthFailureCallback(null);
    }

    @Test
    public void roomIsSavedListedFetchedAndDeleted() throws Exception {
        Room room = new Room();
        room.setName("Kitchen");
        room.setGroupId("g1");
        // With no objectId yet, save POSTs to the collection URL and copies the server's answer,
        // id included, into this object.
        room.save();
        assertNotNull("the server's id is copied back", room.getObjectId());

        room.setName("Hall");
        // Now that an id is set, this save PUTs to the member URL.
        room.save();
        // A separate fetch reads the server's copy, so these asserts show that the PUT arrived and
        // that group_id maps back to groupId.
        Room fetched = Room.fetch(room.getObjectId().stringify(), Room.class);
        assertEquals("Hall", fetched.getName());
        assertEquals("g1", fetched.getGroupId());

        // The query string is sent as given, and only the renamed room matches it.
        List<Room> matches = Room.fetchWithQuery("scope=exact_match&name=Hall", Room.class);
        assertEquals(1, matches.size());
        // The raw single result is the server's answer as is, here the count "1".
        assertEquals("1", Room.fetchRawSingleResultWithQuery("scope=count", Room.class));

        // The callback completes a future, so the test waits on it with a 5-second limit instead
        // of sleeping.
        CompletableFuture<List<Room>> listed = new CompletableFuture<List<Room>>();
        Room.fetchWithQueryInBackground("scope=all", Room.class, new APFutureCallback<List<Room>>() {
            public void finished(List<Room> rooms, Throwable error) {
                listed.complete(rooms);
            }
        });
        // Room equality compares the listed room with the saved one, here and in the next test.
        assertEquals(room, listed.get(5, TimeUnit.SECONDS).get(0));

        room.delete();
        try {
            // A fetch after delete is answered with 404, which BaseRestClient turns into a
            // RemoteRequestException whose message contains the status.
            Room.fetch(room.getObjectId().stringify(), Room.class);
            fail("a deleted room is gone");
        } catch (RemoteRequestException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void builtRequestCarriesParametersAndReadsTheAnswerAsAList() throws Exception {
        Room room = new Room();
        room.setName("Attic");
        room.save();
        // The builder targets the collection path with scope exact_match and a name parameter, so
        // only the room saved in this test should match.
        RemoteRequest request = RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(Room.class)
            .createRemoteRequestBuilder("exact_match", com.branenia.rails_droid.http.RequestMethod.GET, Room.class)
            .addToParameters("name", "Attic").createRemoteRequest();
        // List.class as the result type makes request read the answer as a list of Room.
        RemoteRequestResult<List<Room>> result = new RemoteRequestResult<List<Room>>(List.class);
        RemoteObject.request(Room.class, request, "", result);
        assertEquals(Arrays.asList(room), result.getItem());
    }

    @Test
    public void unauthorizedAnswerCallsTheAuthFailureCallback() throws Exception {
        CompletableFuture<Throwable> failure = new CompletableFuture<Throwable>();
        // The callback records the error. BaseRestClient calls it on the same thread before
        // throwing, so the future is already done when the exception is caught.
        RestClientFactory.setAuthFailureCallback(new APFutureCallback<Object>() {
            public void finished(Object result, Throwable error) {
                failure.complete(error);
            }
        });
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", "alice");
        params.put("password", "wrong");
        try {
            // The failure callback fires only on 401, so the isDone check also shows that the
            // wrong password was refused with that status.
            RemoteRequest.authenticate(new URI(root + "/auth/password/callback"), params,
                new HashMap<String, String>(), "POST");
            fail("a wrong password is refused");
        } catch (RemoteRequestException expected) {
            assertTrue(failure.isDone());
        }
        params.put("password", "secret");
        // With the right password, the first line of the answer holds the user as JSON.
        String user = RemoteRequest.authenticate(new URI(root + "/auth/password/callback"), params,
            new HashMap<String, String>(), "POST").get(0);
        assertTrue(user.contains("\"username\":\"alice\""));
    }

    @Test
    public void registeredClientsCarryTheRequests() throws Exception {
        List<URI> asked = new ArrayList<URI>();
        // Registering an instance replaces the cached client. This subclass records each URI and
        // then sends as usual.
        RestClientFactory.registerJSONRestClientImplementation(new BaseRestClient() {
            @Override
            public List<String> send(String method, URI uri, String body, Map<String, String> headers)
                throws IOException, RemoteRequestException {
                asked.add(uri);
                return super.send(method, uri, body, headers);
            }
        });
        try {
            // The fresh server has no rooms, so the list is empty. The query goes after '?' on the
            // collection URL, as the next assert checks.
            assertTrue(Room.fetchWithQuery("scope=all", Room.class).isEmpty());
            assertEquals(URI.create(root + "/api/v2/rooms.json?scope=all"), asked.get(0));
            // Registering a class drops the cached instance, so getInstance builds a new
            // BaseRestClient from that class.
            RestClientFactory.registerJSONRestClientImplementation(BaseRestClient.class);
            assertTrue(RestClientFactory.getInstance().getClass() == BaseRestClient.class);
        } finally {
            // Clearing the instance makes the next getInstance build a client again from the last
            // registered class, so the recording subclass does not outlive this test.
            RestClientFactory.registerJSONRestClientImplementation((IRestClient) null);
        }
    }
}
