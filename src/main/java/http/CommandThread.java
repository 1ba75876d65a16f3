package http;

/**
 * Runs one DvrClient command off the caller's thread. Its result code is discarded.
 */
final class CommandThread extends Thread {
	String commandName;
	String commandUrl;
	/**
	 * Never assigned, so it is always null and the thread always issues a request without a body.
	 */
	String commandBody;
	int code;
	int kind;
	boolean includeConfig;

	private final DvrClient owner;

	public CommandThread(final DvrClient owner, String commandName,
			int code, int kind, boolean includeConfig,
			String commandUrl) {
		this.owner = owner;
		this.commandName = commandName;
		this.commandUrl = commandUrl;
		this.code = code;
		this.kind = kind;
		this.includeConfig = includeConfig;
	}

	@Override
	public final void run() {
		// Passes code as retcode and kind as the dispatch code, matching executeCommand's argument
		// order.
		DvrClient.executeFromThread(owner, commandName, code, kind,
				includeConfig, commandUrl, commandBody);
	}
}
