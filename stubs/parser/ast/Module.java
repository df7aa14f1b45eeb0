// Stand-in for PRISM's parser, which no registry serves: own code, written from what cd calls.
package parser.ast;

import java.util.List;

public class Module {

	private final String name;
	private final List<Declaration> declarations;
	private final List<Command> commands;

	public Module(String name, List<Declaration> declarations, List<Command> commands) {
		this.name = name;
		this.declarations = declarations;
		this.commands = commands;
	}

	public String getName() {
		return name;
	}

	public List<Declaration> getDeclarations() {
		return declarations;
	}

	public int getNumCommands() {
		return commands.size();
	}

	public Command getCommand(int i) {
		return commands.get(i);
	}

}
