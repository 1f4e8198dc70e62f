/*
 * Tests RemoteRequest with PowerMock and EasyMock against the RemoteRailsConfig instance that init
 * points at a fake host before each test. Each test stubs either BaseRestClient.authenticate or
 * RestClientFactory.getInstance, so the request code gets canned data or a mock IRestClient. The
 * URL tests then check the URI handed to the mock's get.
 */
package com.branenia.rails_droid.test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.mockStaticStrict;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.branenia.rails_droid.ObjectId;
import com.branenia.rails_droid.RemoteRailsConfig;
import com.branenia.rails_droid.RemoteRequest;
import com.branenia.rails_droid.RemoteRequestException;
import com.branenia.rails_droid.http.BaseRestClient;
import com.branenia.rails_droid.http.IRestClient;
import com.branenia.rails_droid.http.RestClientFactory;
import com.branenia.rails_droid.test.models.DummyObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.easymock.Capture;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.support.membermodification.MemberMatcher;
import org.powermock.api.support.membermodification.MemberModifier;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

@RunWith(PowerMockRunner.class)
public final class RemoteRequestTest {
    private RemoteRailsConfig config;

    @Before
    public void init() {
        config = RemoteRailsConfig.getInstance();
        // Only the scheme, host and port of this URL appear in the camelCase test's expected URI.
        // The outages path is not kept there.
        config.setUrl("http://fake.local:3001/api/v1/outages/5000656a772c96478e000003.json");
    }

    @Test
    @PrepareForTest(BaseRestClient.class)
    public void testAuthentication() throws URISyntaxException, JSONException, RemoteRequestException {
        // The stub matches the exact parameter list, so only the authenticate overload taking a
        // URI and four Strings is replaced. It returns a one-element list holding a JSON user
        // record.
        MemberModifier
            .stub(MemberMatcher.method(
                BaseRestClient.class,
                "authenticate",
                new Class[] {URI.class, String.class, String.class, String.class, String.class}
            ))
            .toReturn(Arrays.asList(new String[] {"{\"password_digest\":\"blah\",\"role\":\"admin\",\"username\":\"foo\",\"id\":\"some_id\",\"errors\":{},\"valid?\":true,\"persisted?\":true}"}));

        URI uri = new URI("http://somewhere.com/auth/password/callback");
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();

        params.put("username", "foo");
        params.put("password", "password");
        headers.put("Content-type", "application/x-www-form-urlencoded");

        // The params, headers and "POST" method are passed, but the reply comes from the stub
        // above. The test therefore checks that the username in the stubbed JSON reaches the
        // caller intact.
        List<String> response = RemoteRequest.authenticate(uri, params, headers, "POST");
        Assert.assertNotNull(response);

        JSONObject json = new JSONObject(response.get(0));
        Assert.assertEquals("foo", json.getString("username"));
    }

    @Test
    @PrepareForTest({BaseRestClient.class, RestClientFactory.class, IRestClient.class})
    public void testUrlPathWithUnderscore() throws JSONException, IOException, URISyntaxException, RemoteRequestException {
        DummyObject foo = new DummyObject();
        Whitebox.setInternalState(foo, "id", new ObjectId("1"));
        RemoteRailsConfig.getInstance().updateScope("api/v2");

        IRestClient mockRestClient = createMock(IRestClient.class);
        // Any code asking the factory for a client during this test receives the mock.
        MemberModifier.stub(MemberMatcher.method(RestClientFactory.class, "getInstance", new Class[0])).toReturn(mockRestClient);

        // EasyMock expects exactly one get call with any URI and returns null, so fetch runs on an
        // empty response. verifyAll fails if the call never happens.
        expect(mockRestClient.get(anyObject(URI.class))).andReturn(null);

        // The mock comes from EasyMock's createMock rather than PowerMock, so it is passed here to
        // be replayed and then checked by verifyAll.
        replayAll(mockRestClient);
        foo = DummyObject.fetch("123", DummyObject.class);

        verifyAll();
    }

    @Test
    @PrepareForTest({BaseRestClient.class, RestClientFactory.class, IRestClient.class})
    public void testUrlPathWithCamelCase() throws JSONException, IOException, URISyntaxException, RemoteRequestException {
        DummyObject foo = new DummyObject();
        Whitebox.setInternalState(foo, "id", new ObjectId("1"));
        RemoteRailsConfig.getInstance().updateScope("api/v2");
        // With underscored paths turned off, the expected resource segment is dummyObjects.
        RemoteRailsConfig.getInstance().setUnderscorePath(false);

        Capture<URI> arg = new Capture<URI>();

        IRestClient mockRestClient = createMock(IRestClient.class);
        MemberModifier.stub(MemberMatcher.method(RestClientFactory.class, "getInstance", new Class[0])).toReturn(mockRestClient);

        // BaseRestClient's statics become a strict mock with no expectations, so any static call
        // to them during fetch fails the test.
        mockStaticStrict(BaseRestClient.class);
        expect(mockRestClient.get(capture(arg))).andReturn(null);

        replayAll(mockRestClient);
        foo = DummyObject.fetch("123", DummyObject.class);

        URI check = arg.getValue();

        // Here api/v2 comes from updateScope and 123 is the id given to fetch.
        Assert.assertEquals("http://fake.local:3001/api/v2/dummyObjects/123.json", check.toURL().toString());

        verifyAll();
    }
}
