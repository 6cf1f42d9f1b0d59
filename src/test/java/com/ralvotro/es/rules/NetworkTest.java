/*
 * Checks the app's asynchronous HTTP client, NetworkAPI's static URL table and its offline check.
 * setUp starts a local server whose handler records the method, raw query and body of the latest
 * request, then answers with a body chosen by path and status 500 only for "/err". The call helper
 * sends a GET or POST through AsyncHttpURLConnectionClient and turns whichever handler method runs
 * into a string: "obj ..." for a JSON object, "arr ..." for an array, "fail" otherwise. Tests
 * compare that string and the recorded request.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.ralvotro.es.network.ApiResponseHandler;
import com.ralvotro.es.network.AsyncHttpURLConnectionClient;
import com.ralvotro.es.network.NetworkAPI;
import com.ralvotro.es.network.RequestParams;
import com.sun.net.httpserver.HttpServer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubs.server.AppDriver;

/** NetworkAPI URLs and offline check; AsyncHttpURLConnectionClient GET/POST with RequestParams. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mBase;
    /**
     * The server thread writes these and the test thread reads them after the callback, hence
     * volatile; each request overwrites all three.
     */
    private volatile String mMethod, mQuery, mBody;

    @Before
    public void setUp() throws Exception {
        mServer = LocalServer.start(ex -> {
            mMethod = ex.getRequestMethod();
            mQuery = ex.getRequestURI().getRawQuery();
            // The body is read on every request, GET included, so after a GET mBody is empty
            // rather than left over from an earlier POST.
            mBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String body = switch (path) {
                // "/obj" has a newline inside the object, and the expected "{\"a\":1}" shows the
                // text is parsed and printed compactly; "/err" sends the same valid JSON with
                // status 500, so its failure comes from the status alone.
                case "/obj", "/err" -> "{\"a\":\n1}";
                case "/arr" -> "[1,2]";
                // The leading blank still yields an object, so the JSON kind is chosen after
                // skipping whitespace.
                case "/space" -> " {\"a\":1}";
                case "/bad" -> "{broken";
                default -> "hello";
            };
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            LocalServer.reply(ex, path.equals("/err") ? 500 : 200, b);
        });
        mBase = LocalServer.base(mServer);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String call(boolean post, String path, RequestParams params) throws Exception {
        AtomicReference<String> out = new AtomicReference<>();
        // Each handler method sets out once, and the wait ends on the first non-null value.
        ApiResponseHandler h = new ApiResponseHandler() {
            @Override public void onSuccess(JSONObject json) { out.set("obj " + json); }
            @Override public void onSuccess(JSONArray json) { out.set("arr " + json); }
            @Override public void onFailure() { out.set("fail"); }
        };
        AsyncHttpURLConnectionClient c = new AsyncHttpURLConnectionClient();
        if (post) {
            c.post(mBase + path, params, h);
        } else {
            c.get(mBase + path, params, h);
        }
        assertTrue("callback ran", AppDriver.waitFor(() -> out.get() != null, 10000));
        return out.get();
    }

    private static RequestParams params() {
        RequestParams p = new RequestParams();
        p.put("z", "1");
        p.put("n", 2);
        // The null value is skipped when encoding, so decoded yields three pairs, not four.
        p.put("x", (String) null);   // not sent
        // A space, '&', '=' and non-ASCII characters in one value show that all of them are
        // percent-encoded and survive decoding.
        p.put("s", "x y&k=日本");
        return p;
    }

    private static List<String> decoded(String form) {
        List<String> pairs = new ArrayList<>();
        for (String kv : form.split("&")) {
            // The limit -1 keeps a trailing empty value: "k=" splits into ["k", ""], length 2
            // rather than 1.
            String[] p = kv.split("=", -1);
            assertEquals(kv, 2, p.length);   // '&' and '=' inside values are escaped
            pairs.add(URLDecoder.decode(p[0], StandardCharsets.UTF_8) + "=" + URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return pairs;
    }

    @Test
    public void getSendsParamsAsQueryAndPicksJsonKindByFirstCharacter() throws Exception {
        RequestParams p = params();
        assertEquals("obj {\"a\":1}", call(false, "/obj", p));
        assertEquals("GET", mMethod);
        assertEquals(p.toString(), mQuery);
        // The pairs come back in insertion order: z, n, s.
        assertEquals(List.of("z=1", "n=2", "s=x y&k=日本"), decoded(mQuery));

        assertEquals("arr [1,2]", call(false, "/arr", new RequestParams()));
        // With no params the URI has no query, so getRawQuery gives null.
        assertNull(mQuery);   // empty params: no '?'
        assertEquals("fail", call(false, "/err", p));     // not 200
        assertEquals("fail", call(false, "/text", p));    // not JSON
        assertEquals("obj {\"a\":1}", call(false, "/space", p));   // leading blank
        assertEquals("fail", call(false, "/bad", p));     // broken JSON
    }

    @Test
    public void postSendsParamsAsBody() throws Exception {
        RequestParams p = params();
        assertEquals("arr [1,2]", call(true, "/arr", p));
        assertEquals("POST", mMethod);
        assertNull(mQuery);
        // For a POST the form string is exactly RequestParams.toString() and nothing goes into the
        // URL.
        assertEquals(p.toString(), mBody);
        assertEquals(List.of("z=1", "n=2", "s=x y&k=日本"), decoded(mBody));
        assertEquals("fail", call(true, "/err", p));
    }

    @Test
    public void staticUrlsJoinTheirBaseAndTheTableEntry() {
        // Each expected URL is the root plus a fixed path for its key; the root falls back to this
        // literal when the es.server.root property is unset.
        String root = System.getProperty("es.server.root", "https://www.shop-app.example/");
        assertEquals(root + "customer/sv/APISetting2.php", NetworkAPI.getWebUrl("A45"));
        assertEquals(root + "Beacon2.php", NetworkAPI.getRootUrl("BW01"));
        assertEquals(root + "customer/AppPush2.php", NetworkAPI.getCustomerUrl("pushInfo"));
        assertEquals(root + "app/APINewsReadUpdate2.php", NetworkAPI.getAppWebUrl("U13"));
        assertEquals(root + "app/null", NetworkAPI.getAppWebUrl("X99"));
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo counts as online; a null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineAlertShowsOnceUntilConnectedAgain() {
        setOnline(true);
        // Each sharedInstance call rechecks connectivity and stores the result in _networkStatus.
        assertTrue(NetworkAPI.sharedInstance(mContext)._networkStatus);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        setOnline(false);
        assertFalse(NetworkAPI.sharedInstance(mContext)._networkStatus);
        NetworkAPI.sharedInstance(mContext);
        // Two offline calls in a row show one dialog: the alert appears on the first offline check
        // and not again until a check finds the network back.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        setOnline(true);
        assertTrue(NetworkAPI.sharedInstance(mContext)._networkStatus);
        setOnline(false);
        NetworkAPI.sharedInstance(mContext);
        // Going online and then offline again shows a second dialog, making the count 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        setOnline(true);
        // The last call leaves the shared instance's stored status true.
        NetworkAPI.sharedInstance(mContext);
    }
}
