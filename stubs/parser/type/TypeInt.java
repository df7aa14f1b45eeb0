// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.type;

public class TypeInt extends Type {

	private static final TypeInt INSTANCE = new TypeInt();

	private TypeInt() {
		super("int");
	}

	public static TypeInt getInstance() {
		return INSTANCE;
	}

}
