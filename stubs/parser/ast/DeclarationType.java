// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

/**
 * The type and range of a declared variable.
 */
public abstract class DeclarationType {
}
