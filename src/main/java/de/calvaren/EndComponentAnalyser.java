package de.calvaren;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.tinylog.Logger;

/**
 * Algorithm to find maximal end components (MECs) of a Markov decision process.
 */
public class EndComponentAnalyser<S, A extends Choice<S>> {

	/**
	 * Returns an empty list when no state reachable from initial has an enclosed set of choices.
	 */
	public List<EndComponent<S, A>> findComponents(Function<S, Collection<A>> model, Set<S> initial) {
		Logger.trace("Starting MECs search");
		List<EndComponent<S, A>> mecs = computeMaximalComponents(model, initial);
		if (mecs.isEmpty()) {
			Logger.trace("Found no MECs");

			return Collections.emptyList();
		}

		if (Logger.isTraceEnabled()) {
			Logger.trace("Found {} MECs:\n{}", mecs.size(),
					mecs.stream().map(Objects::toString).collect(Collectors.joining("\n")));
		}

		return mecs;
	}

	/**
	 * For the given state, return a maximal end component consisting only of this state, if such a state exists. Return null otherwise.
	 */
	@Nullable
	private static <S, A extends Choice<S>> EndComponent<S, A> createMaximalSingleton(Function<S, Collection<A>> system,
																					   S state) {
		// Get actions
		Collection<A> choices = system.apply(state);
		// A state without choices cannot belong to any end component.
		if (choices.isEmpty()) {
			return null;
		}

		Set<S> stateSet = Set.of(state);

		// Find actions that only go back to this state
		List<A> allowedActions = choices.stream().filter(c -> stateSet.equals(c.support())).toList();
		// Only choices whose support is exactly this state keep it closed. Without such a choice
		// there is no singleton component.
		if (allowedActions.isEmpty()) {
			return null;
		}

		return EndComponent.of(stateSet, Map.of(state, allowedActions));
	}

	/**
	 * Take a set of states {@code states} that is known to form an SCC and refine it according to action constraints. Remove actions that are not fully enclosed in the
	 * set and thus could leave the set. If any states in the set no longer have any actions, it will be further reduced. The process is repeated until the set of
	 * states is stable. Return a maximal end component if a valid set of actions exist, {@code null} otherwise.
	 */
	@Nullable
	private static <S, A extends Choice<S>> EndComponent<S, A> createMaximal(Function<S, Collection<A>> system,
																				Set<S> states) {
		// Single state is handled differently
		if (states.size() == 1) {
			S state = states.iterator().next();

			return createMaximalSingleton(system, state);
		}

		// Set of choices of all states within the component
		Map<S, Collection<A>> subActions = new HashMap<>(states.size());
		// Set of states that we operate on
		Set<S> stateSet = new HashSet<>(states);

		boolean changed;
		// This repeats until a full pass removes neither a choice nor a state.
		do {
			changed = false;
			// States that we need to remove
			Set<S> toRemove = new HashSet<>();

			for (S state : stateSet) {
				// Get tentative actions
				Collection<A> stateRestriction = subActions.get(state);

				// A choice survives only if its support stays inside the current states and avoids
				// states already marked for removal in this pass. States visited earlier in the
				// pass see those marks only in the next pass, which is why a change forces another
				// round.
				Predicate<A> allowedChoice = choice -> stateSet.containsAll(choice.support()) && Sets.intersection(toRemove, choice.support()).isEmpty();

				// A null entry means this is the first visit to the state. Its choices are copied
				// into a new list, so the later removeIf never alters the model's collection.
				if (stateRestriction == null) {
					// Get its full actions
					Collection<A> choices = system.apply(state);
					if (choices.isEmpty()) {
						// No action, need to check for removal
						toRemove.add(state);
						changed = true;

						continue;
					}

					List<A> actionCopy = new ArrayList<>();
					boolean changedActions = false;
					for (A choice : choices) {
						if (allowedChoice.test(choice)) {
							actionCopy.add(choice);
						} else {
							changedActions = true;
						}
					}

					// Action set changed
					if (changedActions) {
						if (actionCopy.isEmpty()) {
							// No actions left, state needs to be removed
							toRemove.add(state);
						} else {
							subActions.put(state, actionCopy);
						}

						changed = true;
					} else {
						// The unchanged list is stored as well, so the keys of subActions always
						// match stateSet, as the assertion after the loop requires.
						subActions.put(state, actionCopy);
					}
				} else {
					// Remove impossible actions
					if (stateRestriction.removeIf(allowedChoice.negate())) {
						// Actions changed, iterate again
						changed = true;
						if (stateRestriction.isEmpty()) {
							// No actions left, remove
							toRemove.add(state);
							// Dropping the entry keeps the keys of subActions in step with
							// stateSet once toRemove is applied.
							subActions.remove(state);
						}
					}
				}
			}

			// Remove states and re-iterate if necessary
			stateSet.removeAll(toRemove);
			assert stateSet.equals(subActions.keySet());
		} while (changed);

		// Every state lost all its choices, so there is no end component.
		if (stateSet.isEmpty()) {
			return null;
		}

		// The result can be split apart by the removed choices. The caller decomposes it again.
		return EndComponent.of(stateSet, subActions);
	}

