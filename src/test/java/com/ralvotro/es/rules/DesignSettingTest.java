/*
 * Tests DesignSetting.setup on a design JSON. It checks colour fallbacks, menu lists, the theme
 * colours saved to the CustomColor preferences and the drawn menu button background. Native
 * graphics mode makes the bitmap pixels really drawn, so they can be read back. Parsing stops at
 * the first missing key and keeps the values set before it.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import com.ralvotro.es.common.DesignSetting;
import com.ralvotro.es.common.MenuDescription;
import java.util.Iterator;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** DesignSetting.setup: colours, menus, preferences and the menu button background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignSettingTest {
    /**
     * The same application context is used throughout, so preferences written by one setup stay
     * visible to later reads.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Fixture with bad values on purpose: TextColor "zz", IconColor "#" alone, an empty shadow
     * colour, no SideMenuList, radius 0 and a green button back.
     */
    private static JSONObject design() throws Exception {
        return new JSONObject("""
            {"LogoImage":"logo.png","HeaderColor":"#336699","HeaderTextColor":"#ffffff",
             "ButtonColor":"#102030","ButtonTextColor":"#000001","TextColor":"zz","IconColor":"#",
             "BrowserButtonFlag":true,"MainMenuTextColor":"#112233","MainMenuTextShadowColor":"",
             "MainMenuButtonRadius":0,"MainMenuButtonBackColor":"#00ff00","SideMenuFlag":true,
             "TopBackImage":"top.png","StartImage":"start.png","NewsIcon":"news.png",
             "MainMenuList":[{"MenuType":1,"MenuTitle":"クーポン","MenuImage":"m0.png","MenuUrl":""},
                             {"MenuType":19,"MenuTitle":"ニュース","MenuImage":"m1.png","MenuUrl":""}],
             "TabList":[{"MenuType":15,"MenuTitle":"ホーム","MenuImage":"t0.png","MenuUrl":""}],
             "TabFlag":true}""");
    }

    private static int count(Iterator<MenuDescription> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) n++;
        return n;
    }

    @Test
    public void setupParsesColoursMenusAndSavesThemeColours() throws Exception {
        DesignSetting d = new DesignSetting();
        d.setup(design(), mContext);
        assertEquals(0xff336699, d.getHeaderColor());
        assertEquals(0xffffffff, d.getHeaderTextColor());
        assertEquals(0xff102030, d.getButtonColor());
        assertEquals(0xff000001, d.getButtonTextColor());
        assertEquals(0xff000000, d.getTextColor());   // not hex: black
        assertEquals(0xff000000, d.getIconColor());   // "#" alone: black
        assertEquals(0xff112233, d.getMainMenuTextColor());
        // An empty shadow colour gives white, but an empty MainMenuTextColor gives black.
        assertEquals(0xffffffff, d.getMainMenuTextShadowColor());   // empty shadow: white
        assertTrue(d.isBrowserButtonFlag() && d.isSideMenu() && d.isTabFlag());
        assertEquals("top.png", d.getTopImage());

        assertEquals(2, d.getTopMenuSize());
        assertEquals("ニュース", d.getTopMenuText(1));
        assertEquals(19, d.getMainMenuDescription(1).getMenuType());
        // Indexes outside the two main menus return null.
        assertNull(d.getMainMenuDescription(2));
        assertNull(d.getMainMenuDescription(-1));
        assertEquals(0, count(d.getSideMenuIterator()));   // no SideMenuList: empty
        assertEquals(1, count(d.getTabMenuIterator()));
        // The file name is built from the index alone: 3 gives menu3.png, though only two menus
        // exist.
        assertEquals("menu3.png", d.getTopMenuImageFilename(3));

        SharedPreferences p = mContext.getSharedPreferences("CustomColor", Context.MODE_PRIVATE);
        assertEquals(0xff336699, p.getInt("HeaderColorKey", 0));
        assertEquals(0xff102030, p.getInt("ButtonColorKey", 0));
        // The text colour is saved after its fallback, so "zz" is stored as black.
        assertEquals(0xff000000, p.getInt("TextColorKey", 0));
    }

    @Test
    public void textColoursWithoutHashAndEmptyTextColourGiveBlack() throws Exception {
        // "010203" without '#' still parses, giving 0xff010203.
        JSONObject j = design().put("MainMenuTextColor", "").put("MainMenuTextShadowColor", "010203");
        DesignSetting d = new DesignSetting();
        d.setup(j, mContext);
        assertEquals(0xff000000, d.getMainMenuTextColor());
        assertEquals(0xff010203, d.getMainMenuTextShadowColor());
    }

    @Test
    public void missingKeyStopsParsingAndKeepsEarlierValues() throws Exception {
        DesignSetting d = new DesignSetting();
        d.setup(design(), mContext);
        JSONObject j = design().put("HeaderColor", "#010101").put("ButtonColor", "#020202")
                .put("StartImage", "new.png").put("TabFlag", false);
        // NewsIcon follows StartImage in the expected parse order and comes before TabFlag.
        j.remove("NewsIcon");
        // A second setup on the same instance: keys before the missing one are updated, and the
        // rest keep the first setup's values.
        d.setup(j, mContext);
        assertEquals(0xff010101, d.getHeaderColor());
        assertEquals("new.png", d.getStartImage());
        assertEquals("news.png", d.getNewsIcon());   // missing: previous value
        assertTrue(d.isTabFlag());                   // after the missing key: previous value
        // The button colour saved before parsing stopped stays in the preferences.
        assertEquals(0xff020202, mContext.getSharedPreferences("CustomColor", Context.MODE_PRIVATE)
                .getInt("ButtonColorKey", 0));
    }

    @Test
    public void firstSetupWithAMissingKeyLeavesNoMenuBack() throws Exception {
        JSONObject j = design();
        // With the first key missing on a fresh instance, the bitmap is never made.
        j.remove("LogoImage");
        DesignSetting d = new DesignSetting();
        d.setup(j, mContext);
        assertNull(d.getMainMenuBackBitmap());
    }

    @Test
    public void menuBackBitmapFollowsColourAndRadius() throws Exception {
        // A 256×256 bitmap in green. Radius 1 rounds the corners by 32, so (20,20) lies about 17
        // from the corner centre (32,32) and is inside, while (0,0) is out. Radius 2 is a circle
        // about (128,128), so (20,20), about 153 away, is outside. Radius 3 leaves the bitmap
        // blank.
        int green = 0xff00ff00;
        // radius: 0 square, 1 rounded corners (32), 2 circle, other: nothing drawn
        int[][] expect = {   // pixels (0,0), (20,20), (128,128)
            {green, green, green}, {0, green, green}, {0, 0, green}, {0, 0, 0}};
        for (int r = 0; r < 4; r++) {
            DesignSetting d = new DesignSetting();
            d.setup(design().put("MainMenuButtonRadius", r), mContext);
            Bitmap b = d.getMainMenuBackBitmap();
            assertEquals(256, b.getWidth());
            assertEquals(256, b.getHeight());
            assertEquals("r" + r, expect[r][0], b.getPixel(0, 0));
            assertEquals("r" + r, expect[r][1], b.getPixel(20, 20));
            assertEquals("r" + r, expect[r][2], b.getPixel(128, 128));
        }
        DesignSetting none = new DesignSetting();
        // A back colour of "#" alone gives no bitmap, unlike IconColor "#", which gives black.
        none.setup(design().put("MainMenuButtonBackColor", "#"), mContext);
        assertNull(none.getMainMenuBackBitmap());
    }
}
