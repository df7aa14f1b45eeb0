package de.calvaren;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.tinylog.Logger;

/**
 * Efficient exploration of global states of a probabilistic model.
 */
public class GlobalExplorer {

	/* Global model creation data  */

	private final Map<GlobalState, List<GlobalAction>> globalGraph = new HashMap<>();
	/**
	 * Per state, these are the synchronised actions that are not yet built. exploreNext pops one
	 * at a time, and drop can discard pending ones.
	 */
	private final Map<GlobalState, Deque<PartialAction>> globalActions = new HashMap<>();
	/**
	 * Every state ever queued is recorded here, so no state is queued twice.
	 */
	private final Set<GlobalState> globalExplored = new HashSet<>();
	private final Queue<GlobalState> globalQueue = new ArrayDeque<>();
	private final Set<GlobalState> goalStates = new HashSet<>();

	private final List<ModuleGraph> moduleGraphs;
	private final Function<String, Set<ModuleGraph>> labelModules;
	private final BiFunction<GlobalState, String, Object> valuation;
	private final Predicate<GlobalState> goal;
	private final Map<GlobalState, Set<String>> availableLabels = new HashMap<>();

	private final Comparator<String> labelPriority;

	public GlobalExplorer(List<ModuleGraph> moduleGraphs, Function<String, Set<ModuleGraph>> labelModules,
						  BiFunction<GlobalState, String, Object> valuation, Predicate<GlobalState> goal,
						  Comparator<String> labelPriority) {
		this.moduleGraphs = moduleGraphs;
		this.labelModules = labelModules;
		this.valuation = valuation;
		this.goal = goal;
		this.labelPriority = labelPriority;
	}

	/**
	 * Start model creation in a given state.
	 *
	 * @return {@code true} if any progress was made.
	 */
	public boolean explore(GlobalState initialState) {
		// The initial state is marked before queuing, the same way successors are.
		globalExplored.add(initialState);
		globalQueue.add(initialState);

		return explore();
	}

	private boolean explore() {
		boolean changed = false;
		while (!globalQueue.isEmpty()) {
			GlobalState state = globalQueue.poll();
			// Every dequeued state gets an entry even without actions, which keeps the keys equal
			// to globalExplored.
			globalGraph.computeIfAbsent(state, k -> new ArrayList<>());

			// Goal states are never expanded.
			if (goal.test(state)) {
				goalStates.add(state);
			} else {
				// Only one action per dequeued state is built here. The rest stay pending in
				// globalActions for later exploreNext calls.
				if (exploreNext(state)) {
					changed = true;
				}
			}
		}

		assert globalGraph.keySet().equals(globalExplored);
		assert globalGraph.values().stream().flatMap(List::stream).map(GlobalAction::distribution).map(Distribution::map)
				.map(Map::keySet).flatMap(Set::stream).allMatch(globalGraph::containsKey);

		return changed;
	}

	private Deque<PartialAction> computeActions(GlobalState state) {
		// Generate map of all actions that are enabled in the corresponding modules
		Map<ModuleGraph, List<ModuleGraph.ModuleAction>> availableActions = new HashMap<>();
		// Count number of enabled actions (modules) per label
		Map<String, Set<ModuleGraph>> enabledByLabel = new HashMap<>();
		for (ModuleGraph module : moduleGraphs) {
			// Get enabled transitions from module
			Set<ModuleGraph.ModuleAction> moduleTransitions = module.transitions.get(state.moduleState(module));
			List<ModuleGraph.ModuleAction> actions = new ArrayList<>();

			// Predicate if currently enabled
			Predicate<Map.Entry<String, Object>> readEnabled = read -> valuation.apply(state, read.getKey()).equals(read.getValue());
			// Get all actions that are enabled
			for (ModuleGraph.ModuleAction transition : moduleTransitions) {
				// Check whether the conditions are fulfilled
				if (transition.foreignReads().entrySet().stream().allMatch(readEnabled)) {
					// Count the number of enabled actions per label
					boolean added = enabledByLabel.computeIfAbsent(transition.label(), k -> new HashSet<>()).add(module);
					// A module may enable at most one action per label in a state. A second one
					// throws IllegalStateException.
					Preconditions.checkState(added,
							"Multiple actions for label %s from module %s in state %s", transition.label(), module, state);

					actions.add(transition);
				}
			}

			// Set all actions
			availableActions.put(module, actions);
		}

		Set<String> enabledLabels = new HashSet<>();
		for (Map.Entry<String, Set<ModuleGraph>> entry : enabledByLabel.entrySet()) {
			// A label is enabled only if the modules enabling it are exactly the modules using it.
			// For example, a label shared by A and B but enabled only in A is dropped.
			if (labelModules.apply(entry.getKey()).equals(entry.getValue())) {
				// All modules enabled
				enabledLabels.add(entry.getKey());
			}
		}

		// Filter actions where not all synchronizing modules are enabled
		for (List<ModuleGraph.ModuleAction> moduleActions : availableActions.values()) {
			// Actions whose synchronisation partners are not all enabled are removed here.
			moduleActions.removeIf(a -> !enabledLabels.contains(a.label()));
		}
		// Remove empty actions
		availableActions.values().removeIf(Collection::isEmpty);

		// Set of all labels (actions) that are available, together with their modules
		Map<String, Map<ModuleGraph, ModuleGraph.ModuleAction>> labelledActions = new HashMap<>();
		for (Map.Entry<ModuleGraph, List<ModuleGraph.ModuleAction>> entry : availableActions.entrySet()) {
			for (ModuleGraph.ModuleAction moduleAction : entry.getValue()) {
				// Previous is always null because of the per-label uniqueness check above.
				ModuleGraph.ModuleAction previous = labelledActions.computeIfAbsent(moduleAction.label(), k -> new HashMap<>()).put(entry.getKey(), moduleAction);
				assert previous == null;
			}
		}
		// Remember which labels are available for dropping later
		availableLabels.put(state, Set.copyOf(labelledActions.keySet()));

		List<PartialAction> actions = new ArrayList<>();
		// Generate explicit actions (with a determined order)
		for (ModuleGraph moduleGraph : moduleGraphs) {
			for (ModuleGraph.ModuleAction action : availableActions.getOrDefault(moduleGraph, List.of())) {
				// Find other actions
				Map<ModuleGraph, ModuleGraph.ModuleAction> moduleActions = labelledActions.remove(action.label());
				if (moduleActions != null) {
					actions.add(new PartialAction(action.label(), moduleActions));
				}
			}
		}

		// List.sort is stable, so labels of equal priority keep the module order.
		actions.sort(Comparator.comparing(a -> a.label, labelPriority));

		return new ArrayDeque<>(actions);
	}

