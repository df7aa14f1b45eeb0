/*
 * Maps each module to its local state, copied into an unmodifiable map so record equality and
 * hashing depend only on contents.
 */
package de.calvaren;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable combination of local states per module, corresponding to a global state.
 */
public record GlobalState(Map<ModuleGraph, ModuleGraph.ModuleState> states) {

	public GlobalState(Map<ModuleGraph, ModuleGraph.ModuleState> states) {
		this.states = Map.copyOf(states);
	}

	ModuleGraph.ModuleState moduleState(ModuleGraph module) {
		return states.get(module);
	}

	@Override
	public String toString() {
		Map<String, Object> variables = new HashMap<>();
		// Merges all modules' variables and sorts them by name; a variable name shared by two
		// modules keeps whichever value is put last.
		states.forEach((g, s) -> g.variables.forEach(v -> variables.put(v, s.value(v))));

		return variables.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining(",", "[", "]"));
	}

}
