package plus.io;

import java.io.InputStream;

/**
 * An input that is always at its end.
 */
public final class NullInputStream extends InputStream {
	/**
	 * One shared instance is enough, because the stream keeps no state.
	 */
	public static final NullInputStream THIS = new NullInputStream();

	private NullInputStream() {
	}

	@Override
	public int read() {
		return -1;
	}
}
