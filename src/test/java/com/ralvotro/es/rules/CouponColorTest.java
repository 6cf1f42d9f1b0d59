/*
 * Tests the colours of CouponView's private nested CouponDetail. detail builds one from JSON by
 * reflection and get calls its private int getters. Six hex digits, with or without '#', become
 * opaque colours. A missing text colour gives white. A non-hex colour or a missing CouponImageFlag
 * makes construction throw.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CouponView's coupon colours (private CouponDetail, reached by reflection). */
@RunWith(RobolectricTestRunner.class)
public class CouponColorTest {
    private static Object detail(String json) throws Throwable {
        Class<?> c = Class.forName("com.ralvotro.es.fragments.CouponView$CouponDetail");
        Constructor<?> k = c.getDeclaredConstructor(JSONObject.class);
        k.setAccessible(true);
        try {
            return k.newInstance(new JSONObject(json));
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own exception so assertThrows sees NumberFormatException
            // or JSONException rather than InvocationTargetException.
            throw e.getCause();
        }
    }

    private static int get(Object d, String getter) throws Exception {
        var m = d.getClass().getDeclaredMethod(getter);
        m.setAccessible(true);
        return (Integer) m.invoke(d);
    }

    @Test
    public void sixHexDigitsBecomeOpaqueColoursAndMissingOnesWhite() throws Throwable {
        Object d = detail("{\"CouponImageFlag\":false,\"TitleBackColor\":\"#336699\",\"TitleTextColor\":\"000000\","
                + "\"BackColor\":\"#ff8040\"}");
        // "#336699" gives 0xff336699: full alpha is added.
        assertEquals(0xff336699, get(d, "getTitleBackColor"));
        assertEquals(0xff000000, get(d, "getTitleTextColor"));
        assertEquals(0xffff8040, get(d, "getBackColor"));
        assertEquals(0xffffffff, get(d, "getTextColor"));   // default "ffffff"
        // Absent ids give 0 for the branch and -1 for the coupon.
        assertEquals(0, get(d, "getBranchId"));
        assertEquals(-1, get(d, "getCouponId"));
    }

    @Test
    public void badColourOrMissingImageFlagFailsTheCoupon() {
        // "red" fails even with the image flag present.
        assertThrows(NumberFormatException.class, () -> detail("{\"CouponImageFlag\":true,\"TextColor\":\"red\"}"));
        assertThrows(JSONException.class, () -> detail("{\"TextColor\":\"#ffffff\"}"));
    }
}
