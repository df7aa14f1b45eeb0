// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.LinkedHashMap;

/**
 * The formulas of a model by name, in the order they are defined.
 */
public class FormulaList extends LinkedHashMap<String, Expression> {
}
