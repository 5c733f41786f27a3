/*
 * Shared constants: an activity request code, intent, preference and cookie keys, and the UTF-8
 * charset name.
 */
package com.norriro.b2b;

public class Constants {
	public static final int RESULT_REQUIREMENT_ADD = 1;

	public static final String NOTICE_URL_KEY = "url";

	public static final String COOKIE_REMEMBER_USERNAME = "loginName";
	public static final String COOKIE_SESSION = "JSESSIONID";
	public final static String ENCODE = "UTF-8";

	public static final String PREF_GOODS_LIST_IS_BIG = "goods_list_is_big";

}
