/*
 * Parses expression text, optionally wrapped as ${...}, into a CalculateNode tree with EELParser
 * and keeps the variables that tree reports. A context_free_ds_val variable has its key parsed
 * into a ContextFreeDatasetDefine, which becomes the variable's value, and the variables in its
 * conditions are kept as embedded variables. getVariables, isReady and substitute see both lists,
 * while getValue passes only the tree's own list. Static helpers split reference strings (dataset
 * fields, aggregates, grouped aggregates, dictionaries, report cells) by fixed character offsets
 * and the grep/greps regex helpers.
 */
package com.dc.bicenter.expression;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Dataset name plus field as built by parseDataset; the subclasses add an aggregate function
	 * name and group fields.
	 */
	public static class DatasetDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public String field;

		public DatasetDefine(String name, String field) {
			this.name = name;
			this.field = field;
		}
	}

	public static class DatasetAggrDefine extends DatasetDefine {
		private static final long serialVersionUID = 1L;
		public String aggrFunc;

		public DatasetAggrDefine(String name, String field, String aggrFunc) {
			super(name, field);
			this.aggrFunc = aggrFunc;
		}
	}

	public static class DatasetGroupAggrDefine extends DatasetAggrDefine {
		private static final long serialVersionUID = 1L;
		/**
		 * Stays null when the definition has no bracketed group fields (see
		 * parseDatasetGroupAggr).
		 */
		public List<String> groupFields = null;

		public DatasetGroupAggrDefine(String name, String field, String aggrFunc, List<String> groupFields) {
			super(name, field, aggrFunc);
			this.groupFields = groupFields;
		}
	}

	/**
	 * Built by parseDictionary; all three parts are null when the definition has no '[' after its
	 * first character, and valField is null with only one bracket group.
	 */
	public static class DictionaryDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		String dicName;
		String key;
		String valField;

		public DictionaryDefine(String dicName, String key, String valField) {
			this.dicName = dicName;
			this.key = key;
			this.valField = valField;
		}

		public String getName() {
			return dicName;
		}

		public String getKey() {
			return key;
		}

		public String getValField() {
			return valField;
		}

	}

	/**
	 * define : dataset[condition1,condition2].field condition : field=value |
	 * field=[dataset condition value]
	 */
	public static class ContextFreeDatasetDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * def keeps the raw text given to parse; resultSetName, fieldName and conditions are
		 * derived from it.
		 */
		String def;
		String resultSetName;
		String fieldName;

		public static class Condition implements Serializable {
			private static final long serialVersionUID = 1L;
			public String filedName;
			/**
			 * Holds either the trimmed literal String or a Variable when the text starts with var,
			 * request, session or ds followed by '.' or '['.
			 */
			public Object value;
		}

		List<Condition> conditions = new ArrayList<>();

		public String getDef() {
			return def;
		}

		public String getResultSetName() {
			return resultSetName;
		}

		public String getFieldName() {
			return fieldName;
		}

		public List<Condition> getConditions() {
			return conditions;
		}

		/**
		 * Subset of getVariables whose isSet() is false, in condition order.
		 */
		public List<Variable> getNotSetVariables() {
			ArrayList<Variable> ls = new ArrayList<>();
			for (Condition cond : getConditions()) {
				if (cond.value instanceof Variable && !((Variable) cond.value).isSet()) {
					ls.add((Variable) cond.value);
				}
			}
			return ls;
		}

		public List<Variable> getVariables() {
			ArrayList<Variable> ls = new ArrayList<>();
			for (Condition cond : getConditions()) {
				if (cond.value instanceof Variable) {
					ls.add((Variable) cond.value);
				}
			}
			return ls;
		}

		/**
		 * Lower-cases the dataset name of each ds_val condition variable, via parseDataset on its
		 * key; the set drops duplicates.
		 */
		public Set<String> getEmbedExpandQuery() {
			HashSet<String> sqlNames = new HashSet<>();
			for (Variable var : getVariables()) {
				if (var.getType() == Variable.Type.ds_val) {
					sqlNames.add(parseDataset(var.getKey()).name.toLowerCase());
				}
			}
			return sqlNames;
		}

		public static ContextFreeDatasetDefine parse(String def) {
			// dataset[condition1,condition2].field
			// condition : field=value | field=[dataset compare value]

			ContextFreeDatasetDefine dsVal = new ContextFreeDatasetDefine();
			dsVal.def = def;
			int s = def.indexOf("[");

			// The first three characters are skipped, so with 'sales[region=var.r][amount]' after
			// them, resultSetName is 'sales', fieldName 'amount', and one condition maps region to
			// Variable('var.r', var).
			dsVal.resultSetName = def.substring(3, s);
			// Bracket groups with no '=' and no nested bracket; the last one is taken as the
			// field, so the field bracket must follow every condition.
			String[] tokens = greps(def, "\\[[^=\\]\\[]+\\]");
			dsVal.fieldName = tokens[tokens.length - 1].substring(1, tokens[tokens.length - 1].length() - 1);

			String def1 = def.replace(tokens[tokens.length - 1], "");
			// Inner brackets such as the [r] in [region=ds.x[r]] become numbered placeholders,
			// letting the condition regex, which forbids nested brackets, match the outer group as
			// [region=ds.x---phold0phold---].
			String[] deepSquares = greps(def1, "\\[[^=\\]\\[]+\\]");
			for (int i = 0; i < deepSquares.length; i++) {
				// place deepSquares
				def1 = def1.replace(deepSquares[i], String.format("---phold%dphold---", i));
			}

			if (def1.indexOf("[") >= 0) {
				String[] cons = greps(def1, "\\[[^\\]\\[]+=[^\\]\\[]+\\]");

				for (String con : cons) {
					// Strips the outer brackets, then each placeholder is swapped back, turning
					// region=ds.x---phold0phold--- into region=ds.x[r].
					con = con.substring(1, con.length() - 1);

					String[] placeHolders = greps(con, "---phold\\d+phold---");
					for (String hold : placeHolders) {
						// Extracts only the placeholder's digits, used as the index into
						// deepSquares.
						String idx = grep(hold, "(?!---phold)\\d+(?=phold---)");
						con = con.replace(hold, deepSquares[Integer.parseInt(idx)]);
					}

					dsVal.conditions.add(parseCondition(con));
				}
			} else { // only deepSquares
				for (String sq : deepSquares) {
					sq = sq.substring(1, sq.length() - 1);
					dsVal.conditions.add(parseCondition(sq));
				}
			}
			return dsVal;
		}

		private static Condition parseCondition(String con) {
			Condition cond = new Condition();
			// Only the parts before and after the first '=' are used.
			String[] equParts = con.split("=");
			cond.filedName = equParts[0].trim();
			String val = equParts[1].trim();
			if (val.toLowerCase().matches("^(var|request|session|ds)[.\\[].+")) {
				// The type follows the lower-cased text before the first '.' or '['; var is the
				// default, and the whole value such as 'ds.x[r]' becomes the variable key.
				String key = val.split("[.\\[]")[0].toLowerCase();
				Variable.Type t = Variable.Type.var;
				if (key.startsWith("var")) {
					t = Variable.Type.var;
				} else if (key.startsWith("request")) {
					t = Variable.Type.request;
				} else if (key.startsWith("session")) {
					t = Variable.Type.session;
				} else if (key.startsWith("ds")) {
					t = Variable.Type.ds_val;
				}

				Variable var = new Variable(val, t);
				cond.value = var;
			} else {
				cond.value = val;
			}

			return cond;
		}
	}

	public static class RefReportCellDefine implements Serializable {
		private static final long serialVersionUID = 1L;
		String refName;
		String cell;

		public RefReportCellDefine(String refName, String cell) {
			this.refName = refName;
			this.cell = cell;
		}

		public String getRefName() {
			return refName;
		}

		public void setRefName(String refName) {
			this.refName = refName;
		}

		public String getCell() {
			return cell;
		}

		public void setCell(String cell) {
			this.cell = cell;
		}

	}

	/**
	 * Matches ${...} blocks whose body holds any char except '}', '"' or '\', an escaped '\}', or
	 * a double-quoted string with '\"' escapes, so a '}' inside quotes does not end the match.
	 */
	private static final String PATTERN = "[$][{]([^}\"\\\\]|([\\\\][}])|([\"]([\\\\][\"]|[^\"])*[\"]))*[}]";

	private String original;
	/**
	 * Parsed tree; a clone shares it with its source.
	 */
	private CalculateNode node;
	private List<Variable> vars;
	/**
	 * Variables found in context-free dataset conditions; null when there are none.
	 */
	private List<Variable> embedVars;
	/**
	 * Lazily built union of vars and embedVars, cached by getVariables.
	 */
	private ArrayList<Variable> allVars;

	private Expression(String original, CalculateNode node) {
		this.original = original;
		this.node = node;
		initVars();
	}

	public Expression(Expression expr) {
		this.node = expr.node;
		initVars();
	}

	/**
	 * Clears the lists so a clone, which copies these references, does not reuse its source's
	 * merged cache.
	 */
	private void reset() {
		vars = null;
		embedVars = null;
		allVars = null;
	}

	private void initVars() {
		reset();

		vars = node.getVariables();
		for (Variable var : vars) {
			if (var.getType() == Variable.Type.context_free_ds_val) {
				// The parsed definition is stored as the variable's own value.
				ContextFreeDatasetDefine cfDs = parseContextFreeDataset(var.getKey());
				var.setValue(cfDs);

				if (embedVars == null) {
					embedVars = new ArrayList<>();
				}
				List<Variable> eVars = cfDs.getVariables();
				embedVars.addAll(eVars);

			}
		}
	}

	@Override
	public Expression clone() {
		Expression o = null;
		try {
			o = (Expression) super.clone();
			// Rebuilds the variable lists after the shallow copy.
			o.initVars();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public String getOriginal() {
		return original;
	}

	@Override
	public String toString() {
		return node.toString();
	}

	public List<Variable> getVariables() {
		// With no embedded variables the tree's list is returned directly and nothing is cached.
		if (allVars == null) {
			if (embedVars == null) {
				return vars;
			} else {
				allVars = new ArrayList<>(vars.size() + embedVars.size());
				allVars.addAll(vars);
				allVars.addAll(embedVars);
				return allVars;
			}
		}
		return allVars;
	}

	/**
	 * Returns the first variable whose key equals the argument exactly, or null.
	 */
	public Variable getVariable(String key) {
		for (Variable var : getVariables()) {
			if (var.getKey().equals(key)) {
				return var;
			}
		}

		return null;
	}

	public Expression substitute() throws ParseException {
		String newStr = toString();

		for (Variable var : getVariables()) {
			if (var.isSet()) {
				if (var.getValue() != null) {
					String valStr = var.getValue().toString();
					// Each set, non-null variable's key text in the printed tree is replaced by
					// its value's toString; the result is reparsed into a new Expression, leaving
					// this one unchanged.
					newStr = newStr.replace(var.getKey(), valStr);
				}
			}
		}

		return parse(newStr);
	}

	/**
	 * True only when every variable, embedded ones included, is set; true for an expression
	 * without variables.
	 */
	public boolean isReady() {
		for (Variable var : getVariables()) {
			if (!var.isSet()) {
				return false;
			}
		}

		return true;
	}

	public Object getValue() throws NotReadyException {

		// Embedded condition variables are not passed to the tree.
		return node.getValue(vars);

	}

	public static String[] parseExpressionDefs(String str) {
		// Returns every ${...} block of the text, or an empty array.
		return greps(str, PATTERN);
	}

	public static Expression parse(String expr) throws ParseException {
		String original = expr;

		if (expr.startsWith("${")) {
			// Drops the leading '${' and the last character, while original keeps the wrapped
			// text.
			expr = expr.substring(2, expr.length() - 1);
		}

		EELParser parser = new EELParser(new StringCharStream(expr));
		CalculateNode n = (CalculateNode) parser.Expression();
		n.shrink();

		return new Expression(original, n);
	}

	public static String parseVarKey(String expr) {
		if (expr.indexOf("[") > 0) {
			// Skips four leading characters, e.g. 'var.x' gives 'x' and 'var[x]' gives 'x' after
			// the closing bracket is also dropped.
			return expr.substring(4, expr.length() - 1);
		} else {
			return expr.substring(4);
		}
	}

	public static String parseRequestSessionKey(String expr) {
		if (expr.indexOf("[") > 0) {
			// Same as parseVarKey with eight leading characters, e.g. 'request[a]' or 'session.a'
			// gives 'a'.
			return expr.substring(8, expr.length() - 1);
		} else {
			return expr.substring(8);
		}
	}

	public static DatasetDefine parseDataset(String dsValDef) {
		String dsName = grep(dsValDef.toLowerCase(), "ds\\.[^.\\[]+[\\[,.]");
		// For 'ds.sales.amount' the lower-cased match is 'ds.sales.' (length 9), so the name is
		// substring(3, 8) = 'sales' in the original case.
		dsName = dsValDef.substring(3, dsName.length() - 1);

		String field = null;

		if (dsValDef.indexOf("[") >= 0) {
			// First bracket group holding no '.' or '[', e.g. 'ds.sales[amount]' gives 'amount';
			// without brackets the text after the last '.' is used.
			field = grep(dsValDef, "\\[[^.\\[]+\\]");
			field = field.substring(1, field.length() - 1);
		} else {
			int idx = dsValDef.lastIndexOf(".");
			field = dsValDef.substring(idx + 1);
		}

		return new DatasetDefine(dsName, field);
	}

	public static DatasetAggrDefine parseDatasetAggr(String def) {

		String str = grep(def.toLowerCase(), "aggrds\\.[^.\\[]+[\\[,.]");
		// For 'aggrds.sales.sum(amount)' the match 'aggrds.sales.' has length 13, giving name
		// 'sales' and remainder 'sum(amount)'.
		String dsName = def.substring(7, str.length() - 1);

		str = def.substring(str.length());

		// The function ends at the first '.', else '[', else '(', so 'sum(amount)' gives 'sum';
		// the field is the text inside the first (...) or [...].
		int idx = str.indexOf(".");
		if (idx < 0) {
			idx = str.indexOf("[");
		}
		if (idx < 0) {
			idx = str.indexOf("(");
		}

		String func = str.substring(0, idx);

		String field = grep(def, "(?<=[\\[(])[^.\\[]+(?=[)\\]])");

		return new DatasetAggrDefine(dsName, field, func);
	}

	public static DatasetGroupAggrDefine parseDatasetGroupAggr(String def) {

		String str = grep(def.toLowerCase(), "group\\.[^.\\[]+[\\[,.]");
		// For 'group.g1[region][year].sum(amount)' the match 'group.g1[' gives name 'g1'.
		String gName = def.substring(6, str.length() - 1);

		// Keeps the terminator, so the remainder starts with '[' or '.'.
		str = def.substring(str.length() - 1);

		// Run of bracket groups ending in '.', here '[region][year].' giving fields region and
		// year and remainder 'sum(amount)'; grep returns an empty string when absent.
		String fieldsDef = grep(str, "(\\[[^\\[]+\\])+\\.");
		LinkedList<String> fs = null;
		if (fieldsDef != null && fieldsDef.trim().length() > 0) {
			String[] fields = greps(fieldsDef, "(?<=\\[)[^\\[]+(?=\\])");
			if (fs == null) {
				fs = new LinkedList<>();
			}
			for (String f : fields) {
				fs.add(f);
			}
			str = str.substring(fieldsDef.length());
		}

		String field = grep(str, "(?<=[\\[(])[^.\\[]+(?=[)\\]])");

		// Text before the last '[' or '('; for 'group.g1.sum(amount)' it is '.sum', whose leading
		// dot is stripped.
		String func = grep(str, ".+(?=[\\[(])");
		if (func.startsWith(".")) {
			func = func.substring(1);
		}

		return new DatasetGroupAggrDefine(gName, field, func, fs);

	}

	public static ContextFreeDatasetDefine parseContextFreeDataset(String def) {
		return ContextFreeDatasetDefine.parse(def);
	}

	public static DictionaryDefine parseDictionary(String def) {

		String name = null;
		String key = null;
		String field = null;

		int idx = def.indexOf("[");
		if (idx > 0) {
			// Skips four leading characters; for 'city[code][label]' after them, name is 'city',
			// key 'code' and valField 'label'.
			name = def.substring(4, idx);
			String[] fields = greps(def, "(?<=\\[)[^\\[]+(?=\\])");

			if (fields.length > 1) {
				key = fields[0];
				field = fields[1];
			} else if (fields.length > 0) {
				key = fields[0];
			}

		}

		return new DictionaryDefine(name, key, field);
	}

	public static RefReportCellDefine parseRefReportCell(String def) {
		String field = null;
		String name = null;
		if (def.indexOf("[") > 0) {
			field = grep(def, "(?<=\\[)[^\\[]+(?=\\])");

			// Assumes the bracket group ends the text: after four leading characters, 'rpt1[A1]'
			// gives name 'rpt1' and cell 'A1'.
			name = def.substring(4, def.length() - field.length() - 2);
		} else {
			def = def.substring(4);
			// Without brackets, 'rpt1.A1' after the four leading characters splits into name and
			// cell at the first '.'.
			String[] strs = def.split("[.]");
			name = strs[0].trim();
			field = strs[1].trim();
		}

		return new RefReportCellDefine(name, field);
	}

	private static String grep(String srcStr, String regPattern) {
		// 匹配的模式
		Pattern pattern = Pattern.compile(regPattern);
		Matcher matcher = pattern.matcher(srcStr);
		if (!matcher.find()) {
			// Returns the first match, or an empty string rather than null when there is none.
			return "";
		}
		return matcher.group();
	}

	/**
	 * Shared empty result returned by greps when nothing matches.
	 */
	final static String[] EMPTYSTRS = new String[0];

	/**
	 * Returns every non-overlapping match in order.
	 */
	private static String[] greps(String srcStr, String regPattern) {
		// 匹配的模式
		Pattern pattern = Pattern.compile(regPattern);
		Matcher matcher = pattern.matcher(srcStr);
		ArrayList<String> array = new ArrayList<>();
		while (matcher.find()) {
			array.add(matcher.group());
		}
		if (array.size() > 0) {
			return array.toArray(new String[array.size()]);
		}
		return EMPTYSTRS;
	}
}
