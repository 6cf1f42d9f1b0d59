/*
 * Checks how SchemeParse.parse turns app-scheme links into Bundles that name a screen and menu.
 * Each link is prefixed with the scheme, parsed with Uri and passed with a Setting whose private
 * mCode is set to "C9" by reflection, which is why every expected web URL carries "c=C9". Native
 * screens are checked by ScreenID and MenuType; web pages all get ScreenID 3000 with a menu type
 * and a MenuUrl under WEB; unknown links give an empty Bundle.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import com.ralvotro.es.common.SchemeParse;
import com.ralvotro.es.common.Setting;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SchemeParse.parse: jp.ajg.es:// links to screen Bundles. */
@RunWith(RobolectricTestRunner.class)
public class SchemeParseTest {
    private static final String WEB = "https://www.ajg.jp/";
    private Setting mSetting;

    @Before
    public void setUp() throws Exception {
        mSetting = new Setting();
        Field f = Setting.class.getDeclaredField("mCode");
        // setAccessible is needed because mCode is private.
        f.setAccessible(true);
        f.set(mSetting, "C9");
    }

    private Bundle parse(String link) {
        return SchemeParse.parse(Uri.parse("jp.ajg.es://" + link), mSetting, RuntimeEnvironment.getApplication());
    }

    private void assertScreen(String link, int screen, int menu) {
        Bundle b = parse(link);
        // The default -9 tells a missing key apart from a stored 0.
        assertEquals(link, screen, b.getInt("ScreenID", -9));
        assertEquals(link, menu, b.getInt("MenuType", -9));
    }

    @Test
    public void bareHostsAndSubPathsMapToScreens() {
        assertScreen("home", 15, 15);
        assertScreen("member", 16, 16);
        assertScreen("shop", 17, 17);
        assertScreen("info", 18, 18);
        // Sub-paths under info keep MenuType 18 and get their own ScreenID, e.g. "info/privacy"
        // gives 307, while an unrecognised sub-path such as "info/other" falls back to 18.
        assertScreen("info/privacy", 307, 18);
        assertScreen("info/regulation", 302, 18);
        assertScreen("info/transfer", 304, 18);
        assertScreen("info/transfer/create", 305, 18);
        assertScreen("info/transfer/input", 306, 18);
        assertScreen("info/bcatch", 301, 18);
        assertScreen("info/other", 18, 18);
        assertScreen("beacon/x", 2000, 20);
        assertScreen("home/news", 251, 19);
        assertScreen("home/coupon", 200, 1);
        assertScreen("home/point", 201, 2);
        // "point" and "stamp" lead to the same screen 201 and menu 2.
        assertScreen("home/stamp", 201, 2);
        assertScreen("home/menu", 214, 10);
        assertScreen("home/photo", 210, 7);
        assertScreen("home/scratch", 209, 6);

        Bundle info = parse("info/regulation");
        // A sub-page of info records info (18, 18) as where Back returns; the bare host adds no
        // back keys and a native screen has no MenuUrl.
        assertEquals(18, info.getInt("BackScreenId"));
        assertEquals(18, info.getInt("BackMenu"));
        assertFalse(parse("info").containsKey("BackScreenId"));
        assertFalse(parse("home").containsKey("MenuUrl"));
    }

