// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of constants, by name.
 */
public class Values {

	private final Map<String, Object> values = new HashMap<>();

	public void addValue(String name, Object value) {
		values.put(name, value);
	}

	/**
	 * The value, or null where the name has none.
	 */
	public Object getValue(String name) {
		return values.get(name);
	}

}
