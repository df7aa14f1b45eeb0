// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

/**
 * An integer variable with inclusive bounds.
 */
public class DeclarationInt extends DeclarationType {

	Expression low;
	Expression high;

	public DeclarationInt(Expression low, Expression high) {
		this.low = low;
		this.high = high;
	}

	public Expression getLow() {
		return low;
	}

	public Expression getHigh() {
		return high;
	}

}
