/*
 * Tests BackStack's separate stacks of screen Bundles, one per tab index 0 to 4. Pushing a Bundle
 * whose ScreenID equals the top's is dropped. A valid empty tab throws on pop, while a tab outside
 * 0 to 4 is ignored and pops null.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import com.ralvotro.es.common.BackStack;
import java.util.EmptyStackException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BackStack: one stack per tab (0..4), no repeated ScreenID on top. */
@RunWith(RobolectricTestRunner.class)
public class BackStackTest {
    /**
     * A Bundle holding only ScreenID, the value the stack compares against its top.
     */
    private static Bundle screen(int id) {
        Bundle b = new Bundle();
        b.putInt("ScreenID", id);
        return b;
    }

    @Test
    public void tabsKeepSeparateStacksWithoutRepeatingTheTopScreen() {
        BackStack s = new BackStack();
        Bundle a = screen(15), b = screen(200);
        s.push(0, a);
        s.push(0, screen(15));          // same ScreenID as the top: dropped
        s.push(0, b);
        s.push(0, screen(15));          // not the top any more: pushed
        s.push(4, screen(18));
        assertEquals(3, s.size(0));
        assertEquals(1, s.size(4));
        assertEquals(0, s.size(1));

        assertEquals(15, s.pop(0).getInt("ScreenID"));
        // Pop returns the very Bundles pushed, in last-in order.
        assertSame(b, s.pop(0));
        assertSame(a, s.pop(0));
        assertThrows(EmptyStackException.class, () -> s.pop(0));

        s.clear(4);
        assertEquals(0, s.size(4));
        s.push(1, screen(16));
        s.push(2, screen(17));
        s.allClear();
        assertEquals(0, s.size(1) + s.size(2));
    }

    @Test
    public void outOfRangeTabsAreIgnored() {
        BackStack s = new BackStack();
        // -1 and 5 are just outside 0 to 4.
        for (int tab : new int[] {-1, 5}) {
            s.push(tab, screen(15));
            assertEquals(0, s.size(tab));
            assertNull(s.pop(tab));
            s.clear(tab);
        }
        // No valid tab received the pushes made with out-of-range indexes.
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(0, s.size(tab));
        }
    }
}
