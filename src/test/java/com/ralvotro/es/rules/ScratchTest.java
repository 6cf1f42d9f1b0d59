/*
 * Checks ScratchTimeList, which keeps a time and a text per branch key, and ScratchInfo.init,
 * which fills its fields from a JSON object. The list tests cover replacing and removing entries,
 * the defaults for absent keys, and a save and load round trip through SharedPreferences. The init
 * test shows that fields are read in order, so a missing key stops filling midway and leaves the
 * later fields unset.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ralvotro.es.common.ScratchInfo;
import com.ralvotro.es.common.ScratchTimeList;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ScratchTimeList (entries, save/load) and ScratchInfo.init. */
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void entriesReplaceAndRemoveTimeAndTextTogether() {
        ScratchTimeList l = new ScratchTimeList();
        l.put("7", 100L, "a");
        // A second put under the same key replaces both the time and the text.
        l.put("7", 200L, "b");
        assertEquals(200L, l.getTime("7"));
        assertEquals("b", l.getText("7"));
        // Absent keys read as 0 and the empty string, not null.
        assertEquals(0L, l.getTime("8"));
        assertEquals("", l.getText("8"));
        l.remove("7");
        assertFalse(l.containsKey("7"));
        assertEquals("", l.getText("7"));
        l.remove("8");   // absent: no effect
    }

    @Test
    public void saveAndLoadRoundTripDropsNullBranch() {
        // With nothing saved, load gives an empty list rather than null.
        assertFalse(ScratchTimeList.loadFromPreference(mContext).containsKey("1"));   // nothing saved: empty list

        ScratchTimeList l = new ScratchTimeList();
        l.put("1", 1700000000000L, "当たり");
        l.put("2", 5L, "");
        // The entry under a null key is not written: the stored string holds no "x" and nothing
        // comes back under "null".
        l.put(null, 9L, "x");
        ScratchTimeList.saveToPreference(mContext, l);

        ScratchTimeList r = ScratchTimeList.loadFromPreference(mContext);
        assertEquals(1700000000000L, r.getTime("1"));
        assertEquals("当たり", r.getText("1"));
        assertEquals(5L, r.getTime("2"));
        assertFalse(r.containsKey("null"));
        // Reads the raw stored string from the "ScratchList" file under "ScratchListKey" to show
        // the null-key entry never reached storage.
        String saved = mContext.getSharedPreferences("ScratchList", Context.MODE_PRIVATE)
                .getString("ScratchListKey", null);
        assertFalse(saved.contains("\"x\""));
    }

    @Test
    public void initReadsEveryKeyAndStopsAtTheFirstMissingOne() throws Exception {
        JSONObject j = new JSONObject("""
            {"DoScratch":1,"ScratchID":22,"HistoryID":33,"WinNo":2,"Text":"t","BackImage":"b.png",
             "BackImageAfter":"a.png","ButtonFlag":true,"ButtonName":"使う","HistoryFlag":false,
             "NextScratchDayTime":"2024/01/02 03:04"}""");
        ScratchInfo s = new ScratchInfo();
        s.init(j);
        assertEquals(1, s.getDoScratch());
        assertEquals(22, s.getScratchID());
        assertEquals(33, s.getHistoryID());
        assertEquals(2, s.getWinNo());
        assertEquals("t", s.getText());
        assertEquals("b.png", s.getBackImage());
        assertEquals("a.png", s.getBackAfterImage());
        assertTrue(s.isButton());
        assertEquals("使う", s.getButtonName());
        assertFalse(s.isHistory());
        assertEquals("2024/01/02 03:04", s.getNextScratchDayTime());

        // Removing BackImageAfter makes init throw at that key; ScratchID is changed to 99 so the
        // half-filled object shows keys read before it were already stored.
        j.remove("BackImageAfter");
        j.put("ScratchID", 99);
        ScratchInfo p = new ScratchInfo();
        assertThrows(JSONException.class, () -> p.init(j));
        assertEquals(99, p.getScratchID());
        assertEquals("b.png", p.getBackImage());
        // The missing key and every field read after it stay null.
        assertNull(p.getBackAfterImage());
        assertNull(p.getButtonName());
    }
}
