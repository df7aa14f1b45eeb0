// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package prism;

import java.util.List;

import parser.Values;
import parser.ast.ConstantList;
import parser.ast.ModulesFile;
import parser.ast.PropertiesFile;
import parser.type.Type;
import parser.type.TypeBool;
import parser.type.TypeInt;

/**
 * Values for the constants that a model leaves undefined, given as {@code N=3,p=0.25}.
 */
public class UndefinedConstants {

	private final ConstantList constants;
	private final Values values = new Values();

	public UndefinedConstants(ModulesFile modulesFile, PropertiesFile propertiesFile) {
		this.constants = modulesFile.getConstantList();
	}

	public void checkAllDefined() throws PrismException {
		List<String> undefined = constants.keySet().stream()
				.filter(c -> constants.get(c) == null && values.getValue(c) == null).toList();
		if (!undefined.isEmpty()) {
			throw new PrismException("Undefined constants: " + String.join(", ", undefined));
		}
	}

	public void defineUsingConstSwitch(String constSwitch) throws PrismException {
		for (String definition : constSwitch.split(",")) {
			String[] parts = definition.split("=", 2);
			Type type = constants.get(parts[0]) == null ? constants.getConstantType(parts[0]) : null;
			if (type == null || parts.length < 2) {
				throw new PrismException("\"%s\" does not define an undefined constant".formatted(definition));
			}
			try {
				values.addValue(parts[0], type instanceof TypeBool ? switch (parts[1]) {
					case "true" -> true;
					case "false" -> false;
					default -> throw new NumberFormatException();
				} : type instanceof TypeInt ? (Object) Integer.valueOf(parts[1]) : Double.valueOf(parts[1]));
			} catch (NumberFormatException e) {
				throw new PrismException("Invalid value \"%s\" for constant %s of type %s".formatted(parts[1], parts[0], type));
			}
		}
		checkAllDefined();
	}

	public Values getMFConstantValues() {
		return values;
	}

	/**
	 * Ranges of values are not read, so there is a single model to iterate over.
	 */
	public void iterateModel() {
	}

}
