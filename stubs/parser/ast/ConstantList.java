// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import parser.type.Type;

/**
 * The constants of a model by name, in the order they are defined, each with its definition: null for a constant
 * left undefined in the model.
 */
public class ConstantList extends LinkedHashMap<String, Expression> {

	private final Map<String, Type> types = new HashMap<>();

	public void addConstant(String name, Expression definition, Type type) {
		put(name, definition);
		types.put(name, type);
	}

	public Type getConstantType(String name) {
		return types.get(name);
	}

}