	/**
	 * Labels that are available in a global state.
	 */
	public Set<String> availableLabels(GlobalState state) {
		// Returns null for states whose actions were never computed, such as goal states.
		return availableLabels.get(state);
	}

	public boolean exploreNext(GlobalState state) {
		// The state must already be known to the explorer.
		assert globalExplored.contains(state);

		// Find next available action
		Deque<PartialAction> actions = globalActions.computeIfAbsent(state, this::computeActions);
		// The deque is empty when nothing is enabled or when every action was already built or
		// dropped.
		if (actions.isEmpty()) {
			Logger.trace("No available actions in state {}", state);

			return false;
		}

		// Generate new action
		Map<GlobalState, Double> distribution = new HashMap<>();
		// This is a copy of the current state, so modules not taking part keep their local state.
		Map<ModuleGraph, ModuleGraph.ModuleState> globalMap = new HashMap<>(state.states());

		PartialAction nextAction = actions.pop();
		String label = nextAction.label();
		List<ModuleGraph> modules = new ArrayList<>();
		List<List<Map.Entry<ModuleGraph.ModuleState, Double>>> effects = new ArrayList<>();

		// Collect all effects from the modules
		for (Map.Entry<ModuleGraph, ModuleGraph.ModuleAction> entry : nextAction.actions().entrySet()) {
			assert label.equals(entry.getValue().label());

			modules.add(entry.getKey());
			effects.add(List.copyOf(entry.getValue().distribution().map().entrySet()));
		}

		// Cartesian product of all effects of all modules
		for (List<Map.Entry<ModuleGraph.ModuleState, Double>> effect : Lists.cartesianProduct(effects)) {
			double probability = 1;
			// Remember the effects for modules
			for (int i = 0; i < effect.size(); i++) {
				Map.Entry<ModuleGraph.ModuleState, Double> entry = effect.get(i);
				// globalMap is reused, but each combination overwrites every participating module,
				// so no value carries over.
				globalMap.put(modules.get(i), entry.getKey());
				probability *= entry.getValue();
			}

			// Distinct combinations yield distinct states, because each module's outcomes are
			// distinct map keys, so put never overwrites.
			distribution.put(new GlobalState(globalMap), probability);
		}

		GlobalAction newAction = new GlobalAction(label, Distribution.of(distribution));
		Logger.trace("Progressing with {} in state {}", newAction, state);

		// Schedule all states for processing
		for (GlobalState successor : newAction.distribution().support()) {
			// add returns false for known states, so each state is queued only once.
			if (globalExplored.add(successor)) {
				globalQueue.add(successor);
			}
		}
		// Remember the action and its successors
		globalGraph.get(state).add(newAction);

		return true;
	}

	public Set<GlobalState> states() {
		return globalExplored;
	}

	/**
	 * Get available actions in a global state (if already explored).
	 */
	public List<GlobalAction> actions(GlobalState state) {
		assert globalExplored.contains(state);

		// A state queued but not yet dequeued has no entry and yields an empty list.
		return globalGraph.getOrDefault(state, List.of());
	}

	public Set<GlobalState> goal() {
		return goalStates;
	}

	public void drop(GlobalState state, Predicate<PartialAction> filter) {
		// The state's actions must already have been computed. Otherwise get returns null and
		// removeIf throws NullPointerException.
		globalActions.get(state).removeIf(filter);
	}

	/**
	 * A label (action) together with the module actions taking part in it.
	 */
	public record PartialAction(String label, Map<ModuleGraph, ModuleGraph.ModuleAction> actions) {
	}

}
