/*
 * Checks passwords (6 to 15 non-whitespace characters) and mobile numbers (exactly 11 digits) with
 * whole-string matches; null fails both.
 */
package com.brivezo.meirongbang.untils;

/**
 * 格式校验
 */
public class FormatCheckUtil {

	/** 密码 6-15 位，不含空白 */
	public static boolean checkPassword(String password) {
		return password != null && password.matches("\\S{6,15}");
	}

	/** 11 位手机号码 */
	public static boolean checkMobile(String mobile) {
		return mobile != null && mobile.matches("\\d{11}");
	}
}
