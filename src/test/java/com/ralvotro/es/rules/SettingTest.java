/*
 * Checks Setting.loadSetting (request A45) and Setting.checkSetting (request A62) against
 * StubServer, whose JSON data the tests edit before each request. setUp starts and resets the
 * server, sets the member code and a few setting and design values, and marks NetworkAPI online.
 * The helpers wait either for the listener or, when no callback is expected, for the server to
 * count the request. The tests show that a missing key in either reply stops parsing so the
 * listener never runs, and that offline nothing is sent.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.google.gson.JsonObject;
import com.ralvotro.es.beacon.BeaconDB;
import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.Setting;
import com.ralvotro.es.network.NetworkAPI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServer;
import stubs.server.AppDriver;

/** Setting.loadSetting (A45) and checkSetting (A62) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StubServer mServer;
    private JsonObject mSetting, mMember;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
        mSetting = mServer.data().getAsJsonObject("setting");
        mMember = mServer.data().getAsJsonObject("member");
        // These edited values come back in the A45 reply, so the assertions can tell they were
        // read from the server.
        mMember.addProperty("Code", "C77");
        mSetting.addProperty("BeaconInterval", 1234);
        mSetting.addProperty("UnitName", "スタンプ");
        mServer.data().getAsJsonObject("design").addProperty("HeaderColor", "#102030");
        NetworkAPI.sharedInstance(mContext)._networkStatus = true;
    }

    private Object[] load() throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        Setting.loadSetting(mContext, (s, d) -> out.set(new Object[] {s, d}));
        assertTrue("callback ran", AppDriver.waitFor(() -> out.get() != null, 10000));
        return out.get();
    }

    private List<Object> check() throws Exception {
        AtomicReference<List<Object>> out = new AtomicReference<>();
        // The listener's four values are collected in order: top update flag, popup coupon id,
        // information read flag and talk unread count.
        Setting.checkSetting(mContext, "C77", (top, popup, read, talk) -> out.set(List.of(top, popup, read, talk)));
        assertTrue("callback ran", AppDriver.waitFor(() -> out.get() != null, 10000));
        return out.get();
    }

    @Test
    public void loadSettingParsesSettingAndDesign() throws Exception {
        Object[] r = load();
        Setting s = (Setting) r[0];
        assertEquals("C77", s.getCode());
        assertEquals(mSetting.get("FavoriteShopTitle").getAsString(), s.getFavoriteShopTitle());
        assertEquals(mMember.get("PopupCouponId").getAsInt(), s.getPopupCouponId());
        assertEquals(1234, s.getBeaconInterval());
        assertEquals("スタンプ", s.getUnitName());
        assertEquals(1234, BeaconDB.getInstance().getBeaconInterval());
        // The header color "#102030" comes back as an ARGB int with full alpha, 0xff102030.
        assertEquals(0xff102030, ((DesignSetting) r[1]).getHeaderColor());
        // One loadSetting call issues exactly one A45 request.
        assertEquals(1, mServer.calls("A45"));
    }

    /** Sends through send, lets the answer to key arrive and returns what reached the listener. */
    private List<Object> answered(String key, java.util.function.Consumer<List<Object>> send) throws Exception {
        List<Object> calls = new ArrayList<>();
        // Counting before sending lets the wait end on this request's arrival even when the same
        // key was called earlier in the test.
        int before = mServer.calls(key);
        send.accept(calls);
        // With no callback expected, the wait is on the server count; settle runs before the list
        // is returned so a late callback would still show up in it.
        assertTrue(AppDriver.waitFor(() -> mServer.calls(key) > before, 10000));
        AppDriver.settle();
        return calls;
    }

    @Test
    public void loadSettingWithAMissingKeyNeverCallsBack() throws Exception {
        // Seeding the interval with 5 makes it visible whether the failed load wrote to BeaconDB.
        BeaconDB.getInstance().setBeaconInterval(5);
        mSetting.remove("ShopListDisplayMethod");
        assertTrue(answered("A45", c -> Setting.loadSetting(mContext, (s, d) -> c.add(s))).isEmpty());
        // BeaconDB still holds 5, so with ShopListDisplayMethod missing parsing stops before the
        // interval is stored.
        assertEquals(5, BeaconDB.getInstance().getBeaconInterval());

        // a key missing after BeaconInterval: the interval already reached BeaconDB
        mServer.reset();
        // data() is read again after reset instead of reusing mSetting.
        mServer.data().getAsJsonObject("setting").addProperty("BeaconInterval", 99);
        mServer.data().getAsJsonObject("setting").remove("UnitName");
        assertTrue(answered("A45", c -> Setting.loadSetting(mContext, (s, d) -> c.add(s))).isEmpty());
        // BeaconDB holds 99 though the listener never ran, so the interval is written partway
        // through parsing, before the missing UnitName is reached.
        assertEquals(99, BeaconDB.getInstance().getBeaconInterval());
    }

    @Test
    public void checkSettingWithAMissingKeyNeverCallsBack() throws Exception {
        mMember.addProperty("TopUpdateFlag", true);
        mMember.addProperty("PopupCouponId", 7);
        mMember.addProperty("InformationRead", true);
        mMember.addProperty("TalkUnreadCount", 4);
        // List.of compares element by element, so the order of the four listener arguments
        // matters.
        assertEquals(List.of(true, 7, true, 4), check());
        mMember.remove("InformationRead");
        assertTrue(answered("A62", c -> Setting.checkSetting(mContext, "C77", (t, p, i, n) -> c.add(t))).isEmpty());
        // The count 2 covers the successful check above and this failed one.
        assertEquals(2, mServer.calls("A62"));
    }

    @Test
    public void offlineSendsNothingAndNeverCallsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes both calls treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        List<Object> calls = new ArrayList<>();
        Setting.loadSetting(mContext, (s, d) -> calls.add(s));
        Setting.checkSetting(mContext, "C77", (t, p, i, c) -> calls.add(t));
        // Sleeping 300 ms and idling the main looper gives any callback the chance to run before
        // asserting that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        assertEquals(0, mServer.calls("A45") + mServer.calls("A62"));
        // The connectivity check left false in the shared NetworkAPI instance.
        assertFalse(NetworkAPI.sharedInstance(mContext)._networkStatus);
    }
}
