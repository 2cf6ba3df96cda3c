/*
 * Evaluates one node of a parsed expression tree and, recursively, its subtree. calculate switches
 * on the node id: literals are read from the node's token, identifiers are looked up in a
 * caller-supplied Variable list, and operator nodes fold their children's values, finding each
 * operator as the token right after a child's last token. getVariables collects every identifier
 * leaf, with a type taken from its token kind, so the caller can fill in values before calling
 * getValue. shrink lifts single children over pass-through nodes. No result is stored on a node,
 * so the list passed in is the only input.
 */
package com.dc.bicenter.expression;

import com.dc.bicenter.util.NumberUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

class CalculateNode extends SimpleNode {
    private static final long serialVersionUID = 1L;

    public CalculateNode(int id) {
        super(id);
    }

    public CalculateNode(EELParser p, int i) {
        super(p, i);
    }

    /**
     * Copies the token span and shares, not copies, the children array, then points every child's
     * parent at the new node, so the source node's children no longer name it as their parent.
     */
    public CalculateNode(CalculateNode node) {
        super(node.id);
        this.firstToken = node.firstToken;
        this.lastToken = node.lastToken;
        this.children = node.children;
        this.parser = node.parser;
        this.parent = node.parent;
        // A leaf node has no children array.
        if (this.children != null) {
            for (Node n : this.children) {
                n.jjtSetParent(this);
            }
        }
    }

    /**
     * Pre-order walk: the visitor sees this node before childrenAccept passes it on. The same data
     * object is returned, so visitors collect results into data rather than through return values.
     */
    public Object jjtAccept(EELParserVisitor visitor, Object data) {
        visitor.visit(this, data);
        this.childrenAccept(visitor, data);
        return data;
    }

    /**
     * Both value accessors throw, so a computed value never lives on the node; results travel only
     * through getValue's return value.
     */
    @Override
    public void jjtSetValue(Object value) {
        throw new RuntimeException("disable to use this.value to avoid concurent problem! --jdoe");
    }

    @Override
    public  Object jjtGetValue() {
        throw new RuntimeException("disable to use this.value to avoid concurent problem! --jdoe");
    }

    /**
     * Read only by shrink(); nothing here sets it to false.
     */
    private boolean shrink = true;
    /**
     * Scale (digits after the point) for division and negative powers: 2 / 3 yields
     * 0.666666666666667.
     */
    private int precision = 15;
    /**
     * Used together with precision, so the 15th digit of 2 / 3 rounds up from 6 to 7.
     */
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    /**
     * Holds one entry per identifier leaf, in pre-order. An identifier written twice appears
     * twice, and getVariable later uses the first entry whose key matches, ignoring case.
     */
    public List<Variable> getVariables() {
        List<Variable> vars = new ArrayList<Variable>();
        VariablesVisitor visitor = new VariablesVisitor();
        this.jjtAccept(visitor, vars);

        return vars;
    }

    /**
     * Only childless Identifier nodes are recorded and every other node is passed over; a token
     * kind outside the listed ones aborts the whole walk.
     */
    private class VariablesVisitor implements EELParserVisitor {
        @SuppressWarnings("unchecked")
        @Override
        public Object visit(SimpleNode node, Object data) {
            List<Variable> vars = (List<Variable>) data;
            if (node.jjtGetNumChildren() <= 0 && node.id == EELParserTreeConstants.JJTIDENTIFIER) {
                Token t = node.jjtGetFirstToken();
                Variable.Type type = Variable.Type.unknow;
                switch (t.kind) {
                    case EELParserConstants.CELL:
                        type = Variable.Type.cell;
                        break;
                    case EELParserConstants.CELL_RANGE:
                        type = Variable.Type.cell_range;
                        break;
                    case EELParserConstants.VAR:
                        type = Variable.Type.var;
                        break;
                    case EELParserConstants.VAR_REQUEST:
                        type = Variable.Type.request;
                        break;
                    case EELParserConstants.VAR_SESSION:
                        type = Variable.Type.session;
                        break;
                    case EELParserConstants.DSVAL_CONTEXTSENSITIVE:
                        type = Variable.Type.ds_val;
                        break;
                    case EELParserConstants.DSVAL_CONTEXTFREE:
                        type = Variable.Type.context_free_ds_val;
                        break;
                    case EELParserConstants.DS_AGGR_FUNC:
                        type = Variable.Type.ds_func;
                        break;
                    case EELParserConstants.DSGROUP_AGGR_FUNC:
                        type = Variable.Type.ds_group_func;
                        break;
                    case EELParserConstants.DICTIONARY:
                        type = Variable.Type.dictionary;
                        break;
                    case EELParserConstants.REF_REPORT:
                        type = Variable.Type.report_ref;
                        break;
                    default:
                        // An identifier token of any other kind, including a plain IDENTIFIER, is
                        // reported as a syntax error that names the expression.
                        throw new RuntimeException(String.format("表达式 %s 中存在语法错误！", node));
                }
                Variable var = new Variable(t.image, type);
                vars.add(var);
            }
            // jjtAccept ignores this return value; results go into the list.
            return null;
        }
    }

