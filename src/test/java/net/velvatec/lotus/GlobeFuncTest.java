/*
 * Unit tests of GlobeFunc's static helpers, each pinning exact outputs for chosen inputs. They
 * cover passcode checking, the PM2.5 to AQI conversion, elapsed-time text, CRCs over a byte range,
 * compression and hex conversion, date and time string checks, and time-zone conversion. The
 * elapsed-time checks build their inputs from the current time, and the zone checks set the
 * default zone and then restore it.
 */
package net.velvatec.lotus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobeFuncTest {
    /**
     * The nine ASCII digits used as CRC input, both alone and inside a frame.
     */
    private static final byte[] DIGITS = "123456789".getBytes();

    @Test
    public void passcodeNeedsTwentyCharactersAndItsCheckCharacters() {
        // A valid passcode is the 16 hex digits followed by the check characters
        // TestSupport.passcode adds, and checkPassword returns the hex as 8 bytes.
        String valid = TestSupport.passcode("0123456789abcdef");
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef},
                GlobeFunc.checkPassword(valid));
        // Each of these gives null: one character short, one extra, wrong check characters, or a
        // changed hex digit kept with the old check characters. So the check characters depend on
        // the hex part.
        assertNull(GlobeFunc.checkPassword(valid.substring(0, 19)));
        assertNull(GlobeFunc.checkPassword(valid + "0"));
        assertNull(GlobeFunc.checkPassword("0123456789abcdef4033"));
        assertNull(GlobeFunc.checkPassword("1123456789abcdef" + valid.substring(16)));
    }

    @Test
    public void aqiFollowsTheBreakpoints() {
        // Negative input and zero give 0, and 15, 35, 75, 150 and 250 land exactly on 50, 100,
        // 150, 200 and 300.
        assertEquals(0, GlobeFunc.AQIpm25(-5));
        assertEquals(0, GlobeFunc.AQIpm25(0));
        // 7 lies between 0 and 15, where a straight line gives 7 × 50 / 15 = 23.3 and 23 is
        // expected. 50 lies between 35 and 75, where a straight line gives 100 + 15 × 50 / 40 =
        // 118.75 and 118 is expected, so the fraction is dropped.
        assertEquals(23, GlobeFunc.AQIpm25(7));
        assertEquals(50, GlobeFunc.AQIpm25(15));
        assertEquals(100, GlobeFunc.AQIpm25(35));
        assertEquals(118, GlobeFunc.AQIpm25(50));
        assertEquals(150, GlobeFunc.AQIpm25(75));
        assertEquals(200, GlobeFunc.AQIpm25(150));
        assertEquals(300, GlobeFunc.AQIpm25(250));
        // At 499 and 600 the result equals the input.
        assertEquals(499, GlobeFunc.AQIpm25(499));
        assertEquals(600, GlobeFunc.AQIpm25(600));
    }

    @Test
    public void passedTimeNamesTheLargestUnit() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // 50 hours reads as 2 days, and one second short of 24 hours still reads as 23 hours, so
        // each unit counts whole periods only.
        assertEquals("2 days ago", GlobeFunc.getPassedTime(context, now - 50 * 3600 * 1000L));
        assertEquals("23 hours ago", GlobeFunc.getPassedTime(context, now - 24 * 3600 * 1000L + 1000));
        // 90 minutes reads as "1 hours", since the plural ending never changes.
        assertEquals("1 hours ago", GlobeFunc.getPassedTime(context, now - 90 * 60 * 1000L));
        // The extra half second keeps the gap strictly beyond the whole minute or second.
        assertEquals("5 minutes ago", GlobeFunc.getPassedTime(context, now - 5 * 60 * 1000L - 500));
        assertEquals("30 seconds ago", GlobeFunc.getPassedTime(context, now - 30 * 1000L - 500));
    }

    @Test
    public void crcsCoverOnlyTheirRange() {
        // DIGITS with one byte 9 on each side: 11 bytes in all, with the digits at indices 1 to 9.
        byte[] framed = GlobeFunc.combineByteArray(GlobeFunc.combineByteArray(new byte[]{9}, DIGITS), new byte[]{9});
        assertEquals((byte) 0xf4, GlobeFunc.crc8(DIGITS, 0, DIGITS.length));
        // crc8(framed, 1, 10) matches crc8(DIGITS, 0, 9), so the last argument is an exclusive end
        // index and the framing bytes are left out.
        assertEquals((byte) 0xf4, GlobeFunc.crc8(framed, 1, 10));
        assertEquals(0x4b37, GlobeFunc.crc16(DIGITS, 0, DIGITS.length));
        assertEquals(0x4b37, GlobeFunc.crc16(framed, 1, 10));
        // Start 3 and end 3 cover no bytes, and crc16 then returns 0xffff.
        assertEquals(0xffff, GlobeFunc.crc16(framed, 3, 3));
    }

    @Test
    public void compressionAndHexRoundTrip() throws Exception {
        byte[] data = "lotus lotus lotus lotus lotus".getBytes();
        byte[] packed = GlobeFunc.compressByteArray(data);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, GlobeFunc.decompressByteArray(packed));
        // Decompression is expected to return the full data even with the last four bytes of
        // packed cut off; this call runs through TestSupport.off.
        assertArrayEquals(data, TestSupport.off(() -> GlobeFunc.decompressByteArray(Arrays.copyOf(packed, packed.length - 4))));

        // Upper and lower case hex digits both parse, and a string of odd length gives an empty
        // array.
        assertArrayEquals(new byte[]{0x0f, (byte) 0xa0}, GlobeFunc.hexStringToByteArray("0fA0"));
        assertArrayEquals(new byte[0], GlobeFunc.hexStringToByteArray("0fa"));
        // Indices 1 up to, but not including, 3 give the bytes a0 and 0f, written in lower case.
        assertEquals("a00f", GlobeFunc.byteArrayToHexString(new byte[]{1, (byte) 0xa0, 0x0f, 2}, 1, 3));
    }

    @Test
    public void datesAndTimesAreChecked() {
        // For 29 February, years 2024 and 2000 pass, while 1900, 2023 and 3200 fail, 3200 although
        // it divides by 400; year 0000 fails as well.
        assertTrue(GlobeFunc.checkDate("20240229"));
        assertTrue(GlobeFunc.checkDate("20000229"));
        assertFalse(GlobeFunc.checkDate("19000229"));
        assertFalse(GlobeFunc.checkDate("20230229"));
        assertFalse(GlobeFunc.checkDate("32000229"));
        // The day limit follows the month: 30 February and 31 April fail while 31 May passes.
        // Month 13, day 00, seven characters or a letter also fail.
        assertFalse(GlobeFunc.checkDate("20240230"));
        assertFalse(GlobeFunc.checkDate("20240431"));
        assertTrue(GlobeFunc.checkDate("20240531"));
        assertFalse(GlobeFunc.checkDate("20241301"));
        assertFalse(GlobeFunc.checkDate("20240100"));
        assertFalse(GlobeFunc.checkDate("00000101"));
        assertFalse(GlobeFunc.checkDate("2024011"));
        assertFalse(GlobeFunc.checkDate("2024a101"));

        // Times are HHMM from 0000 to 2359; hour 24, minute 60, three digits or a letter fail.
        assertTrue(GlobeFunc.checkTime("2359"));
        assertTrue(GlobeFunc.checkTime("0000"));
        assertFalse(GlobeFunc.checkTime("2400"));
        assertFalse(GlobeFunc.checkTime("1260"));
        assertFalse(GlobeFunc.checkTime("123"));
        assertFalse(GlobeFunc.checkTime("12a0"));
    }

    @Test
    public void timeStringsConvertBetweenZones() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is fixed at eight hours ahead of GMT and restored in finally, so other
        // tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            // A local 08:00 time becomes 00:00 UTC on the same day, and both long conversions give
            // the same instant. Input that cannot be parsed gives an empty string or 0.
            assertEquals("20200101000000", GlobeFunc.LocalTimeStr2UTC("20200101080000"));
            assertEquals(1577836800000L, GlobeFunc.LocalTimeStr2UTClong("20200101080000"));
            assertEquals(1577836800000L, GlobeFunc.UTCTimeStr2UTClong("20200101000000"));
            assertEquals("", GlobeFunc.LocalTimeStr2UTC("not a time"));
            assertEquals(0, GlobeFunc.LocalTimeStr2UTClong("not a time"));
            assertEquals(0, GlobeFunc.UTCTimeStr2UTClong("not a time"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
