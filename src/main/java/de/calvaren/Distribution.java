/*
 * Wraps a map from states to probabilities, which must sum to 1 within 1E-10 (checked only when
 * assertions are enabled), and exposes its keys as the support.
 */
package de.calvaren;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Immutable distribution of probabilities.
 */
public final class Distribution<S> {

	private final Map<S, Double> distribution;

	private Distribution(Map<S, Double> distribution) {
		this.distribution = distribution;
	}

	public static <S> Distribution<S> of(Map<S, Double> map) {
		assert Math.abs(map.values().stream().mapToDouble(Double::doubleValue).sum() - 1) < 1E-10;

		// The map is stored as given, not copied.
		return new Distribution<>(map);
	}

	public Set<S> support() {
		return distribution.keySet();
	}

	public Map<S, Double> map() {
		return distribution;
	}

	@Override
	public String toString() {
		return distribution.entrySet().stream().map(e -> e.getKey() + "=>" + e.getValue())
				.collect(Collectors.joining(", ", "[", "]"));
	}

	/**
	 * True only if this state is the sole key, as in {s=1.0}; an empty map gives false.
	 */
	public boolean isOnlySuccessor(S state) {
		return distribution.size() == 1 && distribution.containsKey(state);
	}

}
