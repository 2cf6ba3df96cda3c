/*
 * Callback run on each tree node, threading one shared data argument.
 */
package com.dc.bicenter.expression;

public interface EELParserVisitor
{
  public Object visit(SimpleNode node, Object data);
}
