/*
 * Node type ids stored in each tree node's id, which CalculateNode switches on to choose how to
 * evaluate the node. jjtNodeName holds the display name for each id at the same index.
 */
package com.dc.bicenter.expression;

public interface EELParserTreeConstants
{
  public int JJTEXPRESSION = 0;
  public int JJTOREXPRESSION = 1;
  public int JJTANDEXPRESSION = 2;
  public int JJTEQUALEXPRESSION = 3;
  public int JJTCOMPAREEXPRESSION = 4;
  public int JJTADDITIVEEXPRESSION = 5;
  public int JJTMULTIPLICATIVEEXPRESSION = 6;
  public int JJTPOWEREXPRESSION = 7;
  public int JJTUNARYEXPRESSION = 8;
  public int JJTFUNCTION = 9;
  public int JJTCONSTANT = 10;
  public int JJTNUMBER = 11;
  public int JJTINTEGER = 12;
  public int JJTFLOAT = 13;
  public int JJTBOOLEAN = 14;
  public int JJTSTRING = 15;
  public int JJTDATE = 16;
  public int JJTNULL = 17;
  public int JJTIDENTIFIER = 18;


  /**
   * Indexed by id, and toDebugString prints the entry for a node, so the order must match the ids
   * above.
   */
  public String[] jjtNodeName = {
    "Expression",
    "OrExpression",
    "AndExpression",
    "EqualExpression",
    "CompareExpression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "PowerExpression",
    "UnaryExpression",
    "Function",
    "Constant",
    "Number",
    "Integer",
    "Float",
    "Boolean",
    "String",
    "Date",
    "Null",
    "Identifier",
  };
}
