/*
 * Preference keys, a charset name, activity result codes and an intent extra key shared across
 * screens.
 */
package com.norriro.rxjava;

public class Constants {

	public static final String PREF_GOODS_LIST_IS_BIG = "goods_list_is_big";
	public static final String ENCODE = "UTF-8";

	public static final int RESULT_REQUIREMENT_ADD = 1;
	public static final int RESULT_REFRESH = 2;
	public static final int RESULT_ORDER_CANCEL = 3;
	public static final int RESULT_SWEEP = 4;

	public static final String NOTICE_URL_KEY = "url";
}
