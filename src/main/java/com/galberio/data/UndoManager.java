package com.galberio.data;

import java.util.LinkedList;

/**
 * Records the commands done, for undo.
 */
public class UndoManager {
	private static final UndoManager instance = new UndoManager();

	/** The commands done, the latest last. */
	private LinkedList<Command> done = new LinkedList<Command>();

	/**
	 * @return The undo manager.
	 */
	public static UndoManager getInstance() {
		return instance;
	}

	/**
	 * Do a command and record it.
	 * 
	 * @param cmd The command.
	 */
	public void doCommand(Command cmd) {
		// Done before it is recorded, so a command whose doIt throws is never added to the list.
		cmd.doIt();
		addCommand(cmd);
	}

	/**
	 * Record a command that is already done.
	 * 
	 * @param cmd The command.
	 */
	public void addCommand(Command cmd) {
		done.add(cmd);
	}
}
