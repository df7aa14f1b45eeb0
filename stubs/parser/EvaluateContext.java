// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser;

/**
 * Gives the values of variables while an expression is evaluated.
 */
public abstract class EvaluateContext {

	public abstract Object getVarValue(String name, int index);

}
