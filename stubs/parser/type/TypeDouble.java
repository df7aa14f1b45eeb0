// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.type;

public class TypeDouble extends Type {

	private static final TypeDouble INSTANCE = new TypeDouble();

	private TypeDouble() {
		super("double");
	}

	public static TypeDouble getInstance() {
		return INSTANCE;
	}

}
