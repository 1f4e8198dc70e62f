/*
 * Sends a device's subscribe or unsubscribe request for a push channel as a form-encoded POST and
 * checks the JSON reply. Both static methods build the body the same way, post it through the
 * shared REST client to a URL from the Config singleton, and read a "success" flag from the reply.
 * Network and parse failures reach the caller as RemoteRequestException.
 */
package com.branenia.sdk.push;

import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.sdk.config.Config;
import com.branenia.sdk.parse.FormEncodedSerializer;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to subscribe/unsubscribe devices to channels
 * 
 */
@Deprecated
public class PushSubscriber {

    /**
     * Blocks the calling thread until the server answers. Only the first response line is parsed
     * as JSON. A "success" of false throws with the server's "error" text. I/O and JSON errors are
     * rethrown wrapped with their cause.
     */
    public static void subscribe(String device_token, String channel) throws RemoteRequestException {
        // The endpoint is read from the Config singleton on every call, so it follows whatever URL
        // is configured at that moment.
        URI uri = Config.getInstance().getSubscribeUrl();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type","application/x-www-form-urlencoded");
        // Starts empty, so with both arguments null the POST is sent with an empty body.
        String content = "";

        if (device_token != null) {
            // Each field is serialized on its own and the pieces are then joined with "&" by hand.
            content = new FormEncodedSerializer().serialize(Collections.singletonMap("device_token", device_token));
        }

        // With both values given, the body reads "device_token=abc&channel=news".
        if (channel != null) {
            content += "&" + new FormEncodedSerializer().serialize(Collections.singletonMap("channel", channel));
        }

        try {
            List<String> response = RestClientFactory.getInstance().post(uri, content, headers);
            JSONObject json = new JSONObject(response.get(0));
            // getBoolean throws JSONException when "success" is missing or not a boolean, and the
            // catch below wraps it.
            Boolean success = json.getBoolean("success");
            if (!success) {
                // If "error" is absent, getString throws JSONException, so the caller gets a
                // wrapped JSON error instead of the server's text.
                throw new RemoteRequestException(json.getString("error"));
            }
            System.out.println("Subscribed to channel: "+channel);
        } catch (IOException e) {
            // The trace is printed to stderr, and the exception is then rethrown with the original
            // as its cause.
            e.printStackTrace();
            throw new RemoteRequestException(e.getMessage(), e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteRequestException(e.getMessage(), e);
        }
    }

    /**
     * Same request, parsing and error rules as subscribe, posted to the unsubscribe URL.
     */
    public static void unsubscribe(String device_token, String channel) throws RemoteRequestException {
        // Only this URL and the log message differ from subscribe, so any change to body building
        // or reply parsing must be made in both methods.
        URI uri = Config.getInstance().getUnsubscribeUrl();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type","application/x-www-form-urlencoded");
        String content = "";

        if (device_token != null) {
            content = new FormEncodedSerializer().serialize(Collections.singletonMap("device_token", device_token));
        }

        if (channel != null) {
            content += "&" + new FormEncodedSerializer().serialize(Collections.singletonMap("channel", channel));
        }

        try {
            List<String> response = RestClientFactory.getInstance().post(uri, content, headers);
            JSONObject json = new JSONObject(response.get(0));
            Boolean success = json.getBoolean("success");
            if (!success) {
                throw new RemoteRequestException(json.getString("error"));
            }
            System.out.println("Unsubscribed to channel: "+channel);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RemoteRequestException(e.getMessage(), e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RemoteRequestException(e.getMessage(), e);
        }
    }

}
