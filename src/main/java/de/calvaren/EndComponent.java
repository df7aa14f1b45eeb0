/*
 * Holds a sub-MDP as states, the allowed choices per state, and a lazily filled cache of successor
 * sets. When assertions are on, of requires each state to have a non-empty choice list whose
 * supports stay inside the states, and it starts an empty cache. equals and hashCode ignore the
 * cache.
 */
package de.calvaren;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Immutable description of a sub-MDP, which is closed under actions, i.e., a set of states and actions of a given Markov decision process.
 */
public record EndComponent<S, A extends Choice<S>>(Set<S> states, Map<S, Collection<A>> choices,
												   Map<S, Set<S>> successorCache) {

	public static <S, A extends Choice<S>> EndComponent<S, A> of(Set<S> states, Map<S, Collection<A>> choices) {
		assert states.equals(choices.keySet());
		assert states.stream().map(choices::get).noneMatch(Collection::isEmpty);
		assert states.stream().map(choices::get).flatMap(Collection::stream).map(Choice::support).allMatch(states::containsAll);

		return new EndComponent<>(states, choices, new HashMap<>());
	}

	public Collection<A> choices(S state) {
		assert states.contains(state);

		return choices.get(state);
	}

	public Set<S> successors(S state) {
		assert states.contains(state) : states;

		// Computed once per state, then reused. The result is the union of all choice supports:
		// supports {a,b} and {b,c} give {a,b,c}.
		return successorCache.computeIfAbsent(state, s -> choices.get(s).stream().map(Choice::support)
				.flatMap(Set::stream).collect(Collectors.toSet()));
	}

	public Iterator<S> successorsIterator(S state) {
		return successors(state).iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj instanceof EndComponent<?, ?> component && (states.equals(component.states)
				&& choices.equals(component.choices));
	}

	@Override
	public int hashCode() {
		return states.hashCode() + choices.hashCode();
	}

	@Override
	public String toString() {
		return "EC[%s]".formatted(states);
	}

}