    /**
     * NotReadyException and ArithmeticException, such as division by zero, reach the caller. Any
     * other failure is printed and returned as the value "#Err(message)", which then flows into
     * the parent's calculation like any other value.
     */
    public Object getValue(List<Variable> vars) throws NotReadyException {
        try {
            return calculate(vars);
        } catch (NotReadyException e) {
            throw e;
        } catch (ArithmeticException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return "#Err(" + e.getMessage() + ")";
        }
    }

    public CalculateNode getParent() {
        return (CalculateNode) this.jjtGetParent();
    }

    /**
     * Function nodes always stay, since their single child is an argument. A unary node stays when
     * its first token is minus or not, so the operator is still applied, and also when it starts
     * with an open paren.
     */
    private boolean canShrink() {
        if (id == EELParserTreeConstants.JJTFUNCTION)
            return false;

        if (id == EELParserTreeConstants.JJTUNARYEXPRESSION) {
            Token t = this.jjtGetFirstToken();
            if (t.kind == EELParserConstants.MINUS || t.kind == EELParserConstants.NOT || t.kind == EELParserConstants.OPEN_PAREN)// 一元运算符不能收缩
                return false;
        }

        return true;
    }

    /**
     * 将表达式经过解析后，需要将一部分无用的子节点缩减掉
     */
    public void shrink() {
        if (!this.shrink)
            return;
        // A node with one child that may shrink is replaced in its parent's array by that child,
        // and it still recurses into its own children. For Expression → Or → And → Integer, Or
        // puts And in Expression's array, and And.shrink then puts Integer there, leaving
        // Expression → Integer. The root has no parent and is never replaced.
        if (this.jjtGetNumChildren() == 1) {
            CalculateNode p = getParent();
            CalculateNode c = getChild(0);
            if (canShrink() && p != null) {
                Node[] nodes = p.children;
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] == this) {
                        // 用唯一的子节点替换当前节点
                        c.parent = p;
                        nodes[i] = c;
                    }
                }
            }
        }
        // Iterates this node's own array, which still holds the child that was moved up.
        for (int i = 0; i < this.jjtGetNumChildren(); i++) {
            getChild(i).shrink();
        }
    }

    /**
     * getToken yields the literal token for leaves and the operator for unary nodes. For other
     * nodes it yields the token after the first child, which is the first operator.
     */
    private Object calculate(List<Variable> vars) throws NotReadyException {
        Object value = null;
        Token t = getToken();
        switch (id) {
            case EELParserTreeConstants.JJTIDENTIFIER:
                String key = getToken().image;
                // An unset or unknown identifier throws NotReadyException rather than yielding
                // null.
                value = getVariable(key, vars);
                break;
            case EELParserTreeConstants.JJTINTEGER:
            case EELParserTreeConstants.JJTFLOAT:
                // 是否百分数
                if (t.kind == EELParserConstants.PERCENT_LITERAL)
                    value = new BigDecimal(t.image.substring(0, t.image.length() - 1)).divide(new BigDecimal("100"));
                else
                    value = new BigDecimal(t.image);
                break;
            case EELParserTreeConstants.JJTDATE:
                SimpleDateFormat sdf = null;
                // Every 'd' is removed, and any 't' becomes the space between date and time, so
                // the remaining text must read as yyyyMMdd or yyyyMMdd HH:mm:ss.
                String s = t.image.toLowerCase().replace("d", "");

                try {
                    if (s.indexOf("t") >= 0) {
                        s = s.replace("t", " ");
                        sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        value = sdf.parse(s);
                    } else {
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value = sdf.parse(s);
                    }
                } catch (Exception e) {
                    System.out.print(e.getMessage());
                }

                break;
            case EELParserTreeConstants.JJTBOOLEAN:
                // Only "true" in any letter case gives true; all other text gives false.
                value = Boolean.parseBoolean(t.image.toLowerCase());
                break;
            case EELParserTreeConstants.JJTSTRING:
                // Drops the first and last characters, which are the enclosing quotes.
                value = t.image.subSequence(1, t.image.length() - 1);
                break;
            case EELParserTreeConstants.JJTNULL:
                value = null;
                break;
            case EELParserTreeConstants.JJTFUNCTION:
                int paramCount = this.jjtGetNumChildren();
                Object[] funparams = new Object[paramCount];
                // Arguments are evaluated left to right before the call, so an unset variable in
                // any argument stops the call with NotReadyException.
                for (int i = 0; i < funparams.length; i++)
                    funparams[i] = getChildValue(i, vars);

                value = callFunction(firstToken.image, funparams);
                break;
            case EELParserTreeConstants.JJTOREXPRESSION:
            case EELParserTreeConstants.JJTANDEXPRESSION:
            case EELParserTreeConstants.JJTADDITIVEEXPRESSION:
            case EELParserTreeConstants.JJTMULTIPLICATIVEEXPRESSION:
            case EELParserTreeConstants.JJTPOWEREXPRESSION: {
                // Left fold: start from the first child and combine it with each next child using
                // the operator token between them, then move t to the token after that child. For
                // 10 - 2 + 3 this computes 8, then 11; for 2 ^ 3 ^ 2 it computes 8, then 64.
                value = getChildValue(0, vars);
                for (int i = 1; i < this.jjtGetNumChildren(); i++) {
                    switch (t.kind) {
                        case EELParserConstants.OR:
                            // With || here and && below, the right child is not evaluated when the
                            // left side decides the result, so an unset variable there raises no
                            // NotReadyException. A null or numeric operand fails in getBoolean or
                            // on unboxing and ends as an #Err value.
                            value = this.getBoolean(value) || this.getBoolean(getChildValue(i, vars));
                            break;
                        case EELParserConstants.AND:
                            value = this.getBoolean(value) && this.getBoolean(getChildValue(i, vars));
                            break;
                        case EELParserConstants.PLUS:
                            // A date on the left adds the right operand as whole days, so a date
                            // plus 3 moves three days later; minus has no date case.
                            if (value instanceof Date)
                                value = this.calcDate((Date) value, 0, 0, this.getInt(getChildValue(i, vars)), 0, 0, 0);
                            else
                                value = this.getDecimal(value).add(this.getDecimal(getChildValue(i, vars)));
                            break;
                        case EELParserConstants.MINUS:
                            // A null operand comes back from getDecimal as null, and the call on
                            // it then throws NullPointerException, which getValue returns as an
                            // #Err string.
                            value = this.getDecimal(value).subtract(this.getDecimal(getChildValue(i, vars)));
                            break;
                        case EELParserConstants.MULTIPLY:
                            value = this.getDecimal(value).multiply(this.getDecimal(getChildValue(i, vars)));
                            break;
                        case EELParserConstants.DIVIDE:
                            // 1 / 3 gives 0.333333333333333. A zero divisor throws
                            // ArithmeticException, which getValue passes on to the caller.
                            value = this.getDecimal(value).divide(this.getDecimal(getChildValue(i, vars)), precision,
                                    roundingMode);
                            break;
                        case EELParserConstants.POWER: {
                            // The exponent is truncated to an int, so 2 ^ 2.9 is 2 ^ 2 = 4. A
                            // negative exponent takes the reciprocal at precision scale, so 2 ^ -2
                            // gives 0.250000000000000.
                            int p = this.getInt(getChildValue(i, vars));
                            value = p >= 0 ? this.getDecimal(value).pow(p) : BigDecimal.ONE
                                    .divide(this.getDecimal(value).pow(-p), precision, roundingMode);
                            break;
                        }
                        case EELParserConstants.CONCAT:
                            // Null operands become empty text, so "a" & null gives "a".
                            value = this.getString(value) + this.getString(getChildValue(i, vars));
                            break;
                        default:
                            throw new RuntimeException("invalidate expression!");
                    }
                    // The token after child i is the operator before child i + 1; after the last
                    // child, t is no longer used.
                    t = this.getChildLastToken(i).next;
                }
                break;
            }
            case EELParserTreeConstants.JJTEQUALEXPRESSION:
            case EELParserTreeConstants.JJTCOMPAREEXPRESSION:
                // One child passes its value through, and more than two children are rejected.
                // With two, numbers compare by value and anything else compares as lower-cased
                // text, so "Apple" < "banana" is true and "abc" = "ABC" is true; null compares as
                // empty text.
                value = getChildValue(0, vars);
                if (this.jjtGetNumChildren() == 2) {
                    Object l = value;
                    Object r = getChildValue(1, vars);
                    switch (t.kind) {
                        case EELParserConstants.EQUAL:
                            int c = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c = this.compareString(this.getString(l), this.getString(r));

                            value = c == 0;
                            break;
                        case EELParserConstants.LT:
                            int c1 = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c1 = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c1 = this.compareString(this.getString(l), this.getString(r));

                            value = c1 < 0;
                            break;
                        case EELParserConstants.LE:
                            int c2 = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c2 = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c2 = this.compareString(this.getString(l), this.getString(r));

                            value = c2 <= 0;
                            break;
                        case EELParserConstants.GT:
                            int c3 = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c3 = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c3 = this.compareString(this.getString(l), this.getString(r));

                            value = c3 > 0;
                            break;
                        case EELParserConstants.GE:
                            int c4 = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c4 = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c4 = this.compareString(this.getString(l), this.getString(r));

                            value = c4 >= 0;
                            break;
                        case EELParserConstants.NE:
                            int c5 = 0;
                            if (NumberUtil.isNumber(l) && NumberUtil.isNumber(r))
                                c5 = NumberUtil.parseBigDecimal(l).compareTo(NumberUtil.parseBigDecimal(r));
                            else
                                c5 = this.compareString(this.getString(l), this.getString(r));

                            value = c5 != 0;
                            break;
                        // An unlisted operator kind leaves the left value as the result.
                        default:
                            break;
                    }
                } else if (this.jjtGetNumChildren() > 2)
                    throw new RuntimeException("invalidate expression!");

                break;
            case EELParserTreeConstants.JJTUNARYEXPRESSION:
                // A null operand stays null under both minus and not. An open-paren node returns
                // its child's value unchanged through the default case.
                value = getChildValue(0, vars);
                if (value != null)
                    switch (t.kind) {
                        case EELParserConstants.MINUS:
                            value = this.getDecimal(value).negate();
                            break;
                        case EELParserConstants.NOT:
                            value = !this.getBoolean(value);
                            break;
                        default:
                            break;
                    }
                break;
            default:
                // Pass-through nodes with one child, such as Expression, Constant or Number, take
                // that child's value; any other shape is reported with its expression text.
                if (this.jjtGetNumChildren() == 1)
                    value = ((CalculateNode) this.jjtGetChild(0)).getValue(vars);
                else
                    throw new RuntimeException(this.getExpression() + " not implement yet!");
                break;
        }

        return value;
    }

    private int compareString(String s1, String s2) {
        // Both sides are lower-cased first, so letter case never decides the order.
        return s1.toLowerCase().compareTo(s2.toLowerCase());// 比较忽略大小写
    }

    /**
     * Uses the first entry whose key equals the name, ignoring case. A null list, no match, or an
     * unset match each throw NotReadyException, whose message says the name is unassigned.
     */
    private Object getVariable(String key, List<Variable> vars) throws NotReadyException {
        if (vars != null)
            for (Variable var : vars) {
                if (key.equalsIgnoreCase(var.getKey())) {
                    if (!var.isSet())
                        throw new NotReadyException(key + " 未赋值");
                    else
                        return var.getValue();
                }
            }
        else
            throw new NotReadyException(key + " 未赋值");
        throw new NotReadyException(key + " 未赋值");
    }

    private Token getToken() {
        // Leaves have no child token, so their own first token is used; unary nodes also use their
        // first token, which is the operator.
        Token t = getChildLastToken(0);
        if (t != null && id != EELParserTreeConstants.JJTUNARYEXPRESSION)
            return t.next;
        else
            return jjtGetFirstToken();
    }

    private CalculateNode getChild(int idx) {
        return (CalculateNode) this.jjtGetChild(idx);
    }

    private Token getChildLastToken(int idx) {
        // This null is what routes childless nodes to their own token in getToken.
        if (this.jjtGetNumChildren() == 0)
            return null;
        return getChild(idx).lastToken;
    }

    private Object callFunction(String func, Object[] params) {
        return MethodCaller.call(func, params);
    }

    /**
     * Fields are added largest first, so a month added to the 31st settles on a shorter month's
     * last day before any days are added. The only caller is the plus operator, which passes days
     * alone.
     */
    private Date calcDate(Date date, int years, int months, int days, int hours, int minutes, int seconds) {
        if (date == null) {
            throw new NullPointerException("函数\"CALCDATE\"参数为空");
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);// 把日期赋给日历
        calendar.add(Calendar.YEAR, years);// 年
        calendar.add(Calendar.MONTH, months);// 月
        calendar.add(Calendar.DAY_OF_MONTH, days);// 日
        calendar.add(Calendar.HOUR, hours); // 时
        calendar.add(Calendar.MINUTE, minutes);// 分
        calendar.add(Calendar.SECOND, seconds);// 秒
        return calendar.getTime();
    }

    private BigDecimal getDecimal(Object v) {
        // Null is passed through unchanged, and callers fail when they use it. Other values are
        // converted through NumberUtil when it reports them as numbers; anything else is rejected.
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (NumberUtil.isNumber(v))
            return NumberUtil.parseBigDecimal(v);

        throw new RuntimeException("not support the cast");
    }

    private Integer getInt(Object v) {
        // A null result unboxed into an int, as in the power and date cases, throws
        // NullPointerException, which getValue catches.
        if (v == null)
            return null;
        if (v instanceof Integer)
            return (Integer) v;
        // intValue drops the fraction, so 2.9 becomes 2.
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).intValue();
        // Text such as "1.5" makes parseInt throw NumberFormatException.
        if (v instanceof String)
            return Integer.parseInt((String) v);

        throw new RuntimeException("not support the cast");
    }

    private String getString(Object v) {
        // Null concatenates and compares as empty text.
        if (v == null)
            return "";
        return v.toString();
    }

    private Boolean getBoolean(Object v) {
        // Text is true only when it reads "true", ignoring case. Null returns null, and any other
        // non-Boolean value fails the cast.
        if (v instanceof String) {
            v = Boolean.parseBoolean((String) v);
        }
        return (Boolean) v;
    }

    private Object getChildValue(int idx, List<Variable> vars) throws NotReadyException {
        // Goes through getValue, so a failure in the child comes back as an #Err string, except
        // for NotReadyException and ArithmeticException.
        return ((CalculateNode) this.jjtGetChild(idx)).getValue(vars);
    }

    /**
     * Joins the token images from the first token to the last, with nothing inserted between them.
     */
    private String getExpression() {
        StringBuilder sb = new StringBuilder();
        Token s = this.jjtGetFirstToken();
        sb.append(s.image);
        while (s != this.jjtGetLastToken()) {
            s = s.next;
            sb.append(s.image);
        }
        return sb.toString();
    }

    /**
     * Prints one line per node, indented one more space per level. Each line evaluates with no
     * variables, so any subtree containing an identifier shows #err with the unassigned message.
     */
    public void dump(String prefix) {
        System.out.println(prefix + this.toDebugString());
        if (children != null) {
            for (int i = 0; i < children.length; ++i) {
                SimpleNode n = (SimpleNode) children[i];
                if (n != null) {
                    n.dump(prefix + " ");
                }
            }
        }
    }

    /**
     * Evaluates with no variables and falls back to the expression text when evaluation throws.
     */
    public String toString() {
        return toResultString();
    }

    private String toResultString() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(this.getValue(null));
        } catch (Exception e) {
            sb.append(this.getExpression());
        }

        return sb.toString();
    }

    private String toDebugString() {
        StringBuilder sb = new StringBuilder();
        // The node type name is the jjtNodeName entry at this node's id.
        sb.append(EELParserTreeConstants.jjtNodeName[this.id]);
        sb.append(" : ");
        sb.append(this.getExpression());
        sb.append(" = ");
        try {
            sb.append(this.getValue(null));
        } catch (Exception e) {
            sb.append("#err(" + e.getMessage() + ")");
        }

        return sb.toString();
    }
}
