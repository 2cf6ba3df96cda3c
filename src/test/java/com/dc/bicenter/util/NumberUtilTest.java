/*
 * Checks NumberUtil parsing and formatting: thousands separators and percent signs are accepted on
 * input, a % pattern turns 0.12345 into 12.3%, and null formats as empty text.
 */
package com.dc.bicenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class NumberUtilTest {

	@Test
	void parsesAndFormatsNumbers() {
		assertTrue(NumberUtil.isNumber("1,234.5"));
		assertFalse(NumberUtil.isNumber("abc"));
		assertEquals(0, new BigDecimal("1234.5").compareTo(NumberUtil.parseBigDecimal("1,234.5")));
		// The percent sign divides by 100, so 12.5% parses as 0.125.
		assertEquals(0.125, NumberUtil.parseNumber("12.5%"));
		assertEquals("12.3%", NumberUtil.format(0.12345, "0.0%"));
		assertEquals("1,234.50", NumberUtil.format(1234.5, "#,##0.00"));
		assertEquals("", NumberUtil.format(null, "0.0%"));
	}

}
