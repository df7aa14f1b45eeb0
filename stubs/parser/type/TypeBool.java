// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.type;

public class TypeBool extends Type {

	private static final TypeBool INSTANCE = new TypeBool();

	private TypeBool() {
		super("bool");
	}

	public static TypeBool getInstance() {
		return INSTANCE;
	}

}
