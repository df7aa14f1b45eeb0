// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package prism;

/**
 * An error in a model or property: a syntax error, an unknown name or a type that does not fit.
 */
public class PrismLangException extends PrismException {

	public PrismLangException(String message) {
		super(message);
	}

}
