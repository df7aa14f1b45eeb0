// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import parser.EvaluateContext;
import parser.Values;
import parser.type.Type;
import parser.type.TypeBool;
import parser.type.TypeDouble;
import parser.type.TypeInt;
import prism.ModelType;
import prism.PrismLangException;

/**
 * An expression tree. The parser leaves names as identifiers; the find methods resolve them to variables, constants
 * and formulas, and the expand methods replace formulas, labels and constants by their definitions.
 */
public class Expression {

	public enum Kind {
		LITERAL, IDENT, VAR, CONSTANT, FORMULA, LABEL, PARENTH, UNARY, BINARY, ITE
	}

	private final Kind kind;
	/**
	 * The name of an identifier, variable, constant, formula or label, or the operator.
	 */
	private final String name;
	private final Object value;
	private final List<Expression> operands;
	private int index = -1;
	private Type type;

	public Expression(Kind kind, String name, Object value, Expression... operands) {
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.operands = List.of(operands);
	}

	private Expression resolved(Kind kind, Type type, int index, Expression... operands) {
		Expression expression = new Expression(kind, name, null, operands);
		expression.type = type;
		expression.index = index;
		return expression;
	}

	/**
	 * Rebuilds the tree bottom-up, applying the function to each node.
	 */
	private Expression map(UnaryOperator<Expression> function) {
		if (operands.isEmpty()) {
			return function.apply(this);
		}
		Expression copy = new Expression(kind, name, value, operands.stream().map(o -> o.map(function)).toArray(Expression[]::new));
		copy.type = type;
		return function.apply(copy);
	}

	public Expression findAllVars(List<String> names, List<Type> types) {
		return map(e -> e.kind == Kind.IDENT && names.contains(e.name) ? e.resolved(Kind.VAR, types.get(names.indexOf(e.name)), names.indexOf(e.name)) : e);
	}

	public Expression findAllConstants(ConstantList constants) {
		return map(e -> e.kind == Kind.IDENT && constants.containsKey(e.name) ? e.resolved(Kind.CONSTANT, constants.getConstantType(e.name), -1) : e);
	}

	/**
	 * A formula keeps its name and holds its definition, which the model has already resolved.
	 */
	public Expression findAllFormulas(FormulaList formulas) {
		return map(e -> e.kind == Kind.IDENT && formulas.containsKey(e.name) ? e.resolved(Kind.FORMULA, null, -1, formulas.get(e.name)) : e);
	}

	public Expression expandFormulas(FormulaList formulas) {
		return map(e -> e.kind == Kind.FORMULA ? new Expression(Kind.PARENTH, null, null, e.operands.get(0)) : e);
	}

	public Expression expandLabels(LabelList labels) {
		return map(e -> e.kind == Kind.LABEL && labels.containsKey(e.name) ? new Expression(Kind.PARENTH, null, null, labels.get(e.name)) : e);
	}

	public Expression evaluatePartially(Values constantValues) {
		return map(e -> e.kind == Kind.CONSTANT && constantValues.getValue(e.name) != null
				? new Expression(Kind.LITERAL, null, constantValues.getValue(e.name)) : e);
	}

	public Expression expandConstants(ConstantList constants) {
		return map(e -> e.kind == Kind.CONSTANT && constants.get(e.name) != null
				? new Expression(Kind.PARENTH, null, null, constants.get(e.name).expandConstants(constants)) : e);
	}

	/**
	 * The language read here has no operators that depend on the model type, so every expression is valid.
	 */
	public void checkValid(ModelType modelType) {
	}

	/**
	 * Fails on the first identifier or label that no find or expand method resolved.
	 */
	public void semanticCheck() throws PrismLangException {
		if (kind == Kind.IDENT || kind == Kind.LABEL) {
			throw new PrismLangException("Undeclared %s \"%s\"".formatted(kind == Kind.IDENT ? "identifier" : "label", name));
		}
		for (Expression operand : operands) {
			operand.semanticCheck();
		}
	}

	public void typeCheck() throws PrismLangException {
		for (Expression operand : operands) {
			operand.typeCheck();
		}
		Type bool = TypeBool.getInstance();
		type = switch (kind) {
			case LITERAL -> value instanceof Boolean ? bool : value instanceof Integer ? TypeInt.getInstance() : TypeDouble.getInstance();
			case VAR, CONSTANT -> type;
			case IDENT, LABEL -> {
				semanticCheck();
				yield null;
			}
			case FORMULA, PARENTH -> operand(0).type;
			case UNARY -> operand(0).expect(name.equals("!") ? bool : null);
			case ITE -> {
				operand(0).expect(bool);
				yield pair(1, operand(1).type == bool ? bool : null);
			}
			case BINARY -> switch (name) {
				case "&", "|", "=>", "<=>" -> pair(0, bool);
				case "+", "-", "*" -> pair(0, null);
				case "/" -> {
					pair(0, null);
					yield TypeDouble.getInstance();
				}
				default -> {
					// Booleans are compared for equality only.
					pair(0, operand(0).type == bool && (name.equals("=") || name.equals("!=")) ? bool : null);
					yield bool;
				}
			};
		};
	}

