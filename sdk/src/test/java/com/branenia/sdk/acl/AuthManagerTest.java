/*
 * Runs AuthManager against a local HTTP server holding one seeded account, covering password and
 * Basic login, the callback forms, the deprecated Config-driven forms and the rules isAuthorized
 * applies. Several tests change the credentials of an AuthManager they already built by calling
 * builder again without build(), relying on that shared instance.
 */
package com.branenia.sdk.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteObject;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.sdk.Await;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.models.User;
import com.branenia.stubs.StandInBackend;
import com.google.gson.annotations.Expose;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builders share one AuthManager per user class, so each test logs in with its own class.
 */
public class AuthManagerTest {

	public static class CallbackUser extends User {}
	public static class DeprecatedUser extends User {}
	public static class BasicUser extends User {}

	/** A login attempt whose exposed fields are sent as the credentials. */
	public static class Login extends RemoteObject {
		@Expose private String username;
		@Expose private String password;

		public Login() {}

		Login(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public String getUsername() { return username; }
		public String getPassword() { return password; }
		@Override public ObjectId getObjectId() { return null; }
		@Override public void setObjectId(ObjectId id) {}
	}

	/** Lets editors read. */
	public static class Document extends RemoteObject implements IAuthorizable {
		@Override public Map<String, Role> getRoles() { return roles(new Role("editor", true, false, false, false)); }
		@Override public ObjectId getObjectId() { return null; }
		@Override public void setObjectId(ObjectId id) {}
	}

	private static HttpServer server;
	private static String root;

	@BeforeClass
	public static void start() {
		// Port 0 lets the system pick a free port; root is then built from the port the server
		// actually bound.
		server = StandInBackend.start(0, "/api/v2", List.of("alice:secret:editor=cru,viewer=r"));
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/**
	 * Both auth URLs point at the local server. Callers that only adjust credentials skip build().
	 */
	private static AuthManager.Builder builder(Class<? extends RemoteObject> clazz) throws Exception {
		return new AuthManager.Builder(clazz).setAuthUrl(root + "/auth/password/callback").setDeauthUrl(root + "/auth/signout");
	}

	/**
	 * Keys each role by its name, so of two roles with the same name the later one wins.
	 */
	static Map<String, Role> roles(Role... roles) {
		Map<String, Role> map = new HashMap<String, Role>();
		for (Role role : roles) {
			map.put(role.getName(), role);
		}
		return map;
	}

	private static IAuthorizable allow(Role... allowed) {
		return () -> roles(allowed);
	}

	@Test
	public void logsInWithPasswordGetsRolesAndLogsOut() throws Exception {
		AuthManager auth = builder(User.class).useBraneNiaAuth("alice", "wrong").build();
		// A wrong password makes authenticate throw rather than return false; the exception
		// message carries the 401 status, and no user is set.
		RemoteRequestException refused = assertThrows(RemoteRequestException.class, auth::authenticate);
		assertTrue(refused.getMessage(), refused.getMessage().contains("401"));
		assertNull(auth.getUser());

		// No build() here: the builder works on the AuthManager already held by auth, so the
		// corrected password and the extra remember_me parameter apply to it, and the next
		// authenticate succeeds.
		builder(User.class).useBraneNiaAuth("alice", "secret").addParameter("remember_me", "1");
		assertTrue(auth.authenticate());
		User user = (User) auth.getUser();
		assertEquals("alice", user.getUsername());
		// The user, its server-given id and its roles all come from the login response.
		assertEquals("1", user.getObjectId().stringify());
		assertTrue(user.getRoles().get("editor").getCanUpdate());
		assertFalse(user.getRoles().get("editor").getCanDelete());
		assertTrue(user.getRoles().get("viewer").getCanRead());

		// authorization over the roles the server gave
		assertTrue(auth.isAuthorized(allow(new Role("editor", false, false, true, false)), AllowedAction.UPDATE));
		assertTrue(auth.isAuthorized(Document.class, AllowedAction.READ));
		// A refusal shows as UnauthorizedException, not as a false result. This editor role lacks
		// only its last flag, and DELETE is refused.
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(allow(new Role("editor", true, true, true, false)), AllowedAction.DELETE));

		auth.deauthenticate();
		assertFalse(auth.getIsAuthenticated());
		assertNull(auth.getUser());
	}

