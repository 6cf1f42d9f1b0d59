/*
 * Tests ApiResponseHandler's delivery rules through a call log and an owner list. Each helper
 * builds a handler for JSON objects or arrays with a failure callback, then adds it to mOwner. The
 * first onSuccess or onFailure should reach a listener and remove the handler from mOwner; later
 * calls are dropped. A wrong JSON kind counts as a failure, and cancel silences a handler without
 * removing it.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvotro.es.network.ApiResponseHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiResponseHandler: one delivery, owner list removal, cancel. */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseHandlerTest {
    /**
     * Listener calls in arrival order; assert against it after each scenario.
     */
    private final List<String> mCalls = new ArrayList<>();
    private final ArrayList<ApiResponseHandler> mOwner = new ArrayList<>();

    private ApiResponseHandler objectHandler() {
        ApiResponseHandler h = new ApiResponseHandler(
                (ApiResponseHandler.OnJsonObjectListener) j -> mCalls.add("obj " + j), () -> mCalls.add("fail"), mOwner);
        mOwner.add(h);
        return h;
    }

    private ApiResponseHandler arrayHandler() {
        ApiResponseHandler h = new ApiResponseHandler(
                (ApiResponseHandler.OnJsonArrayListener) j -> mCalls.add("arr " + j), () -> mCalls.add("fail"), mOwner);
        mOwner.add(h);
        return h;
    }

    @Test
    public void deliversOnceAndLeavesTheOwnerList() throws Exception {
        ApiResponseHandler h = objectHandler();
        h.onSuccess(new JSONObject("{\"a\":1}"));
        h.onSuccess(new JSONObject("{\"a\":2}"));
        // A second success and a failure after the first delivery reach no listener.
        h.onFailure();
        assertEquals(List.of("obj {\"a\":1}"), mCalls);
        assertTrue(mOwner.isEmpty());

        ApiResponseHandler a = arrayHandler();
        a.onSuccess(new JSONArray("[1]"));
        a.onFailure();
        ApiResponseHandler f = objectHandler();
        // Failure first: the later success is dropped, so only one fail is logged.
        f.onFailure();
        f.onSuccess(new JSONObject());
        assertEquals(List.of("obj {\"a\":1}", "arr [1]", "fail"), mCalls);
        assertTrue(mOwner.isEmpty());
    }

    @Test
    public void wrongKindIsAFailureAndLeavesTheOwnerList() throws Exception {
        ApiResponseHandler a = arrayHandler();
        a.onSuccess(new JSONObject("{}"));
        a.onSuccess(new JSONArray("[1]"));   // cleared by the first delivery
        ApiResponseHandler o = objectHandler();
        o.onSuccess(new JSONArray("[]"));
        assertEquals(List.of("fail", "fail"), mCalls);
        assertTrue(mOwner.isEmpty());
    }

    @Test
    public void cancelDropsLateResultsButNotTheOwnerEntry() throws Exception {
        ApiResponseHandler h = objectHandler();
        h.cancel();
        h.onSuccess(new JSONObject("{}"));
        h.onFailure();
        assertTrue(mCalls.isEmpty());
        // After cancel the handler stays in mOwner, so whoever cancels must remove it.
        assertEquals(List.of(h), mOwner);
    }
}
