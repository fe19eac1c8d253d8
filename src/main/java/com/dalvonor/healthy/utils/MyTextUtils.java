/*
 * Converts between bytes and hexadecimal text, pads strings with leading zeros, converts
 * temperatures to one decimal place, and checks for digit-only strings and 11-digit mobile
 * numbers. All of these are stateless static helpers that share only the precompiled lookup table
 * and patterns.
 */
package com.dalvonor.healthy.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * 文本/进制/温度换算工具
 */
public class MyTextUtils {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private static final Pattern NUMERIC = Pattern.compile("[0-9]+");
    //大陆手机号
    private static final Pattern PHONE_NUMBER = Pattern.compile("1[3-9][0-9]{9}");

    /**
     * byte数组转大写十六进制字符串，如 {0xA2,0x04} -> "A204"
     */
    public static String bytesArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask removes sign extension. For example, byte 0xA2 is -94, and -94 >> 4 is -6,
            // but -6 & 0x0F is 10, which gives 'A'. The low nibble 2 gives '2'.
            sb.append(HEX_CHARS[(b >> 4) & 0x0F]).append(HEX_CHARS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串（大小写均可）转byte数组，每两个字符一个字节
     */
    public static byte[] hexToBytes(String hex) {
        // Two characters per byte; with odd-length input the last character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // For example, "a2" gives high 10 and low 2, so (10 << 4) | 2 = 162, stored as byte
            // -94.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static int hexToInt(String s, int radix) {
        return Integer.parseInt(s, radix);
    }

    /**
     * 左边补0到指定长度
     */
    public static String changeStringFormat(int length, String s) {
        StringBuilder sb = new StringBuilder();
        // Adds nothing when s is already at least length long. For example, length 4 with "7"
        // gives "0007".
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * 摄氏度转华氏度，保留一位小数
     */
    public static String centigradeToFahrenheit(double centigrade) {
        // Example: 37 gives 37 * 9 / 5 + 32 = 98.6, returned as "98.6".
        return oneDecimal(centigrade * 9 / 5 + 32);
    }

    /**
     * 华氏度转摄氏度，保留一位小数
     */
    public static String fahrenheitToCentigrade(double fahrenheit) {
        // Example: 100 gives 68 * 5 / 9 = 37.77..., rounded to "37.8".
        return oneDecimal((fahrenheit - 32) * 5 / 9);
    }

    private static String oneDecimal(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so HALF_UP rounds
        // the value as written, not a binary approximation.
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    public static boolean isNumeric(String s) {
        // matches() needs the whole string to be digits, so "" and "12a" are false.
        return s != null && NUMERIC.matcher(s).matches();
    }

    public static boolean isPhoneNumber(String s) {
        // Needs exactly 11 digits starting with 1 and a second digit from 3 to 9.
        return s != null && PHONE_NUMBER.matcher(s).matches();
    }
}
