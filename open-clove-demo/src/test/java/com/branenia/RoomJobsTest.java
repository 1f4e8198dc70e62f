/*
 * Runs Room's remote calls against a new local HTTP server for each test, with APSetup pointed at
 * its /api/v2 base and no cache set up. Rooms are created on the server through room(). Answer
 * turns each background callback into a future that the test waits on, so a reported error makes
 * get() throw. Tests cover setup and debug flags, scoped and paged queries, fetch by id, aggregate
 * counts, save and reload, remote deletes, and requests built by HttpAdapter, including an adapter
 * registered for Room alone that must carry every save and delete.
 */
package com.branenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.branenia.rails_droid.APFutureCallback;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.Actions;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.sdk.APObject;
import com.branenia.sdk.APSDKSetup;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.http.HttpAdapter;
import com.branenia.sdk.open_clove_demo.models.Room;
import com.branenia.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Room's remote calls through the app's setup, against the stand-in back end; no cache. */
public class RoomJobsTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() {
        // Port 0 picks a free port, which is read back on the next line.
        server = StandInBackend.start(0, "/api/v2", List.of());
        // base is kept in a field because the adapter tests build their JSON from it and rewrite
        // its path.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2";
        APSetup.setup();
        APSetup.setBaseUrl(base);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Room room(String name, String group) throws Exception {
        Room room = new Room();
        room.setName(name);
        room.setGroupId(group);
        room.save();
        return room;
    }

    /** Waits for what a background call hands its callback. */
    private static final class Answer<T> extends APFutureCallback<T> {
        /**
         * Each Answer completes once, so a new one is made for every background call.
         */
        final CompletableFuture<T> result = new CompletableFuture<T>();

        @Override
        public void finished(T value, Throwable error) {
            // A null error means success, even when the value is null, as for saves and deletes
            // where only completion matters.
            if (error == null) {
                result.complete(value);
            } else {
                result.completeExceptionally(error);
            }
        }

