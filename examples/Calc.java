import com.dc.bicenter.expression.Expression;
import com.dc.bicenter.expression.NotReadyException;

/**
 * Parses the first argument, sets each key=value argument on the variable of that key and prints
 * the value, or the message naming the variable that is still unset:
 * java -cp target/classes examples/Calc.java 'var.price * var.qty' var.price=2.5 var.qty=4
 */
public class Calc {

	public static void main(String[] args) throws Exception {
		Expression expr = Expression.parse(args[0]);
		for (int i = 1; i < args.length; i++) {
			// keys such as ds.sales[region=var.r][amount] hold "=" themselves
			int eq = args[i].lastIndexOf('=');
			// An argument without "=" makes eq -1, and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			expr.getVariable(args[i].substring(0, eq)).setValue(args[i].substring(eq + 1));
		}
		try {
			// Only NotReadyException is caught; parse and arithmetic errors still end main.
			System.out.println(expr.getValue());
		} catch (NotReadyException e) {
			System.out.println(e.getMessage());
		}
	}

}
