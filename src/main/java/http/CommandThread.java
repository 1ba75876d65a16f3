/*
 * Runs one DvrClient command on its own thread: the constructor stores the arguments, and run()
 * passes them to DvrClient.executeFromThread, discarding the returned code. commandBody is never
 * assigned, so it reaches executeCommand as null.
 */
package http;

final class CommandThread extends Thread {
	String commandName;
	String commandUrl;
	String commandBody;
	int retcode;
	int kind;
	boolean attachAuth;

	private final DvrClient owner;

	public CommandThread(final DvrClient owner, String commandName,
			int retcode, int kind, boolean attachAuth,
			String commandUrl) {
		this.owner = owner;
		this.commandName = commandName;
		this.commandUrl = commandUrl;
		this.retcode = retcode;
		this.kind = kind;
		this.attachAuth = attachAuth;
	}

	@Override
	public final void run() {
		// Passes kind as the dispatch code, matching executeCommand's argument order.
		DvrClient.executeFromThread(owner, commandName, retcode, kind,
				attachAuth, commandUrl, commandBody);
	}
}