    @Test
    public void webSubPathsBuildTheirUrl() {
        // Each row holds the link, the expected MenuType and the expected URL path after WEB; the
        // branch query value appears in the URL as bid.
        String[][] cases = {
            {"shop/123", "17", "app/AppShop.php?c=C9&sid=123"},
            {"info/contact", "18", "customer/sv/CustomerAppContactInput.php?c=C9"},
            {"home/news/55?branch=7", "19", "app/AppPush2.php?c=C9&PushId=55&bid=7"},
            {"home/question", "408", "app/AppEnqOriginalList.php?c=C9&bid=null"},
            {"home/money", "413", "app/AppOriginalMoney.php?c=C9"},
            {"home/event?branch=3", "414", "app/AppEvent.php?c=C9&bid=3"},
            {"home/voice", "409", "app/AppVoiceList.php?c=C9&bid=null"},
            {"home/shop?branch=2&seq=4", "4", "customer/sv/CustomerHP.php?c=C9&bid=2&seq=4"},
            {"home/talk", "11", "app/AppTalk.php?c=C9&bid=null"},
            {"home/ranking", "412", "app/AppRanking.php?c=C9"},
            {"home/reserve?branch=1", "405", "app/AppReservationMenu.php?c=C9&bid=1"},
            // a query without a path is taken as the shop id
            {"shop?x=1", "17", "app/AppShop.php?c=C9&sid=x=1"},
            // "?wvbk=0" inside the path moves behind the other parameters
            {"home/shop?seq=1%3Fwvbk%3D0", "4", "customer/sv/CustomerHP.php?c=C9&bid=null&seq=1&wvbk=0"},
        };
        for (String[] c : cases) {
            Bundle b = parse(c[0]);
            // Every web link uses ScreenID 3000; the page is told apart by MenuType and MenuUrl.
            assertEquals(c[0], 3000, b.getInt("ScreenID"));
            assertEquals(c[0], Integer.parseInt(c[1]), b.getInt("MenuType"));
            assertEquals(c[0], WEB + c[2], b.getString("MenuUrl"));
        }
    }

    @Test
    public void couponItemLinkCarriesItemAndPushFlag() {
        // The number after coupon becomes MenuItemID 12 and sets CouponPush; a plain coupon link
        // sets neither.
        Bundle push = parse("home/coupon/12/x");
        assertEquals(200, push.getInt("ScreenID"));
        assertEquals(12, push.getInt("MenuItemID"));
        assertTrue(push.getBoolean("CouponPush"));

        Bundle plain = parse("home/coupon?branch=3");
        assertFalse(plain.containsKey("MenuItemID"));
        assertFalse(plain.containsKey("CouponPush"));
        // The branch query value is stored as the int MenuBranchID.
        assertEquals(3, plain.getInt("MenuBranchID"));
    }

    @Test
    public void queryValuesAreCopiedButCannotOverrideScreen() {
        // Query names are copied into the Bundle as strings, except branch, which becomes
        // MenuBranchID, and ScreenID and MenuType, which keep the parsed 307 and 18. BackMenu is
        // not kept, so its 18 gives way to "x", and "%20" is decoded to a space.
        Bundle b = parse("info/privacy?branch=8&ScreenID=1&MenuType=2&BackMenu=x&name=a%20b");
        assertEquals(8, b.getInt("MenuBranchID"));
        assertNull(b.getString("branch"));
        assertEquals(307, b.getInt("ScreenID"));
        assertEquals(18, b.getInt("MenuType"));
        assertEquals("x", b.getString("BackMenu"));   // a query name replaces an earlier key
        assertEquals("a b", b.getString("name"));

        // branch is parsed as an integer, so a non-numeric value throws NumberFormatException out
        // of parse instead of being skipped.
        assertThrows(NumberFormatException.class, () -> parse("home/point?branch=abc"));
    }

    @Test
    public void aQueryAfterMemberOrNewsIsNoPathElement() {
        // A query is not taken as a path element, so "member?branch=2" still maps to the bare
        // member screen and "home/news?branch=7" stays the native news screen without a MenuUrl.
        assertScreen("member?branch=2", 16, 16);
        Bundle news = parse("home/news?branch=7");
        assertEquals(251, news.getInt("ScreenID"));
        assertEquals(7, news.getInt("MenuBranchID"));
        assertFalse(news.containsKey("MenuUrl"));
    }

    @Test
    public void unknownLinksGiveAnEmptyBundle() {
        // Unknown hosts, unknown home pages with or without a query, and a sub-path under member
        // all give a Bundle with no keys.
        for (String link : new String[] {"foo", "foo/bar", "home/unknown", "home/unknown?branch=x", "member/x"}) {
            assertTrue(link, parse(link).isEmpty());
        }
    }
}