	/**
	 * Checks that two operands from the given one on have the given type, or number types for null; gives the type
	 * they have in common.
	 */
	private Type pair(int first, Type expected) throws PrismLangException {
		Type left = operand(first).expect(expected);
		Type right = operand(first + 1).expect(expected);
		return expected != null ? expected : left == TypeInt.getInstance() && right == left ? left : TypeDouble.getInstance();
	}

	/**
	 * Checks that the expression has the given type, or any number type for null; an int fits where a double is
	 * expected.
	 */
	Type expect(Type expected) throws PrismLangException {
		boolean fits = expected == null ? type != TypeBool.getInstance()
				: type == expected || expected == TypeDouble.getInstance() && type == TypeInt.getInstance();
		if (!fits) {
			throw new PrismLangException("Type error: %s is of type %s, not %s".formatted(this, type, expected == null ? "a number" : expected));
		}
		return type;
	}

	private Expression operand(int i) {
		return operands.get(i);
	}

	public Type getType() {
		return type;
	}

	public List<String> getAllVars() {
		List<String> variables = new ArrayList<>();
		map(e -> {
			if (e.kind == Kind.VAR && !variables.contains(e.name)) {
				variables.add(e.name);
			}
			return e;
		});
		return variables;
	}

	public Object evaluate(EvaluateContext context) throws PrismLangException {
		return evaluate(context, null);
	}

	public boolean evaluateBoolean(EvaluateContext context) throws PrismLangException {
		return (Boolean) evaluate(context, null);
	}

	public int evaluateInt(Values constantValues) throws PrismLangException {
		return (Integer) evaluate(null, constantValues);
	}

	/**
	 * Evaluates with the variables of the context and the given constant values; either may be null where the
	 * expression reads none.
	 */
	Object evaluate(EvaluateContext context, Values constantValues) throws PrismLangException {
		switch (kind) {
			case LITERAL:
				return value;
			case VAR:
				if (context == null) {
					throw new PrismLangException("Variable \"%s\" has no value here".formatted(name));
				}
				return context.getVarValue(name, index);
			case CONSTANT:
				Object constant = constantValues == null ? null : constantValues.getValue(name);
				if (constant == null) {
					throw new PrismLangException("Undefined constant \"%s\"".formatted(name));
				}
				return constant;
			case FORMULA, PARENTH:
				return operand(0).evaluate(context, constantValues);
			case ITE:
				return operand((Boolean) operand(0).evaluate(context, constantValues) ? 1 : 2).evaluate(context, constantValues);
			case UNARY:
				Object x = operand(0).evaluate(context, constantValues);
				return name.equals("!") ? !(Boolean) x : x instanceof Integer i ? (Object) (-i) : -(Double) x;
			case BINARY:
				return apply(operand(0).evaluate(context, constantValues), operand(1).evaluate(context, constantValues));
			default:
				semanticCheck();
				return null;
		}
	}

	private Object apply(Object a, Object b) {
		boolean integers = a instanceof Integer && b instanceof Integer;
		double x = a instanceof Number n ? n.doubleValue() : 0;
		double y = b instanceof Number n ? n.doubleValue() : 0;
		return switch (name) {
			case "&" -> (Boolean) a && (Boolean) b;
			case "|" -> (Boolean) a || (Boolean) b;
			case "=>" -> !(Boolean) a || (Boolean) b;
			case "<=>" -> a.equals(b);
			case "=" -> a instanceof Boolean ? a.equals(b) : x == y;
			case "!=" -> a instanceof Boolean ? !a.equals(b) : x != y;
			case "<" -> x < y;
			case "<=" -> x <= y;
			case ">" -> x > y;
			case ">=" -> x >= y;
			case "+" -> integers ? (Object) ((Integer) a + (Integer) b) : x + y;
			case "-" -> integers ? (Object) ((Integer) a - (Integer) b) : x - y;
			case "*" -> integers ? (Object) ((Integer) a * (Integer) b) : x * y;
			default -> x / y;
		};
	}

	/**
	 * The expression in PRISM syntax.
	 */
	@Override
	public String toString() {
		return switch (kind) {
			case LITERAL -> value.toString();
			case LABEL -> "\"" + name + "\"";
			case PARENTH -> "(" + operand(0) + ")";
			case UNARY -> name + operand(0);
			case BINARY -> operand(0) + " " + name + " " + operand(1);
			case ITE -> operand(0) + " ? " + operand(1) + " : " + operand(2);
			default -> name;
		};
	}

}
