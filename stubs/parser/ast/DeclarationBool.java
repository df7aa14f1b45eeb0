// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

public class DeclarationBool extends DeclarationType {
}
