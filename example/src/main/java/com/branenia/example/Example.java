/*
 * Drives the SDK end to end against the back end whose API URL is the first argument. It sets the
 * SDK up, then creates, updates, queries, counts, fetches and deletes Room records, logs a user in
 * and out through AuthManager, and finally registers a device, subscribes it to a channel and
 * sends a push. Every step prints its result through print, which turns rooms into JSON. Push
 * calls answer through callbacks, so each gets its own Answer that main blocks on. APSetup.setup
 * and setBaseUrl run before any model call, and shutdownServices runs last.
 */
package com.branenia.example;

import com.branenia.APSetup;
import com.branenia.rails_droid.APFutureCallback;
import com.branenia.sdk.acl.AuthManager;
import com.branenia.sdk.open_clove_demo.models.Room;
import com.branenia.sdk.push.PushNotification;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the remote jobs against a back end (the stand-in in stubs/ on this machine):
 * {@code Example [baseUrl [username password]]}, baseUrl such as http://127.0.0.1:3001/api/v2.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // Without arguments the default local URL is used. Username and password come from args
        // only when all three arguments are present, so with exactly two the second is ignored.
        String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:3001/api/v2";
        URI base = URI.create(baseUrl);
        String root = base.getScheme() + "://" + base.getAuthority();

        APSetup.setup();
        APSetup.setBaseUrl(baseUrl);

        Room kitchen = new Room();
        kitchen.setName("Kitchen");
        kitchen.setGroupId("g1");
        kitchen.setDate(new Date());
        kitchen.save();
        print("created", kitchen);
        Room hall = new Room();
        hall.setName("Hall");
        hall.setGroupId("g2");
        hall.save();
        print("created", hall);

        kitchen.setDesc("now with a table");
        kitchen.save();
        print("updated", kitchen);

        Map<String, String> groupOne = Collections.singletonMap("group_id", "g1");
        print("all", Room.query(Room.Scopes.ALL));
        print("exact_match group_id=g1", Room.query(Room.Scopes.EXACT_MATCH, groupOne));
        print("all, offset 1 limit 1", Room.query(Room.Scopes.ALL, null, 1, 1));
        print("count", Room.aggregateQuery(Room.Scopes.COUNT, null));
        print("count_exact_match group_id=g1", Room.aggregateQuery(Room.Scopes.COUNT_EXACT_MATCH, groupOne));
        // stringify is called on kitchen's object id, so the earlier save must have filled it in;
        // a null id would throw here.
        print("fetched", Room.fetch(kitchen.getObjectId().stringify()));

        kitchen.delete();
        print("deleted; count now", Room.aggregateQuery(Room.Scopes.COUNT, null));

        AuthManager auth = new AuthManager.Builder(ExampleUser.class)
            .useBraneNiaAuth(args.length > 2 ? args[1] : "alice", args.length > 2 ? args[2] : "secret")
            .setAuthUrl(root + "/auth/password/callback").setDeauthUrl(root + "/auth/signout").build();
        print("logged in", auth.authenticate());
        // The cast matches the class handed to the Builder; a different class there would make it
        // throw ClassCastException.
        ExampleUser user = (ExampleUser) auth.getUser();
        print("user", user.getUsername() + " with roles " + user.getRoles().keySet());
        auth.deauthenticate();
        print("logged out", !auth.getIsAuthenticated());

        Answer registered = new Answer();
        PushNotification.registerDevice("device-1", registered);
        print("device registered", registered.get());
        Answer subscribed = new Answer();
        PushNotification.subscribeToChannel("news", "device-1", PushNotification.Provider.ANDROID, subscribed);
        print("subscribed", subscribed.get());
        Answer sent = new Answer();
        PushNotification.sendMessage("news", "Hello from the example", null, null, sent);
        print("push sent", sent.get());

        APSetup.shutdownServices();
    }

    /** Rooms are printed as the JSON of their fields. */
    private static void print(String what, Object value) {
        if (value instanceof Room) {
            value = ((Room) value).toJson();
        } else if (value instanceof List) {
            List<String> rooms = new ArrayList<String>();
            for (Object room : (List<?>) value) {
                rooms.add(((Room) room).toJson());
            }
            value = rooms;
        }
        System.out.println(what + ": " + value);
    }

    /** Waits for a push answer. */
    private static final class Answer extends APFutureCallback<String> {
        private final CompletableFuture<String> answer = new CompletableFuture<String>();

        @Override
        public void finished(String result, Throwable error) {
            if (error != null) {
                answer.completeExceptionally(error);
            } else {
                answer.complete(result);
            }
        }

        String get() throws Exception {
            // Waits at most ten seconds. A late answer throws TimeoutException, and an error
            // passed to finished comes back wrapped in ExecutionException.
            return answer.get(10, TimeUnit.SECONDS);
        }
    }
}
