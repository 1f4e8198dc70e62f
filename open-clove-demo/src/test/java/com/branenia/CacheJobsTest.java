/*
 * Runs the greenDAO-backed Room cache under Robolectric. Each test starts its own HTTP server,
 * points APSetup at it, opens the ORM on a file store and empties the Room cache. Tests create
 * rooms on the server with room(), then run remote queries and fetches that are expected to write
 * cache rows. They check the cache's reads, writes and deletes both through Room and against the
 * raw tables reached through dao(). tearDown restores the OVERWRITE strategy, closes the ORM and
 * stops the server, so a test that changes strategy or store type does not carry that into the
 * next test.
 */
package com.branenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branenia.localhost.open_clove_demo.dao.APCachedRequest;
import com.branenia.localhost.open_clove_demo.dao.APCachedRequestDao;
import com.branenia.localhost.open_clove_demo.dao.DaoSession;
import com.branenia.rails_droid.APFutureCallback;
import com.branenia.sdk.APSDKSetup;
import com.branenia.sdk.cache.DBStoreType;
import com.branenia.sdk.cache.IAPCachedRequest;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.open_clove_demo.models.Room;
import com.branenia.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The greenDAO cache on Robolectric's SQLite, fed by the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * Kept as a string so the same value can build each room's Date in room() and also serve as
     * the date predicate for fetchInCacheWithPredicates.
     */
    private static final String DATE = "2026-12-17T19:39:01Z";

    private HttpServer server;

    @Before
    public void setUp() {
        // Port 0 lets the system pick a free port, which is read back from server.getAddress() two
        // lines below.
        server = StandInBackend.start(0, "/api/v2", List.of());
        APSetup.setup();
        // The base URL reuses the /api/v2 prefix the server was started with, so requests reach
        // its handlers.
        APSetup.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2");
        APSetup.setDBStoreType(DBStoreType.FILE);
        APSetup.setupOrm(RuntimeEnvironment.getApplication());
        // A file store keeps rows between tests, so each test starts by clearing the Room cache.
        Room.deleteAllInCache();
    }

    @After
    public void tearDown() {
        Config.getInstance().setCacheStrategy(Config.CacheStrategy.OVERWRITE);
        APSetup.disableOrm();
        server.stop(0);
    }

    /**
     * save() goes to the server and fills in the object id; the tests expect it to leave no cache
     * row, which is why each test queries or fetches before reading the cache.
     */
    private static Room room(String name, String group) throws Exception {
        Room room = new Room();
        room.setName(name);
        room.setGroupId(group);
        room.setDate(Date.from(java.time.Instant.parse(DATE)));
        room.save();
        return room;
    }

    /**
     * A TreeSet makes the checks ignore result order, and Set equality lets it compare to Set.of;
     * duplicate names collapse into one entry.
     */
    private static Set<String> names(List<Room> rooms) {
        Set<String> names = new TreeSet<String>();
        for (Room room : rooms) {
            names.add(room.getName());
        }
        return names;
    }

    /**
     * Casts the raw session to the generated DaoSession so tests can count and read the room,
     * request and link tables directly.
     */
    private static DaoSession dao() {
        return (DaoSession) APSDKSetup.getCacheManager().getDAOSession().getRaw();
    }

    @Test
    public void setupOrmStoreTypesAndDisableOrm() throws Exception {
        String id = room("Kitchen", "g1").getObjectId().stringify();
        // With the ORM on, this fetch writes the room's row to the file store.
        Room.fetch(id);
        APSetup.disableOrm();
        // Once the ORM is disabled, remote calls still answer but cache reads come back empty.
        assertTrue(Room.loadAllInCache().isEmpty());
        assertEquals("Kitchen", Room.fetch(id).getName());
        assertEquals(1, Room.query(Room.Scopes.ALL).size());
        assertTrue(Room.fetchInCacheWithScopePredicate(Room.Scopes.ALL).isEmpty());

        APSetup.setupOrm(RuntimeEnvironment.getApplication());
        assertEquals(1, Room.loadAllInCache().size()); // the file kept the row, later writes were skipped

        // Switching to MEMORY gives a new, empty store even though the file still holds a row; a
        // fetch then fills it again.
        APSetup.setDBStoreType(DBStoreType.MEMORY);
        assertEquals(DBStoreType.MEMORY, APSetup.getDBStoreType());
        APSetup.setupOrm(RuntimeEnvironment.getApplication());
        assertTrue(Room.loadAllInCache().isEmpty());
        Room.fetch(id);
        assertEquals("Kitchen", Room.fetchInCacheWithObjectIdPredicate(id).get(0).getName());
    }

    @Test
    public void queriesAndSavesWriteTheCache() throws Exception {
        Room kitchen = room("Kitchen", "g1");
        String id = kitchen.getObjectId().stringify();
        room("Hall", "g1");
        Room.query(Room.Scopes.ALL);
        Room.query(Room.Scopes.ALL);
        List<APCachedRequest> requests = dao().getAPCachedRequestDao().loadAll();
        // Each query adds its own APCachedRequest record even when the scope repeats, so the two
        // queries give two records; index 1 is the later one.
        assertEquals(2, requests.size());
        assertEquals("all", requests.get(1).getScope());
        assertEquals("room", requests.get(1).getType());
        assertEquals("scope=all", requests.get(1).getParameter());
        List<com.branenia.localhost.open_clove_demo.dao.Room> rows = dao().getRoomDao().loadAll();
        assertEquals(2, rows.size()); // the second query updated the rows in place
        assertEquals("all", rows.get(0).getScope());
        assertEquals(requests.get(1).getId(), rows.get(0).getApCachedRequestId());
        assertEquals(4, dao().getAPObjectsAPCachedRequestsDao().count());

        kitchen.setName("Den");
        // updateInCache rewrites the row found by object id, so the next fetch by id sees the new
        // name.
        kitchen.updateInCache();
        assertEquals("Den", Room.fetchInCacheWithObjectIdPredicate(id).get(0).getName());

        kitchen.saveInCache("mine"); // OVERWRITE replaces the stored row
        assertEquals(1, Room.fetchInCacheWithObjectIdPredicate(id).size());
        // Under INSERT, saving again adds a second row for the same id instead of replacing it,
        // hence 2.
        Config.getInstance().setCacheStrategy(Config.CacheStrategy.INSERT);
        kitchen.saveInCache();
        assertEquals(2, Room.fetchInCacheWithObjectIdPredicate(id).size());

        IAPCachedRequest picked = APSDKSetup.getCacheManager().createAPCachedRequest();
        picked.setScope("picked");
        picked.setType("room");
        picked.set_cacheUpdatedAt(new Date());
        // The hand-built request is saved before any room is linked to it.
        APSDKSetup.getCacheManager().saveAPCachedRequest(picked);
        room("Attic", "g2").saveInCacheWithRequest(picked);
        // Only Attic is linked to this request, so rooms cached under the other requests are not
        // returned.
        assertEquals(Set.of("Attic"), names(Room.fetchInCacheWithAPCachedRequestPredicate(picked)));
    }

    @Test
    public void cacheReadsFindPageAndFilter() throws Exception {
        room("Kitchen", "g1");
        String hall = room("Hall", "g1").getObjectId().stringify();
        room("Attic", "g2");
        Room.query(Room.Scopes.ALL);
        Thread.sleep(5); // the newest request of a scope wins
        Room.query(Room.Scopes.EXACT_MATCH, Map.of("group_id", "g1"));

        // Five results came back over the two queries (3 plus 2), but rows are kept per room, so
        // there are 3.
        assertEquals(3, Room.loadAllInCache().size());
        assertEquals("Hall", Room.fetchInCacheWithObjectIdPredicate(hall).get(0).getName());
        assertEquals(3, Room.fetchInCacheWithScopePredicate(Room.Scopes.ALL).size());
        // Offset 2 with limit 5 over three rows leaves one.
        assertEquals(1, Room.fetchInCacheWithScopePredicate(Room.Scopes.ALL, 2, 5).size());
        assertEquals(Set.of("Hall", "Kitchen"), names(Room.fetchInCacheWithScopePredicate(Room.Scopes.ALL, Map.of("group_id", "g1"), 0, 5)));
        assertEquals(Set.of("Hall"), names(Room.fetchInCacheWithParameterPredicate(Room.Scopes.EXACT_MATCH, Map.of("name", "Hall"))));
        // unique() holds here because only one exact_match request exists so far.
        APCachedRequest exact = dao().getAPCachedRequestDao().queryBuilder().where(APCachedRequestDao.Properties.Scope.eq("exact_match")).unique();
        assertEquals(Set.of("Hall", "Kitchen"), names(Room.fetchInCacheWithAPCachedRequestPredicate(exact)));
        // Offset 1 with limit 2 over the three rooms of the latest all request gives 2.
        assertEquals(2, Room.fetchInCacheWithLatestAPCachedRequestPredicate(Room.Scopes.ALL, null, 1, 2).size());
        // Without a scope only the newest request (exact_match, g1) counts.
        assertEquals(2, Room.fetchInCacheWithPredicates(Map.of("date", DATE)).size());
        // Attic belongs to group g2, which is outside the newest request, so nothing matches.
        assertTrue(Room.fetchInCacheWithPredicates(Map.of("name", "Attic")).isEmpty());
        // The test expects an empty list, not an exception, for a date that does not parse and for
        // a key that is no Room field.
        assertTrue(Room.fetchInCacheWithPredicates(Map.of("date", "soon")).isEmpty());
        assertTrue(Room.fetchInCacheWithPredicates(Map.of("colour", "red")).isEmpty());

        // In the background: the cached matches at once, the server's list later, then cached too.
        CompletableFuture<List<Room>> later = new CompletableFuture<List<Room>>();
        // The cached match is returned at once, and the callback later receives the server's list.
        List<Room> atOnce = Room.queryInBackground(Room.Scopes.EXACT_MATCH, Map.of("name", "Hall"), new APFutureCallback<List<Room>>() {
            public void finished(List<Room> rooms, Throwable error) {
                later.complete(rooms);
            }
        });
        assertEquals(Set.of("Hall"), names(atOnce));
        assertEquals(Set.of("Hall"), names(later.get(10, TimeUnit.SECONDS)));
        // The background query added a third request record, so its result was cached as well.
        assertEquals(3, dao().getAPCachedRequestDao().count());
    }

    @Test
    public void cacheDeletes() throws Exception {
        Room kitchen = room("Kitchen", "g1");
        String hall = room("Hall", "g1").getObjectId().stringify();
        Room pantry = room("Pantry", "g1");
        Room cellar = room("Cellar", "g2");
        Room.query(Room.Scopes.EXACT_MATCH, Map.of("group_id", "g1"));
        // The query's request is the only record at this point, so index 0 is that request.
        APCachedRequest exact = dao().getAPCachedRequestDao().loadAll().get(0);
        pantry.deleteInCache();
        cellar.saveInCache("loft"); // a new row takes no deleted row's id, nor its links
        // Pantry is gone, and Cellar is saved under loft, which is outside exact_match.
        assertEquals(Set.of("Hall", "Kitchen"), names(Room.fetchInCacheWithScopePredicate("exact_match")));
        assertEquals(Set.of("Hall", "Kitchen"), names(Room.fetchInCacheWithAPCachedRequestPredicate(exact)));

        kitchen.deleteInCache();
        assertTrue(Room.fetchInCacheWithObjectIdPredicate(kitchen.getObjectId().stringify()).isEmpty());
        // Deleting by id through the static method has the same effect as the instance
        // deleteInCache.
        Room.deleteAllInCacheWithObjectIdPredicate(hall);
        assertEquals(Set.of("Cellar"), names(Room.loadAllInCache()));
        Room.deleteAllInCacheWithScopePredicate("exact_match");
        // Deleting the exact_match scope leaves Cellar's loft row.
        assertEquals(1, Room.loadAllInCache().size());
        Room.deleteAllInCacheWithScopePredicate("loft");
        assertTrue(Room.loadAllInCache().isEmpty());

        Room.query(Room.Scopes.ALL);
        // deleteAllInCache empties the room rows, the request records and the link rows, so the
        // sum is 0.
        Room.deleteAllInCache();
        assertEquals(0, dao().getRoomDao().count() + dao().getAPCachedRequestDao().count() + dao().getAPObjectsAPCachedRequestsDao().count());
    }
}
