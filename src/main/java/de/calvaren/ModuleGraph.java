package de.calvaren;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import parser.EvaluateContext;
import parser.Values;
import parser.ast.Command;
import parser.ast.Declaration;
import parser.ast.Expression;
import parser.ast.Update;
import parser.ast.Updates;

import prism.PrismLangException;

/**
 * Local states of one module, reachable from its initial state with any values of the other modules' variables, and
 * the actions the module can take in each of them.
 */
public final class ModuleGraph {

	final parser.ast.Module module;
	final Set<String> variables;
	final Set<String> labels;
	final Map<ModuleState, Set<ModuleAction>> transitions;
	private final int index;
	private final ModuleState initialState;

	private ModuleGraph(int index, parser.ast.Module module, Set<String> variables,
						Map<ModuleState, Set<ModuleAction>> transitions, ModuleState initialState) {
		this.index = index;
		this.module = module;
		this.variables = variables;
		this.transitions = transitions;
		this.initialState = initialState;
		this.labels = transitions.values().stream().flatMap(Set::stream).map(ModuleAction::label).collect(Collectors.toSet());
	}

	public static ModuleGraph build(int index, parser.ast.Module module, Values constantValues,
									Map<String, List<Object>> variableRanges) throws PrismLangException {
		Set<String> variables = module.getDeclarations().stream().map(Declaration::getName).collect(ImmutableSet.toImmutableSet());
		Map<String, Object> initialValues = new HashMap<>();
		for (Declaration declaration : module.getDeclarations()) {
			Expression start = declaration.getStart();
			// Without an init expression a variable starts at its least value: the low bound, or false.
			initialValues.put(declaration.getName(), start == null ? variableRanges.get(declaration.getName()).get(0)
					: start.evaluatePartially(constantValues).evaluate(context(Map.of())));
		}
		List<Rule> rules = new ArrayList<>();
		for (int i = 0; i < module.getNumCommands(); i++) {
			rules.add(Rule.of(module, i, constantValues, variables));
		}

		ModuleState initialState = new ModuleState(initialValues);
		Map<ModuleState, Set<ModuleAction>> transitions = new HashMap<>(Map.of(initialState, new LinkedHashSet<>()));
		Queue<ModuleState> queue = new ArrayDeque<>(List.of(initialState));
		while (!queue.isEmpty()) {
			ModuleState state = queue.poll();
			for (Rule rule : rules) {
				// One action for each assignment of the foreign variables that the command reads
				for (List<Object> foreignValues : Lists.cartesianProduct(rule.foreign().stream().map(variableRanges::get).toList())) {
					Map<String, Object> foreignReads = new HashMap<>();
					for (int i = 0; i < foreignValues.size(); i++) {
						foreignReads.put(rule.foreign().get(i), foreignValues.get(i));
					}
					Map<String, Object> values = new HashMap<>(state.values());
					values.putAll(foreignReads);
					EvaluateContext context = context(values);
					if (!rule.guard().evaluateBoolean(context)) {
						continue;
					}
					Map<ModuleState, Double> distribution = new HashMap<>();
					for (int u = 0; u < rule.probabilities().size(); u++) {
						Expression probability = rule.probabilities().get(u);
						double p = probability == null ? 1 : ((Number) probability.evaluate(context)).doubleValue();
						// An update that never happens leads nowhere: it would only hide closed end components.
						if (p == 0) {
							continue;
						}
						Map<String, Object> successor = new HashMap<>(state.values());
						for (Map.Entry<String, Expression> assignment : rule.assignments().get(u).entrySet()) {
							Object value = assignment.getValue().evaluate(context);
							if (!variableRanges.get(assignment.getKey()).contains(value)) {
								throw new PrismLangException("Value %s of variable %s is out of range in state %s of module %s"
										.formatted(value, assignment.getKey(), state, module.getName()));
							}
							successor.put(assignment.getKey(), value);
						}
						distribution.merge(new ModuleState(successor), p, Double::sum);
					}
					for (ModuleState successor : distribution.keySet()) {
						if (transitions.putIfAbsent(successor, new LinkedHashSet<>()) == null) {
							queue.add(successor);
						}
					}
					transitions.get(state).add(new ModuleAction(rule.label(), Map.copyOf(foreignReads), Distribution.of(distribution)));
				}
			}
		}
		return new ModuleGraph(index, module, variables, transitions, initialState);
	}

	private static EvaluateContext context(Map<String, Object> values) {
		return new EvaluateContext() {
			@Override
			public Object getVarValue(String name, int index) {
				return values.get(name);
			}
		};
	}

	public ModuleState initialState() {
		return initialState;
	}

	/**
	 * The index of the module in the model, so that global states hash alike in every run.
	 */
	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return module.getName();
	}

	/**
	 * Values of the module's variables.
	 */
	public record ModuleState(Map<String, Object> values) {

		public ModuleState {
			values = Map.copyOf(values);
		}

		public Object value(String variable) {
			return values.get(variable);
		}

		@Override
		public String toString() {
			return values.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(e -> e.getKey() + "=" + e.getValue())
					.collect(Collectors.joining(",", "[", "]"));
		}

	}

	/**
	 * An action of the module, possible where the other modules' variables have the values of foreignReads.
	 */
	public record ModuleAction(String label, Map<String, Object> foreignReads, Distribution<ModuleState> distribution) {
	}

	/**
	 * A command with its constants replaced, and the other modules' variables that it reads.
	 */
	private record Rule(String label, Expression guard, List<Expression> probabilities,
						List<Map<String, Expression>> assignments, List<String> foreign) {

		static Rule of(parser.ast.Module module, int index, Values constantValues, Set<String> variables) {
			Command command = module.getCommand(index);
			// A command without a label synchronises with nothing, so it gets a label that no module can write.
			String label = command.getSynch().isEmpty() ? module.getName() + "." + index : command.getSynch();
			Expression guard = command.getGuard().evaluatePartially(constantValues);
			Set<String> reads = new LinkedHashSet<>(guard.getAllVars());
			List<Expression> probabilities = new ArrayList<>();
			List<Map<String, Expression>> assignments = new ArrayList<>();
			Updates updates = command.getUpdates();
			for (int u = 0; u < updates.getNumUpdates(); u++) {
				Expression probability = updates.getProbability(u);
				if (probability != null) {
					probability = probability.evaluatePartially(constantValues);
					reads.addAll(probability.getAllVars());
				}
				probabilities.add(probability);
				Update update = updates.getUpdate(u);
				Map<String, Expression> assignment = new LinkedHashMap<>();
				for (int e = 0; e < update.getNumElements(); e++) {
					Expression value = update.getExpression(e).evaluatePartially(constantValues);
					reads.addAll(value.getAllVars());
					assignment.put(update.getVar(e), value);
				}
				assignments.add(assignment);
			}
			reads.removeAll(variables);
			return new Rule(label, guard, probabilities, assignments, List.copyOf(reads));
		}

	}

}
