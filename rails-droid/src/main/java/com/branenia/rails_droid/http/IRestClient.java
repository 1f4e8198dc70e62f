/*
 * Each operation returns the answer body split into lines. put and both post forms carry a string
 * body, and get is the only operation that takes none.
 */
package com.branenia.rails_droid.http;

import com.branenia.rails_droid.RemoteRequestException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Contract for the clients that RestClientFactory hands out. Only get declares
 * URISyntaxException and JSONException besides I/O and remote-request errors.
 */
public interface IRestClient {
    public List<String> get(URI uri) throws JSONException,
                                                                        IOException, URISyntaxException, RemoteRequestException;
    public List<String> post(URI uri, String param, Map<String, String
            > extraHeaders) throws IOException, RemoteRequestException;
    public List<String> put(URI uri, String param) throws IOException, RemoteRequestException;
    public List<String> post(URI uri, String param) throws IOException, RemoteRequestException;
    /**
     * send is the general form: any method name, a body that may be null, and headers applied as
     * given. BaseRestClient writes its other methods in terms of it.
     */
    public List<String> send(String method, URI uri, String body, Map<String, String> headers) throws IOException, RemoteRequestException;
}
