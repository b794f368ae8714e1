/*
 * Pins down UtilHelper's helpers. Request bodies are Base64 of the JSON text and decode back.
 * yyyy-MM-dd HH:mm:ss strings are rewritten into several day-first and Indonesian forms. Month
 * numbers map to Indonesian names and abbreviations. Input that does not parse, and any month
 * outside 1 to 12, gives a dash.
 */
package com.obvonor.spn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilHelperTest {

    @Test
    public void requestBodiesAreBase64OfTheJsonAndDecodeBack() {
        String json = "{\"email\":\"budi@spn.example\"}";
        String encoded = UtilHelper.encodeData(json);

        // Standard padded Base64: the 28 JSON bytes give 40 characters, and the last group ends in
        // two equals signs.
        assertEquals("eyJlbWFpbCI6ImJ1ZGlAc3BuLmV4YW1wbGUifQ==", encoded);
        assertEquals(json, UtilHelper.decodeData(encoded));
        // Characters outside the Base64 alphabet make decodeData throw instead of returning a
        // partial result.
        assertThrows(IllegalArgumentException.class, () -> UtilHelper.decodeData("not base64!"));
    }

    @Test
    public void datesAreReformattedAndBadInputGivesADash() {
        // The default locale is set to US so that the English short month Mar in getDateTime does
        // not depend on the machine.
        Locale.setDefault(Locale.US);
        String when = "2026-03-05 14:07:33";

        assertEquals("05-03-2026 14:07:33", UtilHelper.toIndonesianDate(when));
        assertEquals("05-03-2026", UtilHelper.toIndonesianDateOnly("2026-03-05"));
        // A full timestamp is also accepted where only a date is expected; the time part is
        // dropped.
        assertEquals("05-03-2026", UtilHelper.toIndonesianDateOnly(when));
        assertEquals("14:07", UtilHelper.getTime(when));
        assertEquals("05 Mar 2026 14:07:33", UtilHelper.getDateTime(when));
        // The day loses its leading zero, 05 becoming 5, and the month is spelled out in
        // Indonesian.
        assertEquals("5 Maret 2026", UtilHelper.getIndonesianDateString(when));
        assertEquals("25 Desember 2026 08:30:00", UtilHelper.getIndonesianDateTimeString("2026-12-25 08:30:00"));

        for (String bad : new String[]{"05/03/2026", null}) {
            assertEquals("-", UtilHelper.toIndonesianDate(bad));
            assertEquals("-", UtilHelper.toIndonesianDateOnly(bad));
            assertEquals("-", UtilHelper.getTime(bad));
            assertEquals("-", UtilHelper.getDateTime(bad));
            assertEquals("-", UtilHelper.getIndonesianDateString(bad));
            assertEquals("-", UtilHelper.getIndonesianDateTimeString(bad));
        }
        // The reverse does not hold: getTime needs a time part and gives a dash for a bare date.
        assertEquals("-", UtilHelper.getTime("2026-03-05"));
    }

    @Test
    public void monthsOutside1To12GiveADash() {
        assertEquals("Januari", UtilHelper.getMonth("1"));
        assertEquals("Agustus", UtilHelper.getMonth("8"));
        assertEquals("Desember", UtilHelper.getMonth("12"));
        assertEquals("Mei", UtilHelper.getMonthAcr("5"));
        assertEquals("Okt", UtilHelper.getMonthAcr("10"));
        for (String outside : new String[]{"0", "13"}) {
            assertEquals("-", UtilHelper.getMonth(outside));
            assertEquals("-", UtilHelper.getMonthAcr(outside));
        }
        // Non-numeric input throws instead of giving a dash, so the month must be passed as
        // digits.
        assertThrows(NumberFormatException.class, () -> UtilHelper.getMonth("Mar"));
    }
}
