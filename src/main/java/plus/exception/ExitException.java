package plus.exception;

import plus.util.NumHelper;

/**
 * Control flow of 'exit [status]'.
 */
public final class ExitException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient Object value;

	public ExitException(final Object value) {
		// No stack trace is filled in; the exception only carries the status.
		super(null, null, false, false);
		this.value = value;
	}

	/**
	 * @return exit status, 0 without argument.
	 */
	public int value() {
		return NumHelper.intValue(value);
	}
}
