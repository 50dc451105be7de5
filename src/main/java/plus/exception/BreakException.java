package plus.exception;

/**
 * Control flow of 'break': one shared instance, no stack trace.
 */
public final class BreakException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final BreakException THIS = new BreakException();

	private BreakException() {
		// No message, cause, suppression or stack trace, so throwing the shared instance costs
		// little.
		super(null, null, false, false);
	}
}
