/*
 * Checks a candidate password against a series of rules and turns the first broken rule into a
 * localized error string. It returns null when no rule is broken. The three private helpers read
 * the string from its first character. They are only reached after the length check, so they never
 * see an empty string.
 */
package com.norriro.b2b.util;

import android.content.Context;

import com.norriro.b2b.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordUtil
{
    /**
     * Returns null when the password passes, otherwise the localized message for the first rule it
     * breaks. The checks run in a fixed order: blank, length 6..20, all one char, straight run,
     * digits only, letters only, forbidden characters.
     */
    public static String validPwd(String pwd, Context context)
    {
        if (StringUtils.isBlank(pwd))
        {
            return context.getString(R.string.error_pwd_empty);
        }

        // Both bounds are inclusive: "abc12" (5 chars) fails here, while "abc123" (6 chars) goes
        // on to the next checks.
        if (pwd.length() < 6 || pwd.length() > 20)
        {
            return context.getString(R.string.error_pwd_char);
        }
        else if (isAllSameChars(pwd))
        {
            return context.getString(R.string.error_pwd_similar);
        }
        else if (isIncreaseChars(pwd) || isDecreaseChars(pwd))
        {
            return context.getString(R.string.error_pwd_sequence);
        }
        Pattern numPattern = Pattern.compile("^\\d+$");
        Matcher matcher = numPattern.matcher(pwd);
        if (matcher.matches())
        {
            return context.getString(R.string.error_pwd_digit);
        }
        Pattern charPattern = Pattern.compile("^[a-zA-Z]+$");
        matcher = charPattern.matcher(pwd);
        if (matcher.matches())
        {
            return context.getString(R.string.error_pwd_letter);
        }
        // Any one whitespace or <>;' anywhere in the password is refused.
        Pattern illegalPattern = Pattern.compile("[\\s<>;']");
        matcher = illegalPattern.matcher(pwd);
        if (matcher.find())
        {
            return context.getString(R.string.error_pwd_constitute);
        }
        // Example: "abc123" passes every check above and gets null.
        return null;
    }

    /**
     * Returns false at the first char that differs from the first one, and true only if the loop
     * finishes; "aaaaaa" gives true.
     */
    private static boolean isAllSameChars(String pwd)
    {
        boolean isAllSame = false;
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++)
        {
            char ele = pwd.charAt(i);
            if (ele != first)
            {
                return isAllSame;
            }
        }
        isAllSame = true;
        return isAllSame;
    }

    /**
     * Char i must equal the first char plus i. "abcdef" and "345678" match, but "abcdeg" stops at
     * index 5 because 'a' + 5 is 'f'.
     */
    private static boolean isIncreaseChars(String pwd)
    {
        boolean isIncrease = false;
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++)
        {
            char ele = pwd.charAt(i);
            if (first + i != ele)
            {
                return isIncrease;
            }
        }
        isIncrease = true;
        return isIncrease;
    }

    /**
     * Mirror of isIncreaseChars in which each char is one below the previous one, as in "fedcba".
     */
    private static boolean isDecreaseChars(String pwd)
    {
        boolean isDecrease = false;
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++)
        {
            char ele = pwd.charAt(i);
            if (first - i != ele)
            {
                return isDecrease;
            }
        }
        isDecrease = true;
        return isDecrease;
    }
}
