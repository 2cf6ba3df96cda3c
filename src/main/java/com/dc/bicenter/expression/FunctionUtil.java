/*
 * Static helper functions for the expression engine. They cover string tests, conditionals and
 * comparisons, rounding and summing, date arithmetic, and turning period codes into first and last
 * dates. MethodCaller registers this class by lowercased method name, so its methods can be called
 * by name from expressions, and @CallName adds the alias "if" for iif. Period codes start with a
 * four-digit year, and their length picks the granularity in dcFirstDay and dcLastDay. The string
 * form of calcDate uses grep to split a signed count from a unit letter, then delegates to the
 * field-wise calcDate.
 */
package com.dc.bicenter.expression;

import com.dc.bicenter.util.NumberUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FunctionUtil {

	/**
	 * String.matches requires the whole string to match the regex, not just a substring.
	 */
	public static boolean isMatch(String str, String pattern) {
		return str.matches(pattern);
	}

	/**
	 * Counts characters after trimming leading and trailing whitespace, so "  ab " gives 2.
	 */
	public static int len(String str) {
		return str.trim().length();
	}

	/**
	 * True only for null or a string that is empty after trimming; any other object, including a
	 * zero number, is not blank.
	 */
	public static boolean isBlank(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			if (((String) obj).trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Offsets are applied in order year, month, day, hour, minute, second, each with
	 * GregorianCalendar.add, which clamps the day of month, so 31 January plus one month gives the
	 * last day of February. Negative offsets move backwards.
	 */
	public static Date calcDate(Date date, int years, int months, int days, int hours, int minutes, int seconds) {
		if (date == null) {
			throw new NullPointerException("函数\"CALCDATE\"参数为空");
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(GregorianCalendar.YEAR, years);
		calendar.add(GregorianCalendar.MONTH, months);
		calendar.add(GregorianCalendar.DATE, days);
		calendar.add(GregorianCalendar.HOUR, hours);
		calendar.add(GregorianCalendar.MINUTE, minutes);
		calendar.add(GregorianCalendar.SECOND, seconds);
		return calendar.getTime();
	}

	/**
	 * Reads diff as a signed integer plus a unit letter: y years, s six months, q three months, m
	 * months, t ten days, w weeks, d or nothing for days. Example: "-2q" gives intVal "-2", unit
	 * "q", months -6. An unrecognised unit leaves every offset zero and returns the same date; a
	 * diff with no digits makes parseInt throw NumberFormatException.
	 */
	public static Date calcDate(Date day, String diff) {
		int years = 0, months = 0, days = 0, hours = 0, minutes = 0, seconds = 0;
		String intVal = grep(diff, "[-+]?\\d+");
		// Removing the number leaves the unit, and lower-casing lets "3M" and "3m" both mean
		// months.
		String unit = diff.replace(intVal, "").trim().toLowerCase();
		// A bare number such as "5" counts as days.
		if (unit.length() <= 0) {
			unit = "d";
			days = Integer.parseInt(intVal);
		}
		if (unit.equals("y")) {
			years = Integer.parseInt(intVal);
		} else if (unit.equals("s")) {
			months = Integer.parseInt(intVal) * 6;
		} else if (unit.equals("q")) {
			months = Integer.parseInt(intVal) * 3;
		} else if (unit.equals("m")) {
			months = Integer.parseInt(intVal);
		} else if (unit.equals("t")) {
			days = Integer.parseInt(intVal) * 10;
		} else if (unit.equals("w")) {
			days = Integer.parseInt(intVal) * 7;
		} else if (unit.equals("d")) {
			days = Integer.parseInt(intVal);
		}
		return calcDate(day, years, months, days, hours, minutes, seconds);
	}

	/**
	 * Callable as both "iif" and "if". A string is true only if it equals "true", ignoring case. A
	 * number is true when its text has any character besides zeros and dots, so 0 and 0.00 are
	 * false and 0.5 is true. A null or any other type throws IllegalExpressionException.
	 */
	@CallName(id = "if")
	public static Object iif(Object test, Object trueVal, Object falseVal) throws IllegalExpressionException {
		Boolean t = null;
		if (test instanceof Boolean) {
			t = (Boolean) test;
		} else if (test instanceof String) {
			t = ((String) test).equalsIgnoreCase("true");
		} else if (test instanceof Number) {
			t = test.toString().replace("0", "").replace(".", "").trim().length() != 0;
		} else {
			throw new IllegalExpressionException("函数 \"iif\"参数转化Java对象错误");
		}
		return t ? trueVal : falseVal;
	}

	/**
	 * Ordering follows val1's compareTo, and on a tie val2 is returned; arguments of different
	 * types may make compareTo throw ClassCastException.
	 */
	public static Object min(Object val1, Object val2) throws IllegalExpressionException {
		if (val1 instanceof Comparable) {
			return ((Comparable) val1).compareTo(val2) < 0 ? val1 : val2;
		} else {
			throw new IllegalExpressionException("函数 \"min\"参数转化Java对象错误");
		}
	}

	/**
	 * Returns val1 only when it compares strictly greater, otherwise val2.
	 */
	public static Object max(Object val1, Object val2) throws IllegalExpressionException {
		if (val1 instanceof Comparable) {
			return ((Comparable) val1).compareTo(val2) > 0 ? val1 : val2;
		} else {
			throw new IllegalExpressionException("函数 \"max\"参数转化Java对象错误");
		}
	}

	/**
	 * Rounds half up to precise decimal places and returns a Double. Example: 2.345 with precise 2
	 * scales to 2.35, whose integer length is 1, so the precision is 3 and the result is 2.35.
	 */
	public static Object round(Object val, Object precise) throws IllegalExpressionException {
		if (NumberUtil.isNumber(val) && NumberUtil.isNumber(precise)) {
			BigDecimal b = NumberUtil.parseBigDecimal(val);
			int p = NumberUtil.parseBigDecimal(precise).intValue();
			b = b.setScale(p, BigDecimal.ROUND_HALF_UP);
			// Precision is integer digits plus p, so the value rounded above is kept as it is.
			return b.round(new MathContext(getLongLength(b) + p)).doubleValue();
		} else {
			throw new IllegalExpressionException("函数 \"round\"参数转化Java对象错误");
		}
	}

	/**
	 * 
	 * @描述 获取数值的整数长度
	 * @参数 @param numericalValue：要判断的数
	 * @参数 @return：numericalValue的长度
	 * @返回值 int
	 */
	public static int getLongLength(BigDecimal numericalValue) {
		// toPlainString avoids exponent form, so 1E+3 counts as four digits; the minus sign is
		// dropped, so -12.5 gives 2 and 0.05 gives 1.
		String sNumericalValue = numericalValue.toPlainString();
		String[] arrayValues = { "", "" };
		if (sNumericalValue.indexOf(".") >= 0)
			arrayValues = sNumericalValue.split("\\.");
		else
			arrayValues[0] = sNumericalValue;
		if (arrayValues[0].contains("-"))
			arrayValues[0] = arrayValues[0].replaceAll("-", "");
		return arrayValues[0].length();
	}

	/**
	 * needRemove is a comma-separated list, and each trimmed entry is removed everywhere in str,
	 * in list order; remove("a-b/c", "-,/") gives "abc".
	 */
	public static String remove(String str, String needRemove) {
		String[] rs = needRemove.split(",");
		for (String r : rs) {
			str = str.replace(r.trim(), "");
		}
		return str;
	}

	/**
	 * Adds every element NumberUtil accepts as a number into a BigDecimal. The result is an empty
	 * string, not zero, when no element is numeric and every string is blank; null and other
	 * non-string values count as blank. A non-blank, non-numeric string forces the numeric sum to
	 * be returned, and the string itself is ignored.
	 */
	public static Object sum(List<Object> vals) {
		BigDecimal sum = BigDecimal.ZERO;
		boolean isAllBlank = true;
		for (Object v : vals) {
			if (NumberUtil.isNumber(v)) {
				sum = sum.add(NumberUtil.parseBigDecimal(v));
				isAllBlank = false;
			} else {
				if (v instanceof String) {
					if (((String) v).trim().length() > 0) {
						isAllBlank = false;
					}
				}
			}
		}
		if (isAllBlank) {
			return "";
		} else {
			return sum;
		}
	}

	/**
	 * Builds a new SimpleDateFormat on each call; text that does not fit format raises
	 * ParseException.
	 */
	public static Date toDate(String date, String format) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.parse(date);
	}

	/**
	 * Current date and time, not midnight.
	 */
	public static Date today() {
		return new Date();
	}

	/**
	 * Shifts the current time by a diff such as "-1" or "2w", following calcDate(Date, String).
	 */
	public static Date today(String diff) {
		return calcDate(today(), diff);
	}

	/**
	 * Returns the first day of a period code, formatted with format. The code length picks the
	 * period: 4 is a year, 5 is a year plus quarter 1-4 or half year 5-6, 6 is YYYYMM, 7 is YYYYMM
	 * plus a ten-day part 1-3, and 8 is YYYYMMDD. Example: "20243" gives 1 July 2024. Codes
	 * shorter than four characters throw from substring, and any other length or suffix leaves the
	 * calendar at the current time.
	 */
	public static String dcFirstDay(String dateCode, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		GregorianCalendar cal = new GregorianCalendar();

		String year = dateCode.substring(0, 4);
		int y = Integer.parseInt(year);
		int len = dateCode.length();
		// 年度
		if (len == 4) {
			cal.set(y, GregorianCalendar.JANUARY, 1, 0, 0, 0);
		}
		// 季度，半年度
		else if (len == 5) {
			String s = dateCode.substring(4, 5);
			// 季度处理
			if (s.equalsIgnoreCase("1")) {
				cal.set(y, GregorianCalendar.JANUARY, 1, 0, 0, 0);
			} else if (s.equalsIgnoreCase("2")) {
				cal.set(y, GregorianCalendar.APRIL, 1, 0, 0, 0);
			} else if (s.equalsIgnoreCase("3")) {
				cal.set(y, GregorianCalendar.JULY, 1, 0, 0, 0);
			} else if (s.equalsIgnoreCase("4")) {
				cal.set(y, GregorianCalendar.OCTOBER, 1, 0, 0, 0);
			}
			// 半年度处理
			else if (s.equalsIgnoreCase("5")) {
				cal.set(y, GregorianCalendar.JANUARY, 1, 0, 0, 0);
			} else if (s.equalsIgnoreCase("6")) {
				cal.set(y, GregorianCalendar.JULY, 1, 0, 0, 0);
			}
		}
		// 月度 YYYYMM
		else if (len == 6) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			cal.set(y, month - 1, 1, 0, 0);
		}
		// 旬度 YYYYMM + 旬序号
		else if (len == 7) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			String t = dateCode.substring(6, 7);
			// 上旬
			if (t.equalsIgnoreCase("1")) {
				// The three ten-day parts start on days 1, 11 and 21.
				cal.set(y, month - 1, 1, 0, 0);
			}
			// 中旬
			else if (t.equalsIgnoreCase("2")) {
				cal.set(y, month - 1, 11, 0, 0);
			}
			// 下旬
			else if (t.equalsIgnoreCase("3")) {
				cal.set(y, month - 1, 21, 0, 0, 0);
			}
		}
		// 日期 YYYYMMDD
		else if (len == 8) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			String d = dateCode.substring(6, 8);
			int day = Integer.parseInt(d);
			cal.set(y, month - 1, day, 0, 0, 0);
		}
		return sdf.format(cal.getTime());
	}

	/**
	 * Uses the same code rules as dcFirstDay but returns the period's last day. Month ends and the
	 * third ten-day part use getDaysOfMonth, so "2024023" gives 29 February 2024.
	 */
	public static String dcLastDay(String dateCode, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		GregorianCalendar cal = new GregorianCalendar();
		String year = dateCode.substring(0, 4);
		int y = Integer.parseInt(year);
		int len = dateCode.length();
		// 年度
		if (len == 4) {
			cal.set(y, GregorianCalendar.DECEMBER, 31, 0, 0, 0);
		}
		// 季度，半年度
		else if (len == 5) {
			String s = dateCode.substring(4, 5);
			// 季度处理
			if (s.equalsIgnoreCase("1")) {
				cal.set(y, GregorianCalendar.MARCH, 31, 0, 0, 0);
			} else if (s.equalsIgnoreCase("2")) {
				cal.set(y, GregorianCalendar.JUNE, 30, 0, 0, 0);
			} else if (s.equalsIgnoreCase("3")) {
				cal.set(y, GregorianCalendar.SEPTEMBER, 30, 0, 0, 0);
			} else if (s.equalsIgnoreCase("4")) {
				cal.set(y, GregorianCalendar.DECEMBER, 31, 0, 0, 0);
			}
			// 半年度处理
			else if (s.equalsIgnoreCase("5")) {
				cal.set(y, GregorianCalendar.JUNE, 30, 0, 0, 0);
			} else if (s.equalsIgnoreCase("6")) {
				cal.set(y, GregorianCalendar.DECEMBER, 31, 0, 0, 0);
			}
		}
		// 月度 YYYYMM
		else if (len == 6) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			cal.set(y, month - 1, getDaysOfMonth(y, month), 0, 0);
		}
		// 旬度 YYYYMM + 旬序号
		else if (len == 7) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			String t = dateCode.substring(6, 7);

			// 上旬
			if (t.equalsIgnoreCase("1")) {
				// The first two ten-day parts end on days 10 and 20.
				cal.set(y, month - 1, 10, 0, 0);
			}
			// 中旬
			else if (t.equalsIgnoreCase("2")) {
				cal.set(y, month - 1, 20, 0, 0);
			}
			// 下旬
			else if (t.equalsIgnoreCase("3")) {
				cal.set(y, month - 1, getDaysOfMonth(y, month), 0, 0, 0);
			}
		}
		// 日期 YYYYMMDD
		else if (len == 8) {
			String m = dateCode.substring(4, 6);
			int month = Integer.parseInt(m);
			String d = dateCode.substring(6, 8);
			int day = Integer.parseInt(d);
			cal.set(y, month - 1, day, 0, 0, 0);
		}
		return sdf.format(cal.getTime());
	}

	/**
	 * 日期比较
	 * 
	 * @param datepart
	 * @param startDate
	 * @param endDate
	 */
	public static long dateDiff(String datepart, Object startDate, Object endDate) {
		// Only "day" is supported: it gives the absolute difference in whole days, truncated, so
		// 36 hours gives 1. If either argument is not a Date, Long.MAX_VALUE is returned and
		// datepart is not checked.
		if (startDate instanceof Date && endDate instanceof Date) {
			Date start = (Date) startDate;
			Date end = (Date) endDate;

			long diff = end.getTime() - start.getTime();
			if (diff < 0) {
				diff = -diff;
			}
			if ("day".equalsIgnoreCase(datepart)) {
				return diff / 1000 / 3600 / 24;
			} else if ("month".equalsIgnoreCase(datepart)) {
				throw new UnsupportedOperationException("不支持 month 粒度！");
			} else if ("year".equalsIgnoreCase(datepart)) {
				throw new UnsupportedOperationException("不支持 year 粒度！");
			}
			throw new UnsupportedOperationException("不支持" + datepart + "粒度！");
		}
		return Long.MAX_VALUE;
	}

	/**
	 * Days in month m (1-12) under the Gregorian leap rule, so February 2000 has 29 days and
	 * February 1900 has 28. Any other m gives -1.
	 */
	private static int getDaysOfMonth(int year, int m) {
		switch (m) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		case 2:
			if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
				return 29;
			} else {
				return 28;
			}
		default:
			return -1;
		}
	}

	/**
	 * Compiles the pattern on each call and returns the first matching substring, or an empty
	 * string when nothing matches.
	 */
	public static String grep(String srcStr, String regPattern) {
		Pattern pattern = Pattern.compile(regPattern);
		Matcher matcher = pattern.matcher(srcStr);
		if (!matcher.find()) {
			return "";
		}
		return matcher.group();
	}
}
