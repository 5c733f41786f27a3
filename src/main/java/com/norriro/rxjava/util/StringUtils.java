/*
 * Static string helpers: a blank test, an MD5 digest formatter and three substring cutters around
 * a separator. The cutters build on isBlank, so a blank input, or a blank separator where one is
 * checked, returns early before any index search.
 */
package com.norriro.rxjava.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    /**
     * 判断字符串是否为空
     *
     * @param str
     * @return 空->true 非空->false
     */
    public static boolean isBlank(String str) {

        // The literal text "null" counts as blank only as an exact match: " null" is not blank,
        // because the comparison uses the untrimmed string.
        return null == str || str.trim().isEmpty() || "null".equals(str);
    }

    /**
     * 判断字符串是否为非空
     *
     * @param str
     * @return 空->false 非空->true
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 将字符串转换位MD5值
     *
     * @param str
     * @return
     */
    public static String md5(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();


        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Pads one-digit hex bytes, e.g. 0x0a gives "0a", so each byte adds exactly two
            // characters and the full digest is 32 hex chars.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }

        }

        // Keeps hex characters 8 to 23, the middle 16 of the 32, in upper case.
        return md5StrBuff.substring(8, 24).toString().toUpperCase();
    }

    /**
     * 获取指定字符串第一次出现前的字符串
     *
     * @param str
     * @param separator
     * @return
     */
    public static String substringBefore(String str, String separator) {
        // A blank str, including "null" or spaces only, is returned unchanged, and an empty
        // separator gives "".
        if (isBlank(str) || separator == null) {
            return str;
        }
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        // Cuts at the first match, e.g. "a.b.c" with "." gives "a".
        return str.substring(0, pos);
    }

    /**
     * 获取指定字符最后一次出现前的字符串
     *
     * @param str
     * @param separator
     * @return
     */
    public static String substringBeforeLast(String str, String separator) {
        // Because isBlank trims, a space separator counts as blank and str comes back whole; e.g.
        // "12.5" with "." gives "12".
        if (isBlank(str) || isBlank(separator)) {
            return str;
        }
        int pos = str.lastIndexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }


    /**
     * 获取指定字符串最后一次出现位置后的字符串
     *
     * @param str
     * @param separator
     * @return
     */
    public static String substringAfterLast(String str, String separator) {
        if (isBlank(str)) {
            return str;
        }
        if (isBlank(separator)) {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        // A separator at the very end gives "", and so does a missing one; e.g. "a.b.c" with "."
        // gives "c".
        if (pos == -1 || pos == (str.length() - separator.length())) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
}
