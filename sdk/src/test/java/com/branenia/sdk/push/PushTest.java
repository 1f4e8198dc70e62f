package com.branenia.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.sdk.Await;
import com.branenia.sdk.config.Config;
import com.branenia.stubs.StandInBackend;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PushTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() {
		server = StandInBackend.start(0, "/api/v2", List.of());
		String root = "http://127.0.0.1:" + server.getAddress().getPort();
		Config.getInstance().setBaseUrl(root + "/api/v2");
		Config.getInstance().setSubscribeUrl(root + "/push/subscribe");
		Config.getInstance().setUnsubscribeUrl(root + "/push/unsubscribe");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String answer(Await<String> callback) throws Exception {
		return callback.get().replaceAll("\\s", "");
	}

	@Test
	public void registersSubscribesSendsAndUnsubscribes() throws Exception {
		Await<String> registered = new Await<String>();
		PushNotification.registerDevice("tok1", registered);
		assertTrue(answer(registered), answer(registered).contains("\"identifier\":\"tok1\",\"provider_name\":\"Google\""));

		Await<String> subscribed = new Await<String>();
		PushNotification.subscribeToChannel("news", "tok2", PushNotification.Provider.IOS, subscribed);
		assertEquals("{\"channel\":\"news\",\"subscribers\":[\"tok2\"]}", answer(subscribed));

		IOSNotificationData ios = new IOSNotificationData();
		ios.setAlert("Hello");
		ios.setBadge("3");
		AndroidNotificationData android = new AndroidNotificationData();
		android.setCollapseKey("k");
		Await<String> sent = new Await<String>();
		PushNotification.sendMessage("news", "hi", ios, android, sent);
		String message = answer(sent);
		assertTrue(message, message.contains("\"payload\":\"hi\",\"sent_to\":[\"tok2\"]"));
		assertTrue(message, message.contains("\"apple_alert\":\"Hello\"") && message.contains("\"google_collapseKey\":\"k\""));

		Await<String> unsubscribed = new Await<String>();
		PushNotification.unsubscribeFromChannel("news", "tok2", unsubscribed);
		assertEquals("{\"channel\":\"news\",\"subscribers\":[]}", answer(unsubscribed));
	}

	@Test
	public void refusedPushCallReachesTheCallbackAsFailure() throws Exception {
		Await<String> refused = new Await<String>();
		PushNotification.registerDevice("", refused);
		assertTrue(refused.error() instanceof RemoteRequestException);
	}

	@Test
	public void subscriberSubscribesAndThrowsTheServersError() throws Exception {
		PushSubscriber.subscribe("abc", "alerts");
		PushSubscriber.unsubscribe("abc", "alerts");
		PushSubscriber.subscribe("tok+9", "sports & news");
		Await<String> joined = new Await<String>();
		PushNotification.subscribeToChannel("sports & news", "tok3", PushNotification.Provider.IOS, joined);
		assertEquals("{\"channel\":\"sports&news\",\"subscribers\":[\"tok+9\",\"tok3\"]}", answer(joined));
		RemoteRequestException refused = assertThrows(RemoteRequestException.class, () -> PushSubscriber.subscribe(null, "alerts"));
		assertEquals("device_token is missing", refused.getMessage());
	}
}
