// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

/**
 * A command `[synch] guard -> updates;` of a module.
 */
public class Command {

	private final String synch;
	Expression guard;
	private final Updates updates;

	public Command(String synch, Expression guard, Updates updates) {
		this.synch = synch;
		this.guard = guard;
		this.updates = updates;
	}

	/**
	 * The label, empty for `[]`.
	 */
	public String getSynch() {
		return synch;
	}

	public Expression getGuard() {
		return guard;
	}

	public Updates getUpdates() {
		return updates;
	}

}
