// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parser.ast.Command;
import parser.ast.ConstantList;
import parser.ast.Declaration;
import parser.ast.DeclarationBool;
import parser.ast.DeclarationInt;
import parser.ast.DeclarationType;
import parser.ast.Expression;
import parser.ast.Expression.Kind;
import parser.ast.FormulaList;
import parser.ast.LabelList;
import parser.ast.Module;
import parser.ast.ModulesFile;
import parser.ast.Update;
import parser.ast.Updates;
import parser.type.Type;
import parser.type.TypeBool;
import parser.type.TypeDouble;
import parser.type.TypeInt;
import prism.ModelType;
import prism.PrismLangException;

/**
 * Recursive descent parser for the part of the PRISM language that cd reads.
 */
public class PrismParser {

	private static final Pattern TOKEN = Pattern.compile(
			"\\s+|//[^\\n]*|(\\d+(\\.\\d+)?([eE][-+]?\\d+)?|\\w+|\"\\w+\"|<=>|=>|->|\\.\\.|<=|>=|!=|\\S)");
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_]\\w*");
	/**
	 * Binary operators from the loosest to the tightest binding; the empty level is that of unary {@code !}.
	 */
	private static final List<List<String>> LEVELS = List.of(List.of("=>"), List.of("<=>"), List.of("|"), List.of("&"),
			List.of(), List.of("=", "!="), List.of("<", "<=", ">", ">="), List.of("+", "-"), List.of("*", "/"));

	private String text;
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> offsets = new ArrayList<>();
	private int position;

	public ModulesFile parseModulesFile(InputStream in, ModelType modelType) throws IOException, PrismLangException {
		read(in);
		// Only dtmc and mdp are read as a model type here, so a file that begins with ctmc or
		// another type PRISM reads fails with a syntax error in this stub, unlike PRISM.
		ModelType type = ModelType.MDP;
		if (accept("dtmc")) {
			type = ModelType.DTMC;
		} else {
			accept("mdp");
		}
		ConstantList constants = new ConstantList();
		FormulaList formulas = new FormulaList();
		LabelList labels = new LabelList();
		List<Declaration> globals = new ArrayList<>();
		List<Module> modules = new ArrayList<>();
		Expression init = null;
		while (!accept("")) {
			if (accept("const")) {
				Type constantType = switch (next()) {
					case "int" -> TypeInt.getInstance();
					case "double" -> TypeDouble.getInstance();
					case "bool" -> TypeBool.getInstance();
					default -> throw error(position - 1, "int, double or bool");
				};
				constants.addConstant(identifier(), accept("=") ? expression() : null, constantType);
				expect(";");
			} else if (accept("formula")) {
				String name = identifier();
				expect("=");
				formulas.put(name, expression());
				expect(";");
			} else if (accept("label")) {
				String name = next();
				if (!name.matches("\"\\w+\"")) {
					throw error(position - 1, "a label name in quotes");
				}
				expect("=");
				labels.put(name.substring(1, name.length() - 1), expression());
				expect(";");
			} else if (accept("global")) {
				globals.add(declaration());
			} else if (accept("init")) {
				init = expression();
				expect("endinit");
			} else if (accept("module")) {
				modules.add(module());
			} else {
				// PRISM also reads rewards blocks and a system definition at this level; this stub
				// has no branch for them and throws here.
				throw error(position, "const, formula, label, global, init or module");
			}
		}
		return new ModulesFile(modelType == null ? type : modelType, constants, formulas, labels, globals, init, modules);
	}

	public Expression parseSingleExpression(InputStream in) throws IOException, PrismLangException {
		read(in);
		Expression expression = expression();
		expect("");
		return expression;
	}

	private void read(InputStream in) throws IOException {
		text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		tokens.clear();
		offsets.clear();
		position = 0;
		Matcher matcher = TOKEN.matcher(text);
		while (matcher.find()) {
			if (matcher.group(1) != null) {
				tokens.add(matcher.group(1));
				offsets.add(matcher.start());
			}
		}
		// The empty token marks the end of the input.
		tokens.add("");
		offsets.add(text.length());
	}

	private Module module() throws PrismLangException {
		String name = identifier();
		List<Declaration> declarations = new ArrayList<>();
		List<Command> commands = new ArrayList<>();
		while (!accept("endmodule")) {
			if (accept("[")) {
				String synch = peek(0).equals("]") ? "" : identifier();
				expect("]");
				Expression guard = expression();
				expect("->");
				List<Expression> probabilities = new ArrayList<>();
				List<Update> updates = new ArrayList<>();
				do {
					// An update alone has no probability: it is "true" or starts with (x'=
					boolean alone = peek(0).equals("true") || peek(0).equals("(") && peek(2).equals("'");
					probabilities.add(alone ? null : expression());
					if (!alone) {
						expect(":");
					}
					updates.add(update());
				} while (accept("+"));
				expect(";");
				commands.add(new Command(synch, guard, new Updates(probabilities, updates)));
			} else {
				declarations.add(declaration());
			}
		}
		return new Module(name, declarations, commands);
	}

	private Update update() throws PrismLangException {
		List<String> variables = new ArrayList<>();
		List<Expression> expressions = new ArrayList<>();
		if (!accept("true")) {
			do {
				expect("(");
				variables.add(identifier());
				expect("'");
				expect("=");
				expressions.add(expression());
				expect(")");
			} while (accept("&"));
		}
		return new Update(variables, expressions);
	}

	private Declaration declaration() throws PrismLangException {
		String name = identifier();
		expect(":");
		DeclarationType type;
		if (accept("bool")) {
			type = new DeclarationBool();
		} else {
			expect("[");
			Expression low = expression();
			expect("..");
			type = new DeclarationInt(low, expression());
			expect("]");
		}
		Expression start = accept("init") ? expression() : null;
		expect(";");
		return new Declaration(name, type, start);
	}

	private Expression expression() throws PrismLangException {
		Expression condition = binary(0);
		if (!accept("?")) {
			return condition;
		}
		Expression then = expression();
		expect(":");
		return new Expression(Kind.ITE, "?", null, condition, then, expression());
	}

	private Expression binary(int level) throws PrismLangException {
		if (level == LEVELS.size()) {
			return unary();
		}
		if (LEVELS.get(level).isEmpty()) {
			return accept("!") ? new Expression(Kind.UNARY, "!", null, binary(level)) : binary(level + 1);
		}
		Expression left = binary(level + 1);
		while (LEVELS.get(level).contains(peek(0))) {
			left = new Expression(Kind.BINARY, next(), null, left, binary(level + 1));
		}
		return left;
	}

	private Expression unary() throws PrismLangException {
		if (accept("-")) {
			return new Expression(Kind.UNARY, "-", null, unary());
		}
		if (accept("(")) {
			Expression inner = expression();
			expect(")");
			return new Expression(Kind.PARENTH, null, null, inner);
		}
		String token = next();
		if (token.equals("true") || token.equals("false")) {
			return new Expression(Kind.LITERAL, null, Boolean.valueOf(token));
		}
		if (token.matches("\\d+")) {
			return new Expression(Kind.LITERAL, null, Integer.valueOf(token));
		}
		if (token.matches("\\d.*")) {
			return new Expression(Kind.LITERAL, null, Double.valueOf(token));
		}
		if (token.matches("\"\\w+\"")) {
			return new Expression(Kind.LABEL, token.substring(1, token.length() - 1), null);
		}
		// A name followed by ( becomes a bare identifier, so built-in functions such as min(a, b)
		// or floor(x), which PRISM parses, end in a syntax error at the next token in this stub.
		if (IDENTIFIER.matcher(token).matches()) {
			return new Expression(Kind.IDENT, token, null);
		}
		throw error(position - 1, "an expression");
	}

	private String identifier() throws PrismLangException {
		if (!IDENTIFIER.matcher(peek(0)).matches()) {
			throw error(position, "a name");
		}
		return next();
	}

	private String peek(int ahead) {
		return tokens.get(Math.min(position + ahead, tokens.size() - 1));
	}

	private String next() {
		return tokens.get(Math.min(position++, tokens.size() - 1));
	}

	private boolean accept(String token) {
		if (!peek(0).equals(token)) {
			return false;
		}
		position++;
		return true;
	}

	private void expect(String token) throws PrismLangException {
		if (!accept(token)) {
			throw error(position, token.isEmpty() ? "the end" : "\"" + token + "\"");
		}
	}

	private PrismLangException error(int at, String expected) {
		int index = Math.min(at, tokens.size() - 1);
		int offset = offsets.get(index);
		int line = 1 + (int) text.substring(0, offset).chars().filter(c -> c == '\n').count();
		int column = offset - text.lastIndexOf('\n', offset - 1);
		String found = tokens.get(index).isEmpty() ? "the end" : "\"" + tokens.get(index) + "\"";
		return new PrismLangException("Syntax error (line %d, column %d): expected %s, found %s".formatted(line, column, expected, found));
	}

}
