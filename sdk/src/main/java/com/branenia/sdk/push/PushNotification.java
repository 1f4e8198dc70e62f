/*
 * Static helpers that register devices, manage channel subscriptions and send messages through
 * push-notification endpoints on the server given by the default router adapter in
 * RemoteRailsConfig. Each public method builds its own form-field map, joins the base URL with an
 * endpoint path, and submits a Callable to RemoteRequest's executor. That Callable posts the
 * form-encoded body through RestClientFactory and joins the response lines into one string. The
 * resulting future is wired to the caller's callback, so results and background failures arrive
 * asynchronously. No mutable state is shared between calls, but the default router adapter must be
 * configured before any method is used.
 */
package com.branenia.sdk.push;

import com.branenia.rails_droid.IAPFutureCallback;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.sdk.Utility;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.parse.FormEncodedSerializer;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class PushNotification {

    /**
     * Chooses the provider name sent to the server: getProviderAsString maps ANDROID to "Google"
     * and IOS to "Apple".
     */
    public enum Provider {
        ANDROID,
        IOS
    }
    public static String SUBSCRIBE_TO_CHANNEL_URI = "/api/push_notifications/channel/subscribe";
    public static String UNSUBSCRIBE_FROM_CHANNEL_URI = "/api/push_notifications/channel/unsubscribe";
    public static String REGISTER_DEVICE_URI = "/api/push_notifications/device";
    public static String UNREGISTER_DEVICE_URI = "/api/push_notifications/device/unregister";
    public static String SEND_MESSAGE_URI = "/api/push_notifications/message";

    // Suppress default constructor so that other classes cannot call this class
    private PushNotification() {}

    /**
     * Called before any try block, so a null provider throws NullPointerException on the caller's
     * thread, as a switch on a null enum does. The default branch cannot be reached with the two
     * current constants.
     */
    private static String getProviderAsString(Provider provider) {
        switch(provider) {
            case ANDROID:
                return "Google";
            case IOS:
                return "Apple";
            default:
                throw new IllegalStateException("No valid provider");
        }
    }

    // Builds scheme://host:port from the default router adapter
    private static String getBaseUrl() throws MalformedURLException{
        String host = RemoteRailsConfig.getInstance().getDefaultRouterAdapter().getHost();
        int port = RemoteRailsConfig.getInstance().getDefaultRouterAdapter().getPort();
        String scheme = RemoteRailsConfig.getInstance().getDefaultRouterAdapter().getScheme();

        // An empty file part leaves no trailing slash, so the leading slash of each path constant
        // joins cleanly. A port of -1 yields no port in the string, and an unknown scheme raises
        // MalformedURLException, which each public method catches.
        return new URL(scheme, host, port, "").toString();
    }

    /**
     * Construct the HTTP header
     * @return The header (map with the field name and the corresponding value)
     */
    private static Map<String,String> header(){

        // A new map is built on every call, and its only header declares the form-encoded body
        // that FormEncodedSerializer produces.
        Map<String,String> headers = new HashMap<String,String>();

        headers.put("Content-Type","application/x-www-form-urlencoded");

        return headers;
    }

    /**
     * Registers the device token for the {@link Provider#ANDROID} provider
     */
    public static void registerDevice(final String deviceToken, final IAPFutureCallback<String> callback) {
        // Convenience overload that always registers under the ANDROID provider, which is sent as
        // "Google".
        registerDevice(deviceToken, Provider.ANDROID, callback);
    }

    /**
     * Registers the device token for the given {@link Provider}
     * @param deviceToken device token for the device
     * @param provider provider for the device
     * @param callback the callback implemented by the user to receive the response
     */
    public static void registerDevice(final String deviceToken,
                                      final Provider provider,
                                      final IAPFutureCallback<String> callback) {

        // The serializer and body are captured by the anonymous Callable, so they must stay
        // effectively final and are not changed after the task is submitted.
        final FormEncodedSerializer serializer = new FormEncodedSerializer();
        final Map<String, String> body = new HashMap<String, String>();

        body.put("identifier", deviceToken);
        // This endpoint takes the fields identifier and provider_name, whereas the channel
        // endpoints take channelName, deviceId and provider.
        body.put("provider_name", getProviderAsString(provider));

        try {
            // The URL is resolved on the calling thread; if it is malformed, the catch below logs
            // it and the callback is never invoked.
            final String url = getBaseUrl() + REGISTER_DEVICE_URI;

            // The POST runs later on RemoteRequest's executor, so registerDevice returns before
            // any network work happens.
            ListenableFuture<String> future = RemoteRequest.getService().submit(
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // returns any response in the form of a string
                                List<String> response = RestClientFactory.getInstance().post(
                                        new URI(url),
                                        serializer.serialize(body),
                                        header());

                                // Response lines are joined with newlines, so ["ok", "done"]
                                // becomes "ok\ndone".
                                return Utility.joinList(response, "\n");
                            } catch (IOException e) {
                                // Any failure is printed, then rethrown as RemoteRequestException
                                // so the future fails and the callback's failure path receives it
                                // with the original exception as cause.
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            } catch(Exception e) {
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            }
                        }
                    }
            );

            // With this two-argument Guava form, the callback runs on whichever thread completes
            // the future, or immediately on the caller's thread if the future has already
            // finished.
            Futures.addCallback(future, callback);

        } catch (MalformedURLException e) {
            // Only logged; the caller gets neither an exception nor a callback.
            System.out.println("PUSH: unable to register the device: " + deviceToken + ". " + e.getMessage());
        }
    }

    /**
     * Subscribe to a channel
     * @param channelName name of the channel to subscribe to
     * @param deviceToken device token for the device
     * @param provider provider for the device
     * @param callback the callback implemented by the user to receive the response
     */
    public static void subscribeToChannel(final String channelName,
                                          final String deviceToken,
                                          final Provider provider,
                                          final IAPFutureCallback<String> callback) {

        final FormEncodedSerializer serializer = new FormEncodedSerializer();
        final Map<String, String> body = new HashMap<String, String>();

        body.put("channelName", channelName);
        body.put("deviceId", deviceToken);
        // The provider is sent under the key "provider", unlike the "provider_name" key used for
        // registration.
        body.put("provider", getProviderAsString(provider));

        try {
            final String url = getBaseUrl() + SUBSCRIBE_TO_CHANNEL_URI;

            ListenableFuture<String> future = RemoteRequest.getService().submit(
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // returns any response in the form of a string
                                List<String> response = RestClientFactory.getInstance().post(
                                        new URI(url),
                                        serializer.serialize(body),
                                        header());

                                return Utility.joinList(response, "\n");
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            } catch(Exception e) {
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            }
                        }
                    }
            );

            // The callback receives the joined response text or a RemoteRequestException, just as
            // with registration.
            Futures.addCallback(future, callback);

        } catch (MalformedURLException e) {
            // As elsewhere, a malformed base URL is only printed and the callback is never called.
            System.out.println("PUSH: unable to subscribe to channel: " + channelName + ". " + e.getMessage());
        }
    }

    /**
     * Unsubscribe from a channel
     * @param channelName name of the channel to unsubscribe from
     * @param deviceToken device token for the device
     * @param callback the callback implemented by the user to receive the response
     */
    public static void unsubscribeFromChannel(final String channelName,
                                              final String deviceToken,
                                              final IAPFutureCallback<String> callback) {

        final FormEncodedSerializer serializer = new FormEncodedSerializer();
        final Map<String, String> body = new HashMap<String, String>();

        body.put("channelName", channelName);
        // Unsubscribing sends only the channel and device fields, with no provider.
        body.put("deviceId", deviceToken);

        try {
            final String url = getBaseUrl() + UNSUBSCRIBE_FROM_CHANNEL_URI;

            ListenableFuture<String> future = RemoteRequest.getService().submit(
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // returns any response in the form of a string
                                List<String> response = RestClientFactory.getInstance().post(
                                        new URI(url),
                                        serializer.serialize(body),
                                        header());

                                return Utility.joinList(response, "\n");
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            } catch(Exception e) {
                                e.printStackTrace();
                                throw new RemoteRequestException(e.getMessage(), e);
                            }
                        }
                    }
            );

            Futures.addCallback(future, callback);

        } catch (MalformedURLException e) {
            System.out.println("PUSH: unable to unsubscribe to channel: " + channelName + ". " + e.getMessage());
        }
    }

    /**
     * Sends a message to a channel
     * @param channelName channel to which we send the message
     * @param message payload of the message
     * @param iosData The iOS specific data
     * @param androidData Android specific data
     * @param callback callback
     */
    public static void sendMessage(final String channelName,
                                   final String message,
                                   final IOSNotificationData iosData,
                                   final AndroidNotificationData androidData,
                                   final IAPFutureCallback<String> callback) {

        final FormEncodedSerializer serializer = new FormEncodedSerializer();
            final Map<String, String> body = new HashMap<String, String>();

            body.put("channelName", channelName);
            // Marks the target as a channel; this method always sends "true" here.
            body.put("is_channel", "true");
            body.put("payload", message);

            // The platform blocks are optional, and a null data object omits all of its keys from
            // the body.
            if (iosData != null) {
                body.put("apple_alert", iosData.getAlert());
                body.put("apple_badge", iosData.getBadge());
                body.put("apple_sound", iosData.getSound());
                // The expiry is written as a decimal string, so 3600 becomes "3600".
                body.put("apple_expiry", Integer.toString(iosData.getExpiry()));
            }

            if (androidData != null) {
                body.put("google_collapseKey", androidData.getCollapseKey());
                // Booleans become "true" or "false"; an unset TTL is the int default 0 and is sent
                // as "0".
                body.put("google_delayWhileIdle", Boolean.toString(androidData.getDelayWhileIdle()));
                body.put("google_timeToLive", Integer.toString(androidData.getTTL()));
            }

            // The debug dump prints every field, including the payload; the order follows HashMap
            // iteration and is not the insertion order.
            if (Config.DEBUG_MODE) {
                System.out.println("Sending push notification message with the following: ");
                for (Map.Entry<String, String> pair : body.entrySet()) {
                    System.out.println(" " + pair.getKey() + " => " + pair.getValue());
                }
            }

            try {
                // The URL is built only after the body is complete, so a malformed base URL skips
                // the request entirely after any debug output.
                final String url = getBaseUrl() + SEND_MESSAGE_URI;

                ListenableFuture<String> future = RemoteRequest.getService().submit(
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    // returns any response in the form of a string
                                    List<String> response = RestClientFactory.getInstance().post(
                                            new URI(url),
                                            serializer.serialize(body),
                                            header());

                                    return Utility.joinList(response, "\n");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    throw new RemoteRequestException(e.getMessage(), e);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                    throw new RemoteRequestException(e.getMessage(), e);
                                }
                            }
                        }
                );

                // The callback is attached only after the task is submitted; the outcome reaches
                // it through the future's completion.
                Futures.addCallback(future, callback);

            } catch (MalformedURLException e) {
                // Logged only; no callback is invoked for this failure.
                System.out.println("PUSH: unable to send the message to channel: " + channelName + ". " + e.getMessage());
            }
    }

}
