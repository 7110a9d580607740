/*
 * Checks that DateConverter turns yyMMdd text into dd.MM.yyyy, and returns null for text the
 * pattern cannot parse.
 */
package passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import org.junit.Test;

public class DateConverterTest {
    @Test
    public void convertsShortDateAndRejectsBadOne() {
        assertEquals("05.01.2024", DateConverter.convertShortDate("240105"));
        assertNull(DateConverter.parseDate("not a date", new SimpleDateFormat("yyMMdd")));
        assertNull(DateConverter.convertShortDate("9O01O1"));
    }
}
