package de.calvaren;

import java.util.Set;

/**
 * The most general form of a choice, i.e., a set of states.
 */
public interface Choice<S> {

	/**
	 * Set of state that are reachable by the choice.
	 */
	Set<S> support();

}
