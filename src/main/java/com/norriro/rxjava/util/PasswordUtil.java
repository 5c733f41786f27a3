/*
 * Checks a password candidate against a fixed set of rules in order and reports the first failure
 * as a localized string from the given Context. The blank and length checks run before the
 * character helpers, which guarantees those helpers see at least six characters and can read
 * charAt(0) without an empty-string check.
 */
package com.norriro.rxjava.util;

import android.content.Context;

import com.norriro.rxjava.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * validPwd returns null for an accepted password. Otherwise it returns the message of the first
 * rule that fails: blank, length outside 6 to 20, all one character, a running sequence, digits
 * only, letters only, or a space or one of <>;' anywhere.
 */
public class PasswordUtil {
    private final static String NUMBER_REGEX = "^\\d+$";// 数字
    private final static String WORD_REGEX = "^[a-zA-Z]+$";// 纯英文
    /**
     * Used with find, so a single such character anywhere fails; the class covers whitespace,
     * angle brackets, the semicolon and the single quote.
     */
    private final static String SPECIAL_REGEX = "[\\s<>;\']"; // 特殊字符

    public static String validPwd(String pwd, Context context) {

        String msg = null;
        if (StringUtils.isBlank(pwd)) {
            msg = context.getString(R.string.error_pwd_empty);
        } else if (pwd.length() < 6 || pwd.length() > 20) {

            msg = context.getString(R.string.error_pwd_char);
        } else if (isAllSameChars(pwd)) {
            msg = context.getString(R.string.error_pwd_similar);
        } else if (isIncreaseChars(pwd) || isDecreaseChars(pwd)) {
            msg = context.getString(R.string.error_pwd_sequence);
        } else {
            // Patterns are compiled on every call. matches needs the whole string to be digits,
            // while the later find looks for any occurrence.
            Pattern regexp = Pattern.compile(NUMBER_REGEX);
            Matcher m = regexp.matcher(pwd);
            if (m.matches()) {
                msg = context.getString(R.string.error_pwd_digit);
            } else {
                regexp = Pattern.compile(WORD_REGEX);
                m = regexp.matcher(pwd);
                if (m.matches()) {
                    msg = context.getString(R.string.error_pwd_letter);
                } else {
                    regexp = Pattern.compile(SPECIAL_REGEX);
                    m = regexp.matcher(pwd);
                    if (m.find()) {
                        msg = context.getString(R.string.error_pwd_constitute);
                    }
                }
            }
        }

        return msg;

    }


    private static boolean isAllSameChars(String pwd) {
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            if (ch != first) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when each char equals first plus its index, e.g. "abcdef" or "345678"; "abcdeg" fails
     * at index 5.
     */
    private static boolean isIncreaseChars(String pwd) {
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            if (first + i != (ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The mirror of the increasing check: each char must equal first minus its index, e.g.
     * "987654".
     */
    private static boolean isDecreaseChars(String pwd) {
        char first = pwd.charAt(0);
        for (int i = 1; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            if (first - i != (ch)) {
                return false;
            }
        }
        return true;
    }


}
