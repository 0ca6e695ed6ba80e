/*
 * Null-safe whole-string format checks. A mobile number is 11 digits starting 13 to 19, a QQ
 * number is 5 to 11 digits with no leading zero, and an email needs a dotted domain.
 */
package com.jalnorio.jpushdemo.util;

import java.util.regex.Pattern;

public class RegexValidateUtil {

	public static boolean checkMobileNumber(String mobile) {
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static boolean checkQQ(String qq) {
		return qq != null && Pattern.matches("^[1-9]\\d{4,10}$", qq);
	}

	public static boolean checkEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}
}
