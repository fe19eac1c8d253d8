/*
 * Pins MyTextUtils' conversions: bytes to upper-case hex and back from either case, hex to int,
 * zero padding, Celsius and Fahrenheit to one decimal, and the numeric and phone checks.
 */
package com.dalvonor.healthy.utils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MyTextUtils' conversions that the device orders, readings and form checks rest on. */
public class MyTextUtilsTest {

    @Test
    public void hexConversions() {
        assertEquals("A204AA50", MyTextUtils.bytesArrayToHexString(new byte[]{(byte) 0xA2, 0x04, (byte) 0xAA, 0x50}));
        assertArrayEquals(new byte[]{(byte) 0xA2, 0x04, (byte) 0xBB, 0x61}, MyTextUtils.hexToBytes("a204BB61"));
        assertEquals("", MyTextUtils.bytesArrayToHexString(new byte[0]));
        // 0x016E = 256 + 110 = 366.
        assertEquals(366, MyTextUtils.hexToInt("016E", 16));
        // Left-pads with zeros to width 2; a value already that wide is unchanged.
        assertEquals("05", MyTextUtils.changeStringFormat(2, "5"));
        assertEquals("12", MyTextUtils.changeStringFormat(2, "12"));
    }

    @Test
    public void celsiusFahrenheitToOneDecimal() {
        // 37.5×9/5+32 = 99.5 exactly; 36.6 gives 97.88, shown 97.9; back, 97.9 gives 36.61, shown
        // 36.6, and 100℉ gives 37.78, shown 37.8.
        assertEquals("99.5", MyTextUtils.centigradeToFahrenheit(37.5));
        assertEquals("14.0", MyTextUtils.centigradeToFahrenheit(-10));
        assertEquals("122.0", MyTextUtils.centigradeToFahrenheit(50));
        assertEquals("97.9", MyTextUtils.centigradeToFahrenheit(36.6));
        assertEquals("37.5", MyTextUtils.fahrenheitToCentigrade(99.5));
        assertEquals("36.6", MyTextUtils.fahrenheitToCentigrade(97.9));
        assertEquals("37.8", MyTextUtils.fahrenheitToCentigrade(100));
        assertEquals("0.0", MyTextUtils.fahrenheitToCentigrade(32));
    }

    @Test
    public void numericAndPhoneChecks() {
        assertTrue(MyTextUtils.isNumeric("123"));
        // Only plain digits pass: null, empty, letters, a sign and a decimal point all fail.
        for (String s : new String[]{null, "", "12a", "-1", "3.5", "HasNoTemp"}) {
            assertFalse(s, MyTextUtils.isNumeric(s));
        }
        assertTrue(MyTextUtils.isPhoneNumber("13800138000"));
        // Accepted: 11 digits starting 13; rejected: a leading 12, ten or twelve digits, a letter,
        // an e-mail, empty and null.
        for (String s : new String[]{null, "", "12800138000", "1380013800", "138001380001", "1380013800a", "a@b.com"}) {
            assertFalse(s, MyTextUtils.isPhoneNumber(s));
        }
    }
}
