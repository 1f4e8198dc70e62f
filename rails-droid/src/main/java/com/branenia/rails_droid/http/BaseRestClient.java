/*
 * Sends HTTP requests through HttpURLConnection and returns each answer body as a list of lines.
 * get, put and both post forms all go through send. send sets the method, an Accept of
 * application/json and the given headers, writes a UTF-8 body if there is one, and then reads
 * either the normal or the error stream. authenticate first decodes form-encoded headers and, for
 * GET, moves the body into the query string. Any status of 400 or more becomes a
 * RemoteRequestException, after the factory's auth-failure callback has been called for a 401.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.IAPFutureCallback;
import com.branenia.rails_droid.RemoteRequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default client: plain HTTP through HttpURLConnection. Answers come back as their lines;
 * an answer of 400 or more throws, and a 401 also calls the factory's auth-failure callback.
 */
public class BaseRestClient implements IRestClient {

  private static final String JSON = "application/json";

  private static HttpURLConnection getConnection(URI uri) throws IOException {
    return (HttpURLConnection) uri.toURL().openConnection();
  }

  @Override
  public List<String> get(URI uri) throws IOException, RemoteRequestException {
    // GET sends no body and no headers other than Accept.
    return send("GET", uri, null, new HashMap<String, String>());
  }

  @Override
  public List<String> post(URI uri, String param, Map<String, String> extraHeaders)
      throws IOException, RemoteRequestException {
    // This overload passes the caller's headers as given, so no JSON Content-Type is added unless
    // the caller supplies one.
    return send("POST", uri, param, extraHeaders);
  }

  @Override
  public List<String> put(URI uri, String param) throws IOException, RemoteRequestException {
    return send("PUT", uri, param, jsonHeaders());
  }

  @Override
  public List<String> post(URI uri, String param) throws IOException, RemoteRequestException {
    return send("POST", uri, param, jsonHeaders());
  }

  /**
   * Sends a form body (or, for GET, the same as a query string) with the given content type and
   * the other headers, given form encoded.
   */
  public List<String> authenticate(URI uri, String method, String body, String contentType,
      String encodedHeaders) throws RemoteRequestException {
    Map<String, String> headers = new HashMap<String, String>();
    // Each pair is split on its first '=' only, so "a%20b=c%3Dd" becomes header "a b" with value
    // "c=d". A pair with no '=' or with an empty key is skipped, and an empty string yields no
    // headers.
    for (String pair : encodedHeaders.split("&")) {
      int split = pair.indexOf('=');
      if (split > 0) {
        headers.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
      }
    }
    try {
      if (method.equalsIgnoreCase("GET")) {
        return send(method, URI.create(uri + (body.isEmpty() ? "" : "?" + body)), null, headers);
      }
      // Other methods default to a form-encoded content type, and the method name is upper-cased
      // before send passes it to HttpURLConnection.
      headers.put("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
      return send(method.toUpperCase(), uri, body, headers);
    } catch (IOException e) {
      // I/O failures are wrapped, so callers of authenticate see only RemoteRequestException.
      throw new RemoteRequestException(e.getMessage(), e);
    }
  }

  @Override
  public List<String> send(String method, URI uri, String body, Map<String, String> headers)
      throws IOException, RemoteRequestException {
    // The method and request properties must all be set before the output stream is opened or the
    // response code is read, because the connection is committed at that point.
    HttpURLConnection connection = getConnection(uri);
    try {
      connection.setRequestMethod(method);
      // Accept is set before the caller's headers, so a caller header named Accept overrides it.
      connection.setRequestProperty("Accept", JSON);
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      if (body != null) {
        // setDoOutput must precede getOutputStream. A null body sends nothing, while an empty body
        // still opens the output.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      // Reading the response code sends the request. For 400 and above the error stream is read,
      // because getInputStream throws for those codes.
      int status = connection.getResponseCode();
      List<String> lines = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status >= 400) {
        RemoteRequestException error = new RemoteRequestException(
            "HTTP " + status + " for " + method + " " + uri + ": " + String.join("\n", lines));
        IAPFutureCallback<?> authFailureCallback = RestClientFactory.getAuthFailureCallback();
        // Only a 401 notifies the callback, and it runs on this thread before the throw, so it
        // receives the same exception the caller catches.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED && authFailureCallback != null) {
          authFailureCallback.onFailure(error);
        }
        throw error;
      }
      return lines;
    } finally {
      // disconnect runs on success and on failure alike, after the body has been read in full.
      connection.disconnect();
    }
  }

  private static Map<String, String> jsonHeaders() {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", JSON);
    return headers;
  }

  private static List<String> read(InputStream in) throws IOException {
    List<String> lines = new ArrayList<String>();
    // getErrorStream may return null, for instance when the error has no body; that case yields an
    // empty list.
    if (in == null) {
      return lines;
    }
    // Line terminators are dropped, so a caller that needs the raw text has to join the lines
    // again.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        lines.add(line);
      }
    }
    return lines;
  }
}
