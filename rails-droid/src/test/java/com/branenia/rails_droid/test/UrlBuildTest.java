/*
 * Checks the URLs that RemoteRequest.buildFetchQueryUrl builds from a model object and a raw query
 * string, calling it through Whitebox reflection. Each test builds a model, calls the builder with
 * or without an encode flag, and compares the resulting URL string with the expected one. The
 * cases cover query encoding, dropped empty parameters and nested parent routes.
 */
package com.branenia.rails_droid.test;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.test.models.Bar;
import com.branenia.rails_droid.test.models.TestRemoteObject;

import java.net.URI;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
public final class UrlBuildTest {
    private final String url = "http://localhost:3001/api/v1";

    @Before
    public void init() {
        // The expected URLs below keep this /api/v1 path and append the object's underscored,
        // pluralized resource name (test_remote_objects).
        RemoteRailsConfig.getInstance().setUrl(url);
    }
    
    @Test
    @PrepareForTest({ BaseRestClient.class, RemoteRequest.class})
    public void testFetchUrl() throws Exception {
    	TestRemoteObject object = new TestRemoteObject();
        // In the two-argument form, the plain query appears unchanged after the .json resource
        // path.
        URI uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "scope=yippy");
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?scope=yippy", uri.toURL().toString());
        
        // With the flag true, square brackets become %5B and %5D, while & and = still separate the
        // parameters.
        uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "query[name]=hehe&scope=yippy" ,true);
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?query%5Bname%5D=hehe&scope=yippy", uri.toURL().toString());
        
        // Spaces in a value are encoded as + in the same pass.
        uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "query[name]=hehe&scope=yippy skippy flippy" ,true);
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?query%5Bname%5D=hehe&scope=yippy+skippy+flippy", uri.toURL().toString());
        
        // With the flag false, the already encoded query is appended as given, so %26 and %5B are
        // not encoded a second time.
        uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "query%5Bname%5D=%261&scope=yippy+skippy+flippy" ,false);
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?query%5Bname%5D=%261&scope=yippy+skippy+flippy", uri.toURL().toString());
        
    }
    
    @Test
    @PrepareForTest({ BaseRestClient.class, RemoteRequest.class})
    public void testFetchUrlOffsetLimit() throws Exception {
    	TestRemoteObject object = new TestRemoteObject();
        // Offset and limit pass through in the given order with no special handling.
        URI uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "scope=yippy&offset=1&limit=5", true);
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?scope=yippy&offset=1&limit=5", uri.toURL().toString());
    }
    
    @Test
    @PrepareForTest({ BaseRestClient.class, RemoteRequest.class})
    public void shouldNotIncludeEmptyParamValues() throws Exception {
    	TestRemoteObject object = new TestRemoteObject();
        // query[false]= has an empty value and dog has no = at all, so both are dropped and only
        // scope remains.
        URI uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", object, "query[false]=&scope=yippy&dog", true);
        Assert.assertEquals("http://localhost:3001/api/v1/test_remote_objects.json?scope=yippy", uri.toURL().toString());
    }

    @Test
    @PrepareForTest({ BaseRestClient.class, RemoteRequest.class})
    public void nestedRouteAddsTheParentLevel() throws Exception {
        Bar bar = new Bar();
        URI uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", bar, "scope=all", true);
        // A parent without an id adds no level.
        Assert.assertEquals("http://localhost:3001/api/v1/bars.json?scope=all", uri.toURL().toString());
        // Giving the parent foo an id inserts foos/7 before the bars segment.
        bar.foo.setObjectIdAsString("7");
        uri = Whitebox.invokeMethod(RemoteRequest.class, "buildFetchQueryUrl", bar, "scope=all", true);
        Assert.assertEquals("http://localhost:3001/api/v1/foos/7/bars.json?scope=all", uri.toURL().toString());
    }
}
