package com.dc.bicenter.expression;

import java.io.Serializable;

/**
 * The JJTree node interface, kept here so that the parse tree is Serializable with the Expression
 * that holds it; JJTree generates no Node of its own while this one stands.
 */
public interface Node extends Serializable {

	/** Called after the node has been made the current node; children can now be added. */
	public void jjtOpen();

	/** Called after all the child nodes have been added. */
	public void jjtClose();

	public void jjtSetParent(Node n);

	public Node jjtGetParent();

	/** Adds the node as the child numbered i. */
	public void jjtAddChild(Node n, int i);

	/** The children are numbered from zero, left to right. */
	public Node jjtGetChild(int i);

	/**
	 * Valid indices for jjtGetChild run from zero to this count minus one.
	 */
	public int jjtGetNumChildren();

	public int getId();

	/**
	 * Hands the node and data to the visitor and returns the visitor's result.
	 */
	public Object jjtAccept(EELParserVisitor visitor, Object data);

}
