package de.calvaren;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Strongly connected components (SCCs) of a graph given by its successor function, found by Tarjan's algorithm.
 */
public final class SccDecomposition {

	private SccDecomposition() {
	}

	/**
	 * Hands each SCC reachable from initial to the consumer, bottom SCCs only if onlyBsccs is set, until the consumer
	 * returns false. The depth-first search keeps its own stack, since explored models can be deep.
	 */
	public static <S> void computeSccs(Function<S, Iterator<S>> successors, Set<S> initial, boolean onlyBsccs,
									   Predicate<Set<S>> consumer) {
		Map<S, Integer> index = new HashMap<>();
		Map<S, Integer> lowLink = new HashMap<>();
		Deque<S> stack = new ArrayDeque<>();
		Set<S> onStack = new HashSet<>();
		Deque<Map.Entry<S, Iterator<S>>> path = new ArrayDeque<>();

		for (S root : initial) {
			if (index.containsKey(root)) {
				continue;
			}
			path.push(visit(root, successors, index, lowLink, stack, onStack));
			while (!path.isEmpty()) {
				S state = path.peek().getKey();
				Iterator<S> iterator = path.peek().getValue();
				if (iterator.hasNext()) {
					S successor = iterator.next();
					if (!index.containsKey(successor)) {
						path.push(visit(successor, successors, index, lowLink, stack, onStack));
					} else if (onStack.contains(successor)) {
						lowLink.merge(state, index.get(successor), Math::min);
					}
					continue;
				}
				path.pop();
				if (!path.isEmpty()) {
					lowLink.merge(path.peek().getKey(), lowLink.get(state), Math::min);
				}
				if (lowLink.get(state).equals(index.get(state))) {
					Set<S> scc = new HashSet<>();
					S member;
					do {
						member = stack.pop();
						onStack.remove(member);
						scc.add(member);
					} while (!member.equals(state));
					if ((!onlyBsccs || isBscc(successors, scc)) && !consumer.test(scc)) {
						return;
					}
				}
			}
		}
	}

	private static <S> Map.Entry<S, Iterator<S>> visit(S state, Function<S, Iterator<S>> successors, Map<S, Integer> index,
													   Map<S, Integer> lowLink, Deque<S> stack, Set<S> onStack) {
		index.put(state, index.size());
		lowLink.put(state, index.get(state));
		stack.push(state);
		onStack.add(state);
		return Map.entry(state, successors.apply(state));
	}

	/**
	 * True if every state of the set has a successor and none has one outside the set.
	 */
	public static <S> boolean isBscc(Function<S, Iterator<S>> successors, Set<S> scc) {
		for (S state : scc) {
			Iterator<S> iterator = successors.apply(state);
			if (!iterator.hasNext()) {
				return false;
			}
			while (iterator.hasNext()) {
				if (!scc.contains(iterator.next())) {
					return false;
				}
			}
		}
		return true;
	}

}
