/*
 * Validates form input: a blank value passes or fails by allowBlank alone, and any other value is
 * trimmed and must match a whole pattern.
 */
package com.norriro.rxjava.util;

import android.content.Context;

import com.norriro.rxjava.R;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class VerifyUtils {
    /**
     * Eleven digits with a leading 1; matches() needs the whole trimmed value, so a +86 prefix or
     * inner spaces fail.
     */
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    /**
     * 校验手机号码
     *
     * @param allowBlank 是否允许为空
     * @return 错误信息，正确时为 null
     */
    public static String verifyMobile(String value, boolean allowBlank, Context context) {
        if (StringUtils.isBlank(value)) {
            return allowBlank ? null : context.getString(R.string.verify_mobile_error);
        }
        return MOBILE.matcher(value.trim()).matches() ? null : context.getString(R.string.verify_mobile_error);
    }

    /**
     * 校验邮箱地址
     *
     * @param allowBlank 是否允许为空
     * @return true 为正确
     */
    public static boolean verifyEmail(String value, boolean allowBlank) {
        if (StringUtils.isBlank(value)) {
            return allowBlank;
        }
        return EMAIL.matcher(value.trim()).matches();
    }
}