	@Test
	public void logsInAndOutWithCallbacks() throws Exception {
		AuthManager auth = builder(CallbackUser.class).useBraneNiaAuth("alice", "secret").build();
		Await<IAuthenticatable> in = new Await<IAuthenticatable>();
		auth.authenticate(in);
		assertEquals("alice", ((User) in.get()).getUsername());

		Await<Void> out = new Await<Void>();
		auth.deauthenticate(out);
		out.get();
		assertNull(auth.getUser());

		// Again without build(): the shared manager now sends a bad password, so the failure goes
		// to the callback and no user is kept.
		builder(CallbackUser.class).useBraneNiaAuth("alice", "nope");
		Await<IAuthenticatable> refused = new Await<IAuthenticatable>();
		auth.authenticate(refused);
		assertTrue(refused.error() instanceof RemoteRequestException);
		assertNull(auth.getUser());
	}

	@Test
	public void deprecatedFormsUseConfigUrlsAndClass() throws Exception {
		// The deprecated no-argument Builder takes the user class and both URLs from Config, a
		// singleton, so these settings outlast this test.
		Config.getInstance().setAuthenticatableObjectClazz(DeprecatedUser.class);
		Config.getInstance().setAuthUrl(root + "/auth/password/callback");
		Config.getInstance().setDeauthUrl(root + "/auth/signout");
		AuthManager auth = new AuthManager.Builder().build();
		assertTrue(auth.authenticateUser("alice", "secret"));
		assertTrue(auth.getUser() instanceof DeprecatedUser);

		Await<String> again = new Await<String>();
		auth.authenticateUser("alice", "secret", again);
		// The deprecated callback forms report a plain success string instead of the user.
		assertEquals("success", again.get());

		Await<String> refused = new Await<String>();
		// A Login object supplies the credentials; the wrong password again reaches the callback
		// as RemoteRequestException.
		auth.authenticateUser(new Login("alice", "nope"), refused);
		assertTrue(refused.error() instanceof RemoteRequestException);

		Await<String> out = new Await<String>();
		auth.deauthenticateUser(out);
		assertEquals("success", out.get());
		assertFalse(auth.getIsAuthenticated());
	}

	@Test
	public void logsInWithBasicAuth() throws Exception {
		AuthManager auth = builder(BasicUser.class).useBasicAuth("alice", "secret").build();
		assertTrue(auth.authenticate());
		assertEquals("alice", ((User) auth.getUser()).getUsername());
	}

	@Test
	public void isAuthorizedFollowsItsRules() throws Exception {
		AuthManager auth = new AuthManager();
		// A fresh manager is not logged in, and roles that are null allow every action.
		assertTrue(auth.isAuthorized(() -> null, AllowedAction.DELETE));

		// While not logged in, the role named Unauthenticated Default decides, and an empty role
		// map refuses even READ.
		IAuthorizable guestsRead = allow(new Role("Unauthenticated Default", true, false, false, false));
		assertTrue(auth.isAuthorized(guestsRead, AllowedAction.READ));
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(guestsRead, AllowedAction.CREATE));
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(allow(), AllowedAction.READ));

		// Once the manager is marked authenticated with no user object, the role named
		// Authenticated Without Role Default decides, and an empty map now allows every action.
		auth.setAuthenticated(true);
		assertTrue(auth.isAuthorized(allow(new Role("Authenticated Without Role Default", false, false, true, false)), AllowedAction.UPDATE));
		assertTrue(auth.isAuthorized(allow(), AllowedAction.DELETE));

		IAuthorizable editorsRead = allow(new Role("editor", true, false, false, false), new Role("viewer", false, false, false, false));
		// A user whose roles are null is refused even though the object grants editors read.
		auth.setAuthenticatableObject(() -> null);
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(editorsRead, AllowedAction.READ));

		// The grant comes from the object's entry for a role the user holds, not from the user's
		// own flags. Holding only viewer with every flag set, the user is refused read because the
		// object's viewer entry grants nothing.
		auth.setAuthenticatableObject(() -> roles(new Role("viewer", true, true, true, true)));
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(editorsRead, AllowedAction.READ));
		// Holding editor, even with all-false flags of its own, gets the object's editor read, but
		// not update, which that entry does not grant.
		auth.setAuthenticatableObject(() -> roles(new Role("viewer", false, false, false, false), new Role("editor", false, false, false, false)));
		assertTrue(auth.isAuthorized(editorsRead, AllowedAction.READ));
		assertThrows(UnauthorizedException.class, () -> auth.isAuthorized(editorsRead, AllowedAction.UPDATE));
	}
}
