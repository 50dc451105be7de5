package plus.io;

import java.io.OutputStream;

/**
 * An output that discards what is written.
 */
public final class NullOutputStream extends OutputStream {
	public static final NullOutputStream THIS = new NullOutputStream();

	private NullOutputStream() {
	}

	@Override
	public void write(final int b) {
		// discards
	}

	/**
	 * Overridden so that a bulk write does nothing at once, rather than calling write(int) for
	 * each byte.
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) {
		// discards
	}
}