	/**
	 * Find the set of maximal end-components within a set of states.
	 */
	private static <S, A extends Choice<S>> List<EndComponent<S, A>> computeMaximalComponents(Function<S, Collection<A>> system,
																						   Set<S> initial) {
		List<EndComponent<S, A>> mecs = new ArrayList<>();
		Deque<EndComponent<S, A>> workList = new ArrayDeque<>();

		/*
		 Algorithm works in two steps:
		 - Take an initial component and decompose it into SCCs. If those SCCs are proper sets of n>1 states,
		   compute a candidate EC, and remember it in the workList.
		   If it is a singleton, compute its maximal set of self-loop actions
		 - Break the candidates down in workList and further refine them until they are all proven to be either ECs or non-MECs.
			- If we create more than one sub-component, remember them and re-iterate
			- If we create exactly one sub-component that is equal to the previous one, move on to the next MEC candidate
		 */
		Function<S, Iterator<S>> successors = s -> system.apply(s).stream().map(Choice::support).flatMap(Set::stream).iterator();

		// This first pass decomposes the reachable graph using all choices of every state.
		SccDecomposition.computeSccs(successors, initial, false, scc -> {
			if (scc.size() == 1) {
				// Handle singleton separately
				EndComponent<S, A> component = createMaximalSingleton(system, scc.iterator().next());
				// A singleton SCC without a self-loop choice is not an end component.
				if (component == null) {
					// No self-loops, cannot be a MEC
					assert !SccDecomposition.isBscc(successors, scc);
				} else {
					mecs.add(component);
				}
			} else {
				// Create a maximal EC and remember it for processing
				EndComponent<S, A> component = createMaximal(system, scc);
				if (component != null) {
					workList.add(component);
				}
			}

			return true;
		});

		List<EndComponent<S, A>> preMecs = new ArrayList<>();
		while (!workList.isEmpty()) {
			EndComponent<S, A> mec = workList.remove();
			preMecs.clear();

			// This decomposes again using only the choices the candidate kept.
			SccDecomposition.computeSccs(mec::successorsIterator, mec.states(), false, scc -> {
				EndComponent<S, A> component = createMaximal(system, scc);
				if (component != null) {
					preMecs.add(component);
				}

				return true;
			});

			if (preMecs.size() == 1) {
				EndComponent<S, A> refinedEc = preMecs.get(0);

				assert !refinedEc.states().isEmpty();

				// A single piece equal to its input means the refinement removed nothing, so the
				// candidate is maximal.
				if (mec.equals(refinedEc)) {
					// Reduced MEC back to start, it must be a valid MEC
					mecs.add(refinedEc);

					continue;
				}
			}

			// Several pieces, or one changed piece, go back for another round. With no pieces, the
			// candidate is dropped.
			workList.addAll(preMecs);
		}

		// Each MEC is found exactly once.
		assert mecs.size() == Set.copyOf(mecs).size();

		return mecs;
	}

}
