// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

/**
 * A variable of a module, or a global one.
 */
public class Declaration {

	private final String name;
	private final DeclarationType type;
	Expression start;

	public Declaration(String name, DeclarationType type, Expression start) {
		this.name = name;
		this.type = type;
		this.start = start;
	}

	public String getName() {
		return name;
	}

	public DeclarationType getDeclType() {
		return type;
	}

	/**
	 * The initial value, or null where the declaration gives none.
	 */
	public Expression getStart() {
		return start;
	}

}
