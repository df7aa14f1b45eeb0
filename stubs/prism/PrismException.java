// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package prism;

public class PrismException extends Exception {

	public PrismException(String message) {
		super(message);
	}

}
