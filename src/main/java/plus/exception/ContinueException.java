package plus.exception;

/**
 * Control flow of 'continue': one shared instance, no stack trace.
 */
public final class ContinueException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final ContinueException THIS = new ContinueException();

	private ContinueException() {
		// No message, cause, suppression or stack trace, so throwing the shared instance costs
		// little.
		super(null, null, false, false);
	}
}
