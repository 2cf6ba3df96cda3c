/*
 * Drives Expression end to end: each test parses text with Expression.parse, fills variables
 * through getVariable(...).setValue, then checks getValue, substitute or toString. Small helpers
 * evaluate variable-free text in one step, compare numbers by value rather than scale, build local
 * dates and list the variables as key:type pairs. Together the tests pin down operator precedence,
 * case rules for text and keywords, which reference forms give which variable type, built-in and
 * registered functions, template extraction, copying and serialization.
 */
package com.dc.bicenter.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class ExpressionTest {

	/**
	 * Made callable by name in ownFunctions: a public static method of this public top-level class.
	 */
	public static Object triple(Object o) {
		return ((BigDecimal) o).multiply(BigDecimal.valueOf(3));
	}

	/**
	 * Parses and evaluates in one call, so it only suits text without variables; any unset
	 * variable makes getValue throw NotReadyException.
	 */
	private static Object value(String expr) throws Exception {
		return Expression.parse(expr).getValue();
	}

	/**
	 * compareTo ignores scale, so "2.5" matches a result of 2.500000000000000; going through
	 * toString lets Integer or Double results be checked too, while non-numeric text fails with
	 * NumberFormatException.
	 */
	private static void assertNumber(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), expected + " <> " + actual);
	}

	/**
	 * Month is given 1-based and lowered for GregorianCalendar's 0-based months; the date is built
	 * in the JVM's default time zone.
	 */
	private static Date date(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
	}

	/**
	 * The pairs keep the order getVariables returns, which the tests expect to follow first
	 * appearance in the text.
	 */
	private static List<String> keysAndTypes(Expression expr) {
		List<String> ls = new ArrayList<>();
		for (Variable var : expr.getVariables()) {
			ls.add(var.getKey() + ":" + var.getType());
		}
		return ls;
	}

	@Test
	void arithmeticAndLiterals() throws Exception {
		assertNumber("7", value("1 + 2 * 3"));
		assertNumber("0.25", value("2 ^ -2"));
		assertNumber("2.5", value("10 / 4"));
		// Division keeps 15 decimal places: 10 / 4 comes back as 2.500000000000000.
		assertEquals(15, ((BigDecimal) value("10 / 4")).scale());
		// A trailing % divides by 100: 50% * 8 is 0.5 * 8 = 4, and 12.5% is 0.125.
		assertNumber("4", value("50% * 8"));
		assertNumber("0.125", value("12.5%"));
		assertNumber("3.64", value(".5 + 3.14"));
		assertNumber("2", value("-(3 - 5)"));
		assertEquals("abcd", value("\"ab\" & \"cd\""));
		// Backslash escapes inside a quoted string are kept as written: the value still holds \"
		// around hi, and non-ASCII text passes through unchanged.
		assertEquals("say \\\"hi\\\" 中文", value("\"say \\\"hi\\\" 中文\""));
		// Division by zero is not caught by the evaluator; it reaches the caller as
		// ArithmeticException.
		assertThrows(ArithmeticException.class, () -> value("1 / 0"));
	}

	@Test
	void comparisonAndLogic() throws Exception {
		assertEquals(true, value("3 >= 2 && !(1 = 2)"));
		// Text equality ignores case, and null counts as equal to the empty string.
		assertEquals(true, value("\"b\" = \"B\""));
		assertEquals(true, value("null = \"\""));
		assertEquals(false, value("1 <> 1"));
		// Both != and <> mean not-equal, both = and == mean equal, and TRUE and false, like NULL
		// below, are read without regard to case.
		assertEquals(true, value("1 != 2 && 1 == 1 && TRUE || false"));
		assertNull(value("NULL"));
	}

	@Test
	void precedence() throws Exception {
		// ^ binds tighter than *: 2 * (3 ^ 2) = 18, not (2 * 3) ^ 2 = 36.
		assertNumber("18", value("2 * 3 ^ 2"));
		// Subtraction groups from the left: (10 - 2) - 3 = 5, where right grouping would give 11.
		assertNumber("5", value("10 - 2 - 3"));
		// && binds tighter than ||: true || (false && false) is true, while (true || false) &&
		// false would be false.
		assertEquals(true, value("true || false && false"));
		// < and > bind tighter than =, so both sides become true before they are compared.
		assertEquals(true, value("1 < 2 = 2 > 1"));
	}

	@Test
	void dates() throws Exception {
		// Adding a number to a date adds days: 31 January plus 1 rolls over to 1 February at
		// midnight.
		assertEquals(date(2024, 2, 1, 0, 0), value("d20240131 + 1"));
		// A t suffix adds a time of day to the date literal.
		assertEquals(date(2024, 1, 31, 10, 30), value("d20240131t10:30:00"));
	}

	@Test
	void variablesAreListedAndFilledIn() throws Exception {
		Expression expr = Expression.parse("var.price * var.qty + request.fee");
		// Each key is the reference text as written, and its type is the part before the first
		// dot.
		assertEquals(List.of("var.price:var", "var.qty:var", "request.fee:request"), keysAndTypes(expr));
		assertFalse(expr.isReady());
		// Evaluating before every variable has a value throws, and the message names an unset key.
		NotReadyException e = assertThrows(NotReadyException.class, expr::getValue);
		assertTrue(e.getMessage().contains("var.price"));

		expr.getVariable("var.price").setValue(2.5);
		expr.getVariable("var.qty").setValue(4);
		// Values of different Java types, the text "1" included, are all taken as numbers: 2.5 * 4
		// + 1 = 11.
		expr.getVariable("request.fee").setValue("1");
		assertTrue(expr.isReady());
		assertNumber("11", expr.getValue());
	}

	@Test
	void eachReferenceIsOneVariableOfItsType() throws Exception {
		// Each entry pairs a reference with the type its single variable must get; bracketed keys,
		// an upper-case prefix and non-ASCII names are accepted, and a condition inside brackets
		// turns ds into context_free_ds_val.
		String[][] refs = { { "A1", "cell" }, { "AB12", "cell" }, { "A1:B3", "cell_range" },
				{ "var.price", "var" }, { "VAR[unit price]", "var" }, { "var.单价", "var" },
				{ "request.user", "request" }, { "session[org id]", "session" },
				{ "ds.sales.amount", "ds_val" }, { "ds.Sales[amount]", "ds_val" },
				{ "ds.sales[region=north][amount]", "context_free_ds_val" },
				{ "aggrds.sales.sum(amount)", "ds_func" }, { "aggrds.sales.sum[amount]", "ds_func" },
				{ "group.sales.sum(amount)", "ds_group_func" },
				{ "group.sales[region][year].count(id)", "ds_group_func" },
				{ "dic.gender[M][name]", "dictionary" }, { "dic.gender[var.g]", "dictionary" },
				{ "ref.budget[B3]", "report_ref" }, { "ref.budget.B3", "report_ref" } };
		for (String[] ref : refs) {
			assertEquals(List.of(ref[0] + ":" + ref[1]), keysAndTypes(Expression.parse(ref[0])), ref[0]);
		}
	}

	@Test
	void contextFreeDatasetValues() throws Exception {
		Expression expr = Expression.parse("ds.sales[region=var.r][amount] + 1");
		// The variable inside the condition is listed too, after the dataset reference that holds
		// it.
		assertEquals(List.of("ds.sales[region=var.r][amount]:context_free_ds_val", "var.r:var"), keysAndTypes(expr));
		Variable ds = expr.getVariable("ds.sales[region=var.r][amount]");
		// Until set, the dataset variable's value is the parsed definition: result set, field and
		// conditions whose value is the inner Variable itself.
		Expression.ContextFreeDatasetDefine def = (Expression.ContextFreeDatasetDefine) ds.getValue();
		assertEquals("sales", def.getResultSetName());
		assertEquals("amount", def.getFieldName());
		assertEquals("region", def.getConditions().get(0).filedName);
		assertEquals("var.r", ((Variable) def.getConditions().get(0).value).getKey());
		assertFalse(expr.isReady());

		expr.getVariable("var.r").setValue("north");
		// With var.r set and the definition replaced by 5, the expression is ready: 5 + 1 = 6.
		ds.setValue(5);
		assertTrue(expr.isReady());
		assertNumber("6", expr.getValue());

		Expression nested = Expression.parse("ds.sales[year=ds.cal[cur_year]][amount]");
		def = (Expression.ContextFreeDatasetDefine) nested.getVariables().get(0).getValue();
		// A dataset reference used as a condition value is recorded by its result set name in
		// getEmbedExpandQuery.
		assertEquals(Set.of("cal"), def.getEmbedExpandQuery());
		// Several conditions still yield one dataset variable keyed by the whole text.
		assertEquals(List.of("ds.sales[region=var.r][year=2024][amount]:context_free_ds_val", "var.r:var"),
				keysAndTypes(Expression.parse("ds.sales[region=var.r][year=2024][amount]")));
	}

	@Test
	void builtInFunctions() throws Exception {
		// One parsed expression is evaluated twice with different values; the second result does
		// not depend on the first.
		Expression iif = Expression.parse("if(var.a > 10, \"big\", \"small\")");
		iif.getVariable("var.a").setValue(11);
		assertEquals("big", iif.getValue());
		iif.getVariable("var.a").setValue(3);
		assertEquals("small", iif.getValue());
		assertNumber("3.14", value("ROUND(3.14159, 2)"));
		assertNumber("3", value("min(3, 5)"));
		assertNumber("5", value("max(3, 5)"));
		// len counts the text without its surrounding spaces: "  ab " gives 2, as an Integer.
		assertEquals(2, value("len(\"  ab \")"));
		assertNumber("6", value("sum(1, 2, 3)"));
		assertEquals(true, value("isMatch(\"abc\", \"a.c\")"));
		assertEquals(true, value("isBlank(\"  \")"));
		assertEquals("abc", value("remove(\"a-b-c\", \"-\")"));
		// Adding a month to 31 January lands on the last day of February, the 29th in 2024.
		assertEquals(date(2024, 2, 29, 0, 0), value("calcDate(d20240131, \"1m\")"));
		long now = System.currentTimeMillis();
		// today() is checked within a minute of the current instant, not midnight; "-1d" moves it
		// back by 86,400,000 ms, one day.
		assertTrue(Math.abs(((Date) value("today()")).getTime() - now) < 60000);
		assertTrue(Math.abs(((Date) value("today(\"-1d\")")).getTime() - (now - 86400000L)) < 60000);
		assertEquals(date(2024, 1, 31, 0, 0), value("toDate(\"2024-01-31\", \"yyyy-MM-dd\")"));
		assertEquals("2024-02-01", value("dcFirstDay(\"202402\", \"yyyy-MM-dd\")"));
		// A four-character year gives 1 January; the five-character forms 20242 and 20246 give 1
		// April and 1 July.
		for (String[] first : new String[][] { { "2024", "01-01" }, { "20242", "04-01" }, { "20246", "07-01" } }) {
			assertEquals("2024-" + first[1], value("dcFirstDay(\"" + first[0] + "\", \"yyyy-MM-dd\")"), first[0]);
		}
		assertEquals("2024-02-29", value("dcLastDay(\"202402\", \"yyyy-MM-dd\")"));
		// dateDiff counts the days from 1 to 31 January as 30, returned as a Long.
		assertEquals(30L, value("dateDiff(\"day\", d20240101, d20240131)"));
		// 123.45 gives 3, the count of digits before the decimal point.
		assertEquals(3, value("getLongLength(123.45)"));
		// grep returns the first stretch of the text matching the regular expression.
		assertEquals("123", value("grep(\"abc123\", \"[0-9]+\")"));
		// An unknown function does not throw; its result is text starting with #Err(.
		assertTrue(((String) value("foo(1)")).startsWith("#Err("));
	}

	@Test
	void ownFunctions() throws Exception {
		// Registration comes first so that triple can be found by name when value(...) parses and
		// evaluates the call.
		MethodCaller.registerClass(ExpressionTest.class);
		assertNumber("42", value("triple(14)"));
	}

	@Test
	void substitution() throws Exception {
		Expression expr = Expression.parse("var.a * 2 + var.b");
		expr.getVariable("var.a").setValue(3);
		// substitute writes set variables as their values and unset ones as their keys, without
		// spaces; once var.b is 4 too, 3*2+4 folds to 10.
		assertEquals("3*2+var.b", expr.substitute().toString());
		expr.getVariable("var.b").setValue(4);
		assertEquals("10", expr.substitute().toString());
	}

	@Test
	void text() throws Exception {
		// toString folds constant text to its value and drops the spaces elsewhere.
		assertEquals("3", Expression.parse("1 + 2").toString());
		assertEquals("var.a+1", Expression.parse("var.a + 1").toString());
	}

	@Test
	void templates() throws Exception {
		// Each ${...} block is returned in order of appearance, delimiters included, with the
		// surrounding text dropped.
		assertArrayEquals(new String[] { "${var.a + 1}", "${ds.sales[amount] * 10%}" },
				Expression.parseExpressionDefs("Total ${var.a + 1}, tax ${ds.sales[amount] * 10%}"));
		Expression expr = Expression.parse("${1+2}");
		// parse accepts a ${...} wrapper and evaluates its contents, while getOriginal keeps the
		// wrapper.
		assertNumber("3", expr.getValue());
		assertEquals("${1+2}", expr.getOriginal());
	}

	@Test
	void definitionParsers() {
		// These static parsers split a single reference into its parts without building an
		// expression; bracket and dot forms give the same parts.
		assertEquals("unit price", Expression.parseVarKey("var[unit price]"));
		assertEquals("user", Expression.parseRequestSessionKey("request.user"));
		assertEquals("org id", Expression.parseRequestSessionKey("session[org id]"));
		Expression.DatasetDefine ds = Expression.parseDataset("ds.Sales[amount]");
		assertEquals("Sales amount", ds.name + " " + ds.field);
		Expression.DatasetAggrDefine aggr = Expression.parseDatasetAggr("aggrds.sales.sum(amount)");
		assertEquals("sales sum amount", aggr.name + " " + aggr.aggrFunc + " " + aggr.field);
		Expression.DatasetGroupAggrDefine group = Expression.parseDatasetGroupAggr("group.sales[region][year].sum(amount)");
		// groupFields prints as a list with one entry per bracket, in order.
		assertEquals("sales [region, year] sum amount", group.name + " " + group.groupFields + " " + group.aggrFunc + " " + group.field);
		Expression.ContextFreeDatasetDefine cf = Expression.parseContextFreeDataset("ds.sales[region=north][amount]");
		assertEquals("sales amount region north", cf.getResultSetName() + " " + cf.getFieldName() + " "
				+ cf.getConditions().get(0).filedName + " " + cf.getConditions().get(0).value);
		Expression.DictionaryDefine dic = Expression.parseDictionary("dic.gender[M][name]");
		assertEquals("gender M name", dic.getName() + " " + dic.getKey() + " " + dic.getValField());
		for (String ref : new String[] { "ref.budget[B3]", "ref.budget.B3" }) {
			Expression.RefReportCellDefine cell = Expression.parseRefReportCell(ref);
			assertEquals("budget B3", cell.getRefName() + " " + cell.getCell());
		}
	}

	@Test
	void copiesHaveTheirOwnVariables() throws Exception {
		Expression expr = Expression.parse("var.a + 1");
		expr.getVariable("var.a").setValue(1);
		// Neither clone nor the copy constructor carries the value set on the source, and setting
		// values on them leaves the source at 1 + 1 = 2.
		Expression clone = expr.clone();
		Expression copy = new Expression(expr);
		assertFalse(clone.isReady());
		assertFalse(copy.isReady());
		clone.getVariable("var.a").setValue(2);
		copy.getVariable("var.a").setValue(5);
		assertNumber("2", expr.getValue());
		assertNumber("3", clone.getValue());
		assertNumber("6", copy.getValue());
	}

	@Test
	void serializedExpressionEvaluatesAsBefore() throws Exception {
		Expression expr = Expression.parse("var.a * 2 + ds.sales[region=var.r][amount]");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serializing the whole Expression includes its parse tree, whose Node interface extends
		// Serializable.
		new ObjectOutputStream(out).writeObject(expr);
		Expression read = (Expression) new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())).readObject();
		assertEquals(keysAndTypes(expr), keysAndTypes(read));
		// The original and the read copy must each evaluate 3 * 2 + 4 = 10 once given the same
		// values.
		for (Expression e : new Expression[] { expr, read }) {
			e.getVariable("var.a").setValue(3);
			e.getVariable("var.r").setValue("north");
			e.getVariable("ds.sales[region=var.r][amount]").setValue(4);
			assertNumber("10", e.getValue());
		}
	}

	@Test
	void roundingTextGreaterThanAndNoonDates() throws Exception {
		// The third decimal rounds up in both cases: 0.056 to 0.06 and 123.456 to 123.46.
		assertNumber("0.06", value("round(0.056, 2)"));
		assertNumber("123.46", value("round(123.456, 2)"));
		// Text ordering ignores case: B sorts after a, and b is not greater than B.
		assertEquals(true, value("\"B\" > \"a\""));
		assertEquals(false, value("\"b\" > \"B\""));
		// Hours 12 and 15 are kept as given, so times are read on a 24-hour clock.
		assertEquals(date(2024, 1, 31, 12, 30), value("d20240131t12:30:00"));
		assertEquals(date(2024, 1, 31, 15, 30), value("d20240131t15:30:00"));
	}

	@Test
	void syntaxErrors() {
		// Each case must fail inside Expression.parse itself: a trailing operator, an unclosed
		// parenthesis, a function name with no argument list and two operands with no operator
		// between them.
		for (String bad : new String[] { "1 +", "(1 + 2", "round", "1 2" }) {
			assertThrows(ParseException.class, () -> Expression.parse(bad), bad);
		}
	}

}
