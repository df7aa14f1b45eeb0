// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.List;

/**
 * The updates of a command, each with its probability.
 */
public class Updates {

	final List<Expression> probabilities;
	private final List<Update> updates;

	public Updates(List<Expression> probabilities, List<Update> updates) {
		this.probabilities = probabilities;
		this.updates = updates;
	}

	public int getNumUpdates() {
		return updates.size();
	}

	/**
	 * The probability of the update, or null where none is written, i.e. for 1.
	 */
	public Expression getProbability(int i) {
		return probabilities.get(i);
	}

	public Update getUpdate(int i) {
		return updates.get(i);
	}

}
