package plus.reflect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
	/**
	 * Compiled regular expressions, shared by every thread.
	 */
	public static final Map<String, Object> REGEXP = new ConcurrentHashMap<>();

	/**
	 * Only a static holder; the private constructor prevents instances.
	 */
	private Cache() {
	}
}
