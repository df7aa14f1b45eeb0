// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.List;

/**
 * One update `(x'=e)&(y'=f)`: variables with their new values, all computed in the state before.
 */
public class Update {

	private final List<String> variables;
	final List<Expression> expressions;

	public Update(List<String> variables, List<Expression> expressions) {
		this.variables = variables;
		this.expressions = expressions;
	}

	public int getNumElements() {
		return variables.size();
	}

	public String getVar(int i) {
		return variables.get(i);
	}

	public Expression getExpression(int i) {
		return expressions.get(i);
	}

}
