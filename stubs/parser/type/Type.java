// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.type;

/**
 * The type of an expression; each type has one instance.
 */
public abstract class Type {

	private final String name;

	protected Type(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
