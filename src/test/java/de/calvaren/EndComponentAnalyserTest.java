/*
 * Checks the end-component search on a small graph of string states, whose choices are just
 * successor sets, and checks that the SCC search copes with a 200,000-state chain and stops as
 * soon as its consumer returns false.
 */
package de.calvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class EndComponentAnalyserTest {

	/**
	 * A choice is only its support, and record equality lets the expected components be compared
	 * with the found ones by value.
	 */
	private record Step(Set<String> support) implements Choice<String> {
	}

	private static Step to(String... states) {
		return new Step(Set.of(states));
	}

	@Test
	void componentsAreRefinedAndSingletonsNeedASelfLoop() {
		// c's only choice may leave to d, so c goes, and with it b's choice into c; e has no self-loop.
		Map<String, List<Step>> graph = Map.of(
				"e", List.of(to("a")),
				"a", List.of(to("b")),
				"b", List.of(to("a", "c"), to("a")),
				"c", List.of(to("b", "d")),
				"d", List.of(to("d")));
		List<EndComponent<String, Step>> components = new EndComponentAnalyser<String, Step>().findComponents(graph::get, Set.of("e"));

		Map<String, Collection<Step>> ab = Map.of("a", List.of(to("b")), "b", List.of(to("a")));
		assertEquals(Set.of(EndComponent.of(Set.of("a", "b"), ab), EndComponent.of(Set.of("d"), Map.of("d", List.of(to("d"))))),
				Set.copyOf(components));
	}

	@Test
	void deepChainAndEarlyStop() {
		int length = 200_000;
		// Each i below length has the single successor i + 1 and length has none, so the chain has
		// length + 1 states, each its own SCC.
		Function<Integer, Iterator<Integer>> successors = i -> i < length ? List.of(i + 1).iterator() : List.<Integer>of().iterator();
		List<Set<Integer>> sccs = new ArrayList<>();
		SccDecomposition.computeSccs(successors, Set.of(0), false, sccs::add);
		assertEquals(length + 1, sccs.size());

		sccs.clear();
		// sccs.add returns true, so the consumer returns false once the third SCC is added, and
		// the search stops there.
		SccDecomposition.computeSccs(successors, Set.of(0), false, scc -> sccs.add(scc) && sccs.size() < 3);
		assertEquals(3, sccs.size());
	}

}
