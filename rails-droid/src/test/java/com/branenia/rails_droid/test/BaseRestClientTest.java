/*
 * Checks that BaseRestClient's private static getConnection, reached by reflection through
 * Whitebox, opens an HttpURLConnection for a plain http URI.
 */
package com.branenia.rails_droid.test;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.http.BaseRestClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import junit.framework.Assert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
public final class BaseRestClientTest {

  @Test
  @PrepareForTest({URL.class, BaseRestClient.class, URI.class, RemoteRailsConfig.class})
  public void testGetClient() throws Exception {
    // openConnection does not contact the server, so nothing needs to listen on localhost.
    HttpURLConnection connection = Whitebox.invokeMethod(BaseRestClient.class, "getConnection", new URI("http://localhost"));
    Assert.assertNotNull(connection);
  }
}