        T get() throws Exception {
            // The ten-second bound turns a callback that never arrives into a TimeoutException
            // instead of a hung test.
            return result.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void setupPointsEveryRequestAtTheBaseUrlAndDebugIsOneFlag() throws Exception {
        // The auth URL is fixed by APSetup.setup(), while the app URL follows setBaseUrl.
        assertEquals(URI.create("https://demo-backend.example/auth/password/callback"), Config.getInstance().getAuthUrl());
        assertEquals(URI.create(base), Config.getInstance().getAppUrl());
        APSetup.enableDebugMode();
        // Enabling debug sets both the APSDKSetup and the Config flag; disabling clears both.
        assertTrue(APSDKSetup.DEBUG_MODE && Config.DEBUG_MODE);
        APSetup.disableDebugMode();
        assertTrue(!APSDKSetup.DEBUG_MODE && !Config.DEBUG_MODE);
        room("Kitchen", "g1");
        // The test expects a background aggregate to complete even after shutdownServices;
        // aggregates come back as strings, hence "1".
        APSetup.shutdownServices();
        Answer<String> count = new Answer<String>();
        Room.aggregateQueryInBackground(Room.Scopes.COUNT, null, count);
        assertEquals("1", count.get());
    }

    @Test
    public void queryByScopeParamsAndPage() throws Exception {
        room("Kitchen", "g1");
        room("Hall", "g1");
        room("Attic", "g2");
        Map<String, String> groupOne = Collections.singletonMap("group_id", "g1");
        assertEquals(3, Room.query(Room.Scopes.ALL).size());
        assertEquals(2, Room.query(Room.Scopes.EXACT_MATCH, groupOne).size());
        List<Room> page = Room.query(Room.Scopes.ALL, null, 1, 1);
        // Offset 1 with limit 1 gives the second room created, so this relies on the server
        // listing rooms in creation order.
        assertEquals("Hall", page.get(0).getName());
        assertEquals(1, page.size());

        Answer<List<Room>> later = new Answer<List<Room>>();
        // queryInBackground returns the cached list at once; with no cache that list is empty, and
        // the server's result comes through the callback.
        List<Room> cached = Room.queryInBackground(Room.Scopes.EXACT_MATCH, groupOne, later);
        assertTrue("no cache set up: nothing at once", cached.isEmpty());
        assertEquals(2, later.get().size());
    }

    @Test
    public void fetchById() throws Exception {
        Room kitchen = room("Kitchen", "g1");
        // equals compares every field plus the object id, so the fetched room must match all of
        // them.
        assertEquals(kitchen, Room.fetch(kitchen.getObjectId().stringify()));
        Answer<Room> later = new Answer<Room>();
        Room.fetchInBackground(kitchen.getObjectId().stringify(), later);
        assertEquals(kitchen, later.get());
    }

    @Test
    public void aggregateCounts() throws Exception {
        room("Kitchen", "g1");
        room("Attic", "g2");
        assertEquals("2", Room.aggregateQuery(Room.Scopes.COUNT, null));
        Answer<String> later = new Answer<String>();
        Room.aggregateQueryInBackground(Room.Scopes.COUNT_EXACT_MATCH, Collections.singletonMap("group_id", "g2"), later);
        assertEquals("1", later.get());
    }

    @Test
    public void saveCreatesThenUpdatesAndReloads() throws Exception {
        Room kitchen = room("Kitchen", "g1");
        assertNotNull("the server's id is copied back", kitchen.getObjectId());
        kitchen.setDesc("with a table");
        // A second save on a room that has an id updates it instead of creating another, so the
        // count stays 1.
        kitchen.save();
        assertEquals(1, Room.query(Room.Scopes.ALL).size());

        Room copy = Room.fetch(kitchen.getObjectId().stringify());
        copy.setName("Big kitchen");
        Answer<Object> saved = new Answer<Object>();
        copy.saveInBackground(saved);
        saved.get();
        // reload replaces local fields with the server's, picking up the name saved through the
        // fetched copy while keeping desc.
        kitchen.reload();
        assertEquals("Big kitchen", kitchen.getName());
        assertEquals("with a table", kitchen.getDesc());
    }

    @Test
    public void deleteRemotely() throws Exception {
        Room kitchen = room("Kitchen", "g1");
        Room hall = room("Hall", "g1");
        // One delete runs in the foreground and one in the background; both must reach the server
        // for the count to be "0".
        kitchen.delete();
        Answer<Object> deleted = new Answer<Object>();
        hall.deleteInBackground(deleted);
        deleted.get();
        assertEquals("0", Room.aggregateQuery(Room.Scopes.COUNT, null));
        try {
            Room.fetch(kitchen.getObjectId().stringify());
            fail("a deleted room is gone");
        } catch (RemoteRequestException expected) {
            // Fetching a deleted id gives a RemoteRequestException whose message contains the 404
            // status.
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    @Test
    public void httpAdapterRequestsGoThroughApObject() throws Exception {
        room("Kitchen", "g1");
        room("Attic", "g2");
        // The scoped configuration by_group requests rooms.json with scope exact_match and
        // group_id g2, so only Attic matches.
        String scoped = "{\"adapter_configuration\":{\"incremental_path\":\"rooms.json\","
            + "\"incremental_url_parameters\":[{\"name\":\"scope\",\"value\":\"exact_match\"},{\"name\":\"group_id\",\"value\":\"g2\"}]}}";
        HttpAdapter adapter = new HttpAdapter.HttpAdapterBuilder("{\"base_uri\":\"" + base + "\"}", "{}")
            .scopedConfigurationsFromJson("by_group", scoped).createObjectLevelHttpAdapterFromJson();

        // The third argument picks the scoped configuration by its name.
        RemoteRequest request = adapter.createRemoteRequest(Actions.INDEX, new Room(), "by_group");
        List<Room> rooms = APObject.query(request, null, null, Room.class);
        assertEquals("Attic", rooms.get(0).getName());
        assertEquals(1, rooms.size());

        Answer<List<Room>> later = new Answer<List<Room>>();
        APObject.queryInBackground(adapter.createRemoteRequest(Actions.INDEX, new Room(), "by_group"), Room.class, later);
        assertEquals("Attic", later.get().get(0).getName());
    }

    @Test
    public void anAdapterRegisteredForRoomCarriesItsSavesAndDeletes() throws Exception {
        // The default base URL is moved to a path the server does not serve, so the requests
        // expected to succeed must go through the adapter's base_uri.
        APSetup.setBaseUrl(base.replace("/api/v2", "/not/served"));
        String routes = "{\"read_configuration\":{\"incremental_path\":\"rooms.json\"},"
            + "\"create_configuration\":{\"incremental_path\":\"rooms.json\"},"
            + "\"update_configuration\":{\"incremental_path\":\"rooms/{{id}}.json\"},"
            + "\"delete_configuration\":{\"incremental_path\":\"rooms/{{id}}.json\"}}";
        // The X-App header is set on the adapter, so the recording client sees "demo" only for
        // requests the adapter built.
        HttpAdapter adapter = new HttpAdapter.HttpAdapterBuilder("{\"base_uri\":\"" + base + "\","
            + "\"headers\":[{\"name\":\"X-App\",\"value\":\"demo\"}]}", routes).createObjectLevelHttpAdapterFromJson();
        List<String> sent = new CopyOnWriteArrayList<String>();
        // The recording client logs method and X-App header, then sends as usual; the list is
        // CopyOnWriteArrayList because background calls add to it from other threads.
        RestClientFactory.registerJSONRestClientImplementation(new BaseRestClient() {
            @Override
            public List<String> send(String method, URI uri, String body, Map<String, String> headers)
                    throws IOException, RemoteRequestException {
                sent.add(method + " " + headers.get("X-App"));
                return super.send(method, uri, body, headers);
            }
        });
        RemoteRailsConfig config = RemoteRailsConfig.getInstance();
        config.setRouterAdapter(Room.class, adapter);
        try {
            Room kitchen = room("Kitchen", "g1");
            kitchen.setName("Big kitchen");
            kitchen.save();
            Answer<Object> created = new Answer<Object>();
            new Room().saveInBackground(created);
            created.get();
            kitchen.setDesc("long");
            Answer<Object> updated = new Answer<Object>();
            kitchen.saveInBackground(updated);
            updated.get();
            List<Room> rooms = APObject.query(adapter.createRemoteRequest(Actions.INDEX, new Room()), null, null, Room.class);
            // The first listed room is the kitchen with both updates; the second is the empty Room
            // saved in the background.
            assertEquals("Big kitchen long", rooms.get(0).getName() + " " + rooms.get(0).getDesc());
            assertEquals(2, rooms.size());
            rooms.get(1).delete();
            Answer<Object> deleted = new Answer<Object>();
            kitchen.deleteInBackground(deleted);
            deleted.get();
            assertTrue(APObject.query(adapter.createRemoteRequest(Actions.INDEX, new Room()), null, null, Room.class).isEmpty());
            // Expected order: kitchen created (POST), renamed (PUT), empty room created (POST),
            // kitchen desc updated (PUT), listing (GET), two deletes, then the final listing.
            assertEquals(List.of("POST demo", "PUT demo", "POST demo", "PUT demo", "GET demo", "DELETE demo", "DELETE demo", "GET demo"), sent);
            assertSame(config.getDefaultRouterAdapter(), RemoteRailsConfig.getRouterAdapterByClassOrUseDefaultAdapter(APObject.class));
        } finally {
            // The finally block restores the default adapter and client class even when an
            // assertion fails, so later tests are not routed through this adapter or the recording
            // client.
            config.setRouterAdapter(Room.class, config.getDefaultRouterAdapter());
            RestClientFactory.registerJSONRestClientImplementation(BaseRestClient.class);
        }
    }
}
