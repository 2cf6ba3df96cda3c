/*
 * Tests whether values hold numbers, converts them to BigDecimal or Number, and formats them with
 * DecimalFormat patterns. A string counts as numeric when, after commas are removed, it is an
 * optional minus sign and digits with at most one decimal point. format calls isNumber before
 * parseBigDecimal, so only values that pass that check reach the BigDecimal constructor.
 */
package com.dc.bicenter.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberUtil {

	/**
	 * Any Number subclass passes, including a NaN or infinite Double; strings go to the string
	 * overload, and other types fail.
	 */
	public static boolean isNumber(Object obj) {
		if (isNullOrBlank(obj)) {
			return false;
		}
		if (obj instanceof Number) {
			return true;
		}
		if (obj instanceof String) {
			return isNumber((String) obj);
		}
		return false;
	}

	public static boolean isNaN(Object obj) {
		if (obj instanceof Double) {
			return Double.isNaN(((Double) obj).doubleValue());
		} else if (obj instanceof Float) {
			return Float.isNaN(((Float) obj).floatValue());
		}
		return false;
	}

	public static boolean isInfinite(Object obj) {
		if (obj instanceof Double) {
			return Double.isInfinite(((Double) obj).doubleValue());
		} else if (obj instanceof Float) {
			return Float.isInfinite(((Float) obj).floatValue());
		}
		return false;
	}

	public static boolean isNullOrBlank(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String && ((String) obj).trim().length() == 0) {
			return true;
		}
		return false;
	}

	/*允许千位分隔符、负号以及以小数点开头的小数*/
	public static boolean isNumber(String str) {
		if (str == null || str.trim().length() == 0) {
			return false;
		}
		str = str.replace(",", "");
		if (str.trim().length() == 0) {
			return false;
		}
		// "1,234.5", "-.5" and "12." match; "1e3" and "+5" do not.
		return str.matches("(-?(\\d+\\.?\\d*))||(-?(\\.?\\d+))");
	}

	public static BigDecimal parseBigDecimal(Object obj) {
		BigDecimal val = parseUnlimitBigDecimal(obj);

		if (val != null && !val.equals(BigDecimal.ZERO)) {
			return val;
		}
		return val;
	}

	/**
	 * A NaN or infinite Double or Float passes isNumber, so it is rejected here with a
	 * RuntimeException; finite ones keep their exact binary value, so 0.1 becomes
	 * 0.1000000000000000055....
	 */
	private static BigDecimal parseUnlimitBigDecimal(Object obj) {
		if (isNumber(obj)) {
			if (obj instanceof BigDecimal) {
				return (BigDecimal) obj;
			}
			if (obj instanceof String) {
				String str = (String) obj;
				str = str.replace(",", "");
				return new BigDecimal(str);
			}
			if (obj instanceof Double) {
				if (Double.isInfinite(((Double) obj).doubleValue()) || Double.isNaN(((Double) obj).doubleValue())) {
					throw new RuntimeException("被零除或不是数!");
				} else {
					return new BigDecimal(((Double) obj).doubleValue());
				}
			}
			if (obj instanceof Float) {
				if (Float.isInfinite(((Float) obj).floatValue()) || Float.isNaN(((Float) obj).floatValue())) {
					throw new RuntimeException("被零除或不是数!");
				} else {
					return new BigDecimal(((Float) obj).floatValue());
				}
			}
			return new BigDecimal(obj.toString());
		} else if (obj instanceof String && ((String) obj).trim().length() <= 0) {
			return BigDecimal.ZERO;
		}
		return null;
	}

	/**
	 * A null or non-numeric type gives Double.NaN and a blank string gives 0.0; a non-blank string
	 * that is not numeric throws NumberFormatException.
	 */
	public static Number parseNumber(Object obj) {
		if (obj instanceof Number) {
			return (Number) obj;
		}
		if (obj instanceof String) {
			String str = (String) obj;
			if (str.trim().length() <= 0) {
				return 0.0;
			}
			return parseNumber((String) obj);
		}
		return Double.NaN;
	}

	/*考虑到金额、百分数*/
	public static Double parseNumber(String str) {
		// Commas are dropped and a trailing percent sign divides by 100, so "50%" gives 0.5.
		str = str.replace(",", "");
		if (str.endsWith("%")) {
			return Double.parseDouble(str.substring(0, str.length() - 1)) / 100;
		}
		return Double.parseDouble(str);
	}

	/*格式化前先按四舍五入取到格式的最大小数位*/
	public static String format(Object value, String format) {
		if (isNumber(value)) {
			DecimalFormat df = new DecimalFormat(format);

			df.applyPattern(format);
			int max = df.getMaximumFractionDigits();
			int min = df.getMinimumFractionDigits();
			// A percent pattern makes DecimalFormat multiply by 100, so two extra decimals are
			// kept: with "0.00%" max becomes 4, 0.123456 rounds to 0.1235 and prints as "12.35%".
			if (format.endsWith("%")) {
				// 如果是百分比，需要加两位
				max += 2;
			}
			// Rounding half-up first makes ties go up before DecimalFormat's default HALF_EVEN
			// applies, so "0.0" formats 0.25 as "0.3", not "0.2".
			BigDecimal bigDecimal = NumberUtil.parseBigDecimal(value).setScale(max, RoundingMode.HALF_UP);

			return df.format(bigDecimal);
		} else {
			// A null value, such as an empty report cell, formats as an empty string.
			return value == null ? "" : value.toString();
		}
	}

}
