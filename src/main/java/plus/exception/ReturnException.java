/*
 * Carries a function's return value out through the callers as an exception with no stack trace;
 * value() gives it back.
 */
package plus.exception;

/**
 * Control flow of 'return [value]'.
 */
public final class ReturnException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient Object value;

	public ReturnException(final Object value) {
		super(null, null, false, false);
		this.value = value;
	}

	public Object value() {
		return value;
	}
}
