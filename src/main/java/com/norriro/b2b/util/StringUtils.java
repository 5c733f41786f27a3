package com.norriro.b2b.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils
{
    /**
     * Besides null and whitespace-only input, the literal text "null" also counts as blank, so
     * values that went through string conversion are treated as missing.
     */
    public static boolean isBlank(String str)
    {
        return str == null || str.trim().isEmpty() || "null".equals(str);
    }

    public static boolean isNotBlank(String str)
    {
        return !isBlank(str);
    }

    /**
     * Returns 16 uppercase hex chars, not the full 32: the middle slice of the digest string,
     * chars 8 to 23.
     */
    public static String md5(String str)
    {
        MessageDigest messageDigest = null;

        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e)
        {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++)
        {
            // Pads single-digit bytes so every byte takes two hex chars, e.g. 0x0a becomes "0a".
            // Without this the substring offsets below would shift.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
            {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            }
            else
            {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }

        return md5StrBuff.substring(8, 24).toString().toUpperCase();
    }

    /**
     * <p>Gets the substring before the first one occurrence of a search String.</p>
     *
     * <p>The substring before the first one occurrence of a search String. A <code>null</code> String input will return
     * <code>null</code>.  An empty ("") String input will return the empty string. A <code>null</code> search String
     * will return the input string.</p>
     *
     * <pre>
     * StringUtils.substringBefore(null, ...)      = null
     * StringUtils.substringBefore("", ...)        = ""
     * StringUtils.substringBefore("abc", "a")     = ""
     * StringUtils.substringBefore("abcba", "b")   = "a"
     * StringUtils.substringBefore("abc", "c")     = "ab"
     * StringUtils.substringBefore("abc", "d")     = "abc"
     * StringUtils.substringBefore("abc", "")      = ""
     * StringUtils.substringBefore("abc", null)    = "abc"
     * </pre>
     *
     * @param str the String to get a substring from, may be null
     * @param separator the String to search for, may be null
     * @return the substring before the first occurrence of the separator, <code>null</code> if null String input
     */
    public static String substringBefore(String str, String separator)
    {
        // Uses isBlank, so whitespace-only or "null" input comes back unchanged rather than being
        // searched.
        if (isBlank(str) || separator == null)
        {
            return str;
        }
        if (separator.length() == 0)
        {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1)
        {
            return str;
        }
        return str.substring(0, pos);
    }

    public static String substringBeforeLast(String str, String separator)
    {
        // A blank separator, including a space, returns str whole.
        if (isBlank(str) || isBlank(separator))
        {
            return str;
        }

        int pos = str.lastIndexOf(separator);
        if (pos == -1)
        {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * Returns "" both when the separator is missing and when it ends the string, e.g. ("a.b.",
     * ".") gives "".
     */
    public static String substringAfterLast(String str, String separator)
    {
        if (isBlank(str))
        {
            return str;
        }
        if (isBlank(separator))
        {
            return "";
        }

        int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == (str.length() - separator.length()))
        {
            return "";
        }
        return str.substring(pos + separator.length());
    }
}
