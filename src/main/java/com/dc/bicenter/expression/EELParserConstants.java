/*
 * Token kind numbers for the expression lexer. CalculateNode compares Token.kind with these to
 * choose the operator to apply and the Variable type of each identifier. tokenImage gives a
 * printable name for each kind at the same index, so the two lists must stay aligned.
 */
package com.dc.bicenter.expression;

public interface EELParserConstants {

  int EOF = 0;
  int NULL_LITERAL = 7;
  int INTEGER_LITERAL = 8;
  int BOOLEAN_LITERAL = 9;
  int FLOAT_LITERAL = 10;
  int PERCENT_LITERAL = 11;
  int DATE_LITERAL = 12;
  int STRING_LITERAL = 13;
  int DECIMAL_LITERAL = 14;
  int HEX_LITERAL = 15;
  int OCTAL_LITERAL = 16;
  int QUOTE = 17;
  int DIGITAL = 18;
  int DATE_YEAR = 19;
  int DATE_MONTH = 20;
  int DATE_DAY = 21;
  int PLUS = 22;
  int MINUS = 23;
  int MULTIPLY = 24;
  int DIVIDE = 25;
  int POWER = 26;
  int CONCAT = 27;
  int EQUAL = 28;
  int LT = 29;
  int LE = 30;
  int GT = 31;
  int GE = 32;
  int NE = 33;
  int AND = 34;
  int OR = 35;
  int NOT = 36;
  int OPEN_PAREN = 37;
  int CLOSE_PAREN = 38;
  int CELL = 39;
  int CELL_RANGE = 40;
  int VAR = 41;
  int VAR_REQUEST = 42;
  int VAR_SESSION = 43;
  int DSVAL_CONTEXTSENSITIVE = 44;
  int DSVAL_CONTEXTFREE = 45;
  int DS_AGGR_FUNC = 46;
  int DSGROUP_AGGR_FUNC = 47;
  int DICTIONARY = 48;
  int REF_REPORT = 49;
  int IDENTIFIER = 50;
  int SPACE = 51;
  int PREFIX_VAR = 52;
  int PREFIX_REQUEST = 53;
  int PREFIX_SESSION = 54;
  int PREFIX_DS = 55;
  int PREFIX_DSGROUP = 56;
  int PREFIX_DIC = 57;
  int PREFIX_REF = 58;
  int NO_SPACE_NAME = 59;
  int DATASET_NAME = 60;
  int DSVAL_DATASET = 61;
  int ALLOW_SPACE_NAME = 62;
  int SQUARE_NAME = 63;
  int SQUARE_EXPR = 64;
  int CELL_ID = 65;
  int LETTERDIGIT = 66;
  int LETTER = 67;
  int DIGIT = 68;
  int COMMA = 69;

  /**
   * Lexical state number, separate from the token kinds above even though it shares the value 0
   * with EOF.
   */
  int DEFAULT = 0;

  /**
   * Indexed by token kind: entries 1 to 4 are space, tab, newline and carriage return, and 5 and 6
   * have no named constant above.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 5>",
    "<token of kind 6>",
    "<NULL_LITERAL>",
    "<INTEGER_LITERAL>",
    "<BOOLEAN_LITERAL>",
    "<FLOAT_LITERAL>",
    "<PERCENT_LITERAL>",
    "<DATE_LITERAL>",
    "<STRING_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "\"\\\"\"",
    "<DIGITAL>",
    "<DATE_YEAR>",
    "<DATE_MONTH>",
    "<DATE_DAY>",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"^\"",
    "\"&\"",
    "<EQUAL>",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "<NE>",
    "<AND>",
    "<OR>",
    "<NOT>",
    "<OPEN_PAREN>",
    "<CLOSE_PAREN>",
    "<CELL>",
    "<CELL_RANGE>",
    "<VAR>",
    "<VAR_REQUEST>",
    "<VAR_SESSION>",
    "<DSVAL_CONTEXTSENSITIVE>",
    "<DSVAL_CONTEXTFREE>",
    "<DS_AGGR_FUNC>",
    "<DSGROUP_AGGR_FUNC>",
    "<DICTIONARY>",
    "<REF_REPORT>",
    "<IDENTIFIER>",
    "<SPACE>",
    "<PREFIX_VAR>",
    "<PREFIX_REQUEST>",
    "<PREFIX_SESSION>",
    "<PREFIX_DS>",
    "<PREFIX_DSGROUP>",
    "<PREFIX_DIC>",
    "<PREFIX_REF>",
    "<NO_SPACE_NAME>",
    "<DATASET_NAME>",
    "<DSVAL_DATASET>",
    "<ALLOW_SPACE_NAME>",
    "<SQUARE_NAME>",
    "<SQUARE_EXPR>",
    "<CELL_ID>",
    "<LETTERDIGIT>",
    "<LETTER>",
    "<DIGIT>",
    "<COMMA>",
  };

}
