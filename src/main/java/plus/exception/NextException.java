package plus.exception;

/**
 * Control flow of 'next': one shared instance, no stack trace.
 */
public final class NextException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public static final NextException THIS = new NextException();

	private NextException() {
		// No message, cause, suppression or stack trace, so throwing the shared instance costs
		// little.
		super(null, null, false, false);
	}
}
