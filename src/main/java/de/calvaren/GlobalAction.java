package de.calvaren;

import java.util.Set;

/**
 * A global action is an n-ary synchronous distribution of outgoing states.
 */
public record GlobalAction(String label, Distribution<GlobalState> distribution) implements Choice<GlobalState> {

	@Override
	public String toString() {
		// The format is distribution@label.
		return distribution + "@" + label;
	}

	@Override
	public Set<GlobalState> support() {
		// These are the global states that have an entry in the distribution.
		return distribution.support();
	}

}
