// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.Values;
import parser.type.Type;
import parser.type.TypeBool;
import parser.type.TypeDouble;
import parser.type.TypeInt;
import prism.ModelType;
import prism.PrismLangException;

/**
 * A parsed model.
 */
public class ModulesFile {

	private final ModelType modelType;
	private final ConstantList constants;
	private final FormulaList formulas;
	private final LabelList labels;
	private final List<Declaration> globals;
	private Expression initialStates;
	private final List<Module> modules;
	private final List<Declaration> declarations = new ArrayList<>();
	private Values constantValues;

	public ModulesFile(ModelType modelType, ConstantList constants, FormulaList formulas, LabelList labels,
					   List<Declaration> globals, Expression initialStates, List<Module> modules) {
		this.modelType = modelType;
		this.constants = constants;
		this.formulas = formulas;
		this.labels = labels;
		this.globals = globals;
		this.initialStates = initialStates;
		this.modules = modules;
		declarations.addAll(globals);
		modules.forEach(m -> declarations.addAll(m.getDeclarations()));
	}

	/**
	 * Resolves the names in all of the model's expressions and checks their types. A formula may use the formulas
	 * defined before it.
	 */
	public void tidyUp() throws PrismLangException {
		// Names declared twice are not rejected here, unlike PRISM, whose tidyUp fails on a
		// duplicate identifier; in this stub a duplicated variable name resolves to its first
		// declaration, since findAllVars looks it up with indexOf.
		for (Map.Entry<String, Expression> constant : constants.entrySet()) {
			if (constant.getValue() != null) {
				constant.setValue(resolve(constant.getValue(), constants.getConstantType(constant.getKey())));
			}
		}
		for (Map.Entry<String, Expression> formula : formulas.entrySet()) {
			formula.setValue(resolve(formula.getValue(), null));
		}
		for (Map.Entry<String, Expression> label : labels.entrySet()) {
			label.setValue(resolve(label.getValue(), TypeBool.getInstance()));
		}
		if (initialStates != null) {
			initialStates = resolve(initialStates, TypeBool.getInstance());
		}
		for (Declaration declaration : declarations) {
			if (declaration.getDeclType() instanceof DeclarationInt integer) {
				integer.low = resolve(integer.low, TypeInt.getInstance());
				integer.high = resolve(integer.high, TypeInt.getInstance());
			}
			if (declaration.start != null) {
				declaration.start = resolve(declaration.start, typeOf(declaration));
			}
		}
		for (Module module : modules) {
			List<Declaration> writable = new ArrayList<>(globals);
			writable.addAll(module.getDeclarations());
			for (int i = 0; i < module.getNumCommands(); i++) {
				Command command = module.getCommand(i);
				command.guard = resolve(command.guard, TypeBool.getInstance());
				Updates updates = command.getUpdates();
				for (int j = 0; j < updates.getNumUpdates(); j++) {
					if (updates.probabilities.get(j) != null) {
						updates.probabilities.set(j, resolve(updates.probabilities.get(j), TypeDouble.getInstance()));
					}
					Update update = updates.getUpdate(j);
					for (int k = 0; k < update.getNumElements(); k++) {
						String variable = update.getVar(k);
						Declaration declaration = writable.stream().filter(d -> d.getName().equals(variable)).findFirst()
								.orElseThrow(() -> new PrismLangException("Module %s cannot update \"%s\"".formatted(module.getName(), variable)));
						update.expressions.set(k, resolve(update.getExpression(k), typeOf(declaration)));
					}
				}
			}
		}
	}

	private Expression resolve(Expression expression, Type expected) throws PrismLangException {
		Expression resolved = expression.findAllFormulas(formulas).expandFormulas(formulas)
				.findAllVars(getAllVars(), getVarTypes()).findAllConstants(constants);
		resolved.typeCheck();
		if (expected != null) {
			resolved.expect(expected);
		}
		return resolved;
	}

	private static Type typeOf(Declaration declaration) {
		return declaration.getDeclType() instanceof DeclarationBool ? TypeBool.getInstance() : TypeInt.getInstance();
	}

	/**
	 * Computes the values of all constants in the order they are defined, taking those that the model leaves
	 * undefined from the given values.
	 */
	public void setSomeUndefinedConstants(Values values) throws PrismLangException {
		constantValues = new Values();
		for (Map.Entry<String, Expression> constant : constants.entrySet()) {
			Object value = constant.getValue() == null ? values.getValue(constant.getKey())
					: constant.getValue().evaluate(null, constantValues);
			if (value instanceof Integer i && constants.getConstantType(constant.getKey()) == TypeDouble.getInstance()) {
				value = i.doubleValue();
			}
			constantValues.addValue(constant.getKey(), value);
		}
	}

	public List<String> getAllVars() {
		return declarations.stream().map(Declaration::getName).toList();
	}

	public List<Type> getVarTypes() {
		return declarations.stream().map(ModulesFile::typeOf).toList();
	}

	public ConstantList getConstantList() {
		return constants;
	}

	public FormulaList getFormulaList() {
		return formulas;
	}

	public LabelList getLabelList() {
		return labels;
	}

	public Values getConstantValues() {
		return constantValues;
	}

	public ModelType getModelType() {
		return modelType;
	}

	public int getNumGlobals() {
		return globals.size();
	}

	/**
	 * The expression of the {@code init ... endinit} block, or null where the model has none.
	 */
	public Expression getInitialStates() {
		return initialStates;
	}

	public int getNumModules() {
		return modules.size();
	}

	public Module getModule(int i) {
		return modules.get(i);
	}

}
