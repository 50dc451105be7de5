package plus.lex;

/**
 * Declared types of variables and parameters: a type in the low bits, the kind in the others.
 */
public final class Flags {
	/**
	 * Zero has no type bits, so flags without a type count as any type.
	 */
	public static final int T00ANY = 0;
	public static final int T01INTEGER = 1;
	public static final int T02NUMBER = 2;
	public static final int T03STRING = 3;
	/**
	 * The low five bits hold the type. ARRAY, VARARGS and REFERENCE lie above them and combine
	 * with any type.
	 */
	private static final int TYPE_MASK = 31;
	public static final int ARRAY = 32;
	public static final int VARARGS = 64;
	public static final int REFERENCE = 128;

	private Flags() {
	}

	/**
	 * @return the flag of a type name, -1 for an unknown one.
	 */
	public static int typeOf(final String name) {
		switch (name) {
		case "Integer": return T01INTEGER;
		case "Number": return T02NUMBER;
		case "String": return T03STRING;
		// -1 keeps an unknown name apart from T00ANY, which is 0.
		default: return -1;
		}
	}

	public static boolean isInteger(final int x) {
		return T01INTEGER == (x & TYPE_MASK);
	}

	/**
	 * @return an Integer or a Number.
	 */
	public static boolean isNumber(final int x) {
		return isInteger(x) || T02NUMBER == (x & TYPE_MASK);
	}

	public static boolean isString(final int x) {
		return T03STRING == (x & TYPE_MASK);
	}

	public static boolean isArray(final int x) {
		return 0 != (x & ARRAY);
	}

	public static boolean isVarArgs(final int x) {
		return 0 != (x & VARARGS);
	}

	public static boolean isReference(final int x) {
		return 0 != (x & REFERENCE);
	}
}
