/*
 * Checks small Utils helpers: date parsing and formatting with a pattern, finding a name's index
 * in the array_prefs resource, the storage write permission check, and building an image file name
 * from a content type.
 */
package com.ralvotro.es.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.ralvotro.es.R;
import com.ralvotro.es.common.Utils;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void datesParseAndFormatWithTheGivenPattern() {
        Date d = Utils.StrToDate("2024/03/05 07:08", "yyyy/MM/dd HH:mm");
        assertEquals("20240305070800", Utils.DateToStr(d, "yyyyMMddHHmmss"));
        // Text that does not fit the pattern gives null rather than an exception.
        assertNull(Utils.StrToDate("5 March", "yyyy/MM/dd"));
    }

    @Test
    public void prefIdIsTheIndexInArrayPrefsOrZero() {
        String[] prefs = mContext.getResources().getStringArray(R.array.array_prefs);
        assertTrue(prefs.length > 2);
        // The result is the position in array_prefs, checked at index 1 and at the last index; a
        // name not in the array gives 0, the same as the first entry.
        assertEquals(prefs.length - 1, Utils.getPrefId(mContext, prefs[prefs.length - 1]));
        assertEquals(1, Utils.getPrefId(mContext, prefs[1]));
        assertEquals(0, Utils.getPrefId(mContext, "どこでもない県"));
    }

    @Test
    public void writePermissionIsGrantedFromAndroid11WithoutAsking() {
        // sdk 35 and WRITE_EXTERNAL_STORAGE never granted
        assertTrue(Utils.checkWriteStoragePermission(mContext));
    }

    @Test
    public void imageFileNameIsTimestampPlusExtensionFromContentType() {
        // The name is fourteen digits followed by the subtype as extension; "image/jpg" is not
        // accepted, so it gives null.
        assertTrue(Utils.makeImageFileName("image/jpeg").matches("\\d{14}\\.jpeg"));
        assertTrue(Utils.makeImageFileName("image/png").matches("\\d{14}\\.png"));
        assertTrue(Utils.makeImageFileName("image/gif").matches("\\d{14}\\.gif"));
        assertNull(Utils.makeImageFileName("image/jpg"));
        assertNull(Utils.makeImageFileName("text/html"));
        // A null content type throws NullPointerException instead of returning null.
        assertThrows(NullPointerException.class, () -> Utils.makeImageFileName(null));
    }
}
