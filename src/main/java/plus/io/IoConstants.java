package plus.io;

import java.nio.charset.Charset;

/**
 * The default charset name is read once, when the class loads.
 */
public final class IoConstants {
	/**
	 * The platform's default charset name.
	 */
	public static final String CHARSET_DEFAULT_NAME = Charset.defaultCharset().name();

	private IoConstants() {
	}
}
