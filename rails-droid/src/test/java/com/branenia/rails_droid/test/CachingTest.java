/*
 * Checks that a background query delivers its result to both the main and an optional callback.
 * BaseRestClient.get(URI) is stubbed through PowerMock to return a fixed JSON array of two
 * objects, so no network is used. The optional callback stores the results in simpleCache, and the
 * main callback only signals that it ran. Two latches make the test thread wait for both callbacks
 * before it asserts.
 */
package com.branenia.rails_droid.test;

import static org.junit.Assert.assertEquals;

import com.branenia.rails_droid.APFutureCallback;
import com.branenia.rails_droid.IAPFutureCallback;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.test.models.TestRemoteObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.support.membermodification.MemberMatcher;
import org.powermock.api.support.membermodification.MemberModifier;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
public final class CachingTest {

  /**
   * Filled by the cache callback and read only after cacheDoneLatch is released, which makes its
   * additions visible to the assertion.
   */
  private final List<TestRemoteObject> simpleCache =
      new ArrayList<TestRemoteObject>();

  private RemoteRailsConfig config;
  private CountDownLatch fetchDoneLatch;
  private CountDownLatch cacheDoneLatch;

  /**
   * Runs before each test, pointing the shared config at a fake host and creating fresh one-count
   * latches.
   */
  @Before
  public void init() {
    config = RemoteRailsConfig.getInstance();
    config.setUrl("http://fake.local:3001/api/v1");
    fetchDoneLatch = new CountDownLatch(1);
    cacheDoneLatch = new CountDownLatch(1);
  }

  @Test
  @PrepareForTest({BaseRestClient.class, RemoteRequest.class})
  public void testFindObjectAsync() throws RemoteRequestException,
      InterruptedException {
    String[] fakeAnswer = new String[1];
    fakeAnswer[0] = "[{\"name\":\"eep\"},{\"name\":\"woops\"}]";
    // The stub covers the get method itself, so whatever URI the query builds, the answer is this
    // one-string list.
    MemberModifier.stub(MemberMatcher.method(BaseRestClient.class, "get", URI.class))
        .toReturn(Arrays.asList(fakeAnswer));

    final IAPFutureCallback<List<TestRemoteObject>> cacheCallback =
        new APFutureCallback<List<TestRemoteObject>>() {
          public void finished(List<TestRemoteObject> results, Throwable ex) {
            if (ex == null) {
              simpleCache.addAll(results);
            } else {
              ex.printStackTrace();
            }
            cacheDoneLatch.countDown();
          }
        };

    final IAPFutureCallback<List<TestRemoteObject>> publicCallback =
        new APFutureCallback<List<TestRemoteObject>>() {
          public void finished(List<TestRemoteObject> results, Throwable ex) {
            fetchDoneLatch.countDown();
          }
        };
    // publicCallback is the main callback, and cacheCallback goes in the varargs list of optional
    // callbacks.
    TestRemoteObject.fetchWithQueryInBackground("some_scope", TestRemoteObject.class,
        publicCallback, cacheCallback);

    // These waits have no timeout, so if either callback is never called the test hangs instead of
    // failing.
    fetchDoneLatch.await();
    cacheDoneLatch.await();
    // Expects two because the fake answer holds two objects.
    assertEquals(2, simpleCache.size());
  }
}
