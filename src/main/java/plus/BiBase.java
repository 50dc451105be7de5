package plus;

import java.util.Map;
import java.util.Objects;

import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;
import plus.util.NumHelper;

/**
 * The built-in helpers that the evaluator calls.
 */
public abstract class BiBase {
	protected static final Object[] EMPTY_ARRAY = {};

	/**
	 * Calls a Java method; a Class as obj calls a static one.
	 */
	public static Object _invoke(final Object obj, final String name, final Object[] args) {
		return Reflection.invoke(obj, name, args);
	}

	public static boolean isNil(final Object x) {
		return null == x;
	}

	/**
	 * @return not null, not "", not an empty array.
	 */
	public static boolean exists(final Object x) {
		// An array counts only by its length, so an array of nulls or empty strings still exists.
		if (x instanceof Object[]) return 0 != ((Object[]) x).length;
		return null != x && !"".equals(x);
	}

	/**
	 * @return the truth of a value: null, "", 0 and false are false.
	 */
	public static boolean _if(final Object x) {
		if (x instanceof Boolean) return (Boolean) x;
		// Any number whose double is 0, including -0.0, is false; NaN is true because NaN != 0.
		if (x instanceof Number) return 0 != ((Number) x).doubleValue();
		// Other values go by their text, so the string "0" is true, unlike the number 0.
		return null != x && !"".equals(x.toString());
	}

	private static boolean isNumeric(final Object x) {
		// null counts as numeric, so an unset value compares as a number against a real number.
		return null == x || x instanceof Number || x instanceof Boolean || NumHelper.isNumeric(x.toString());
	}

	/**
	 * Compares as numbers when both are numbers or one is and the other looks like one, else as
	 * text; ~ and !~ match a regular expression.
	 */
	public static boolean _if(final String op, final Object left, final Object right) {
		final String l = RunHelper.toString(null, left);
		if ("~".equals(op) || "!~".equals(op)) {
			// The find result is compared with whether op is ~, so !~ inverts it; find matches
			// anywhere in the left text.
			return "~".equals(op) == RegExp.compile(RunHelper.toString(null, right)).matcher(l).find();
		}
		final boolean ln = left instanceof Number || left instanceof Boolean;
		final boolean rn = right instanceof Number || right instanceof Boolean;
		// At least one side must be a real Number or Boolean, so two numeric-looking strings
		// compare as text: "10" < "9" is true.
		final int c = (ln || rn) && isNumeric(left) && isNumeric(right)
				? Double.compare(NumHelper.doubleValue(left), NumHelper.doubleValue(right))
				: l.compareTo(RunHelper.toString(null, right));
		switch (op) {
		case "==": return 0 == c;
		case "!=": return 0 != c;
		case "<": return 0 > c;
		case "<=": return 0 >= c;
		case ">": return 0 < c;
		case ">=": return 0 <= c;
		default: throw new IllegalArgumentException(op);
		}
	}

	/**
	 * @return the index is in the array.
	 */
	public static boolean _in(final Object arr, final Object index) {
		// A Map is asked with the index exactly as given, with no string conversion here.
		if (arr instanceof Map) return ((Map<?, ?>) arr).containsKey(index);
		if (arr instanceof Object[]) {
			// For an array the index becomes an int and must lie in 0..length-1.
			final int i = NumHelper.intValue(index);
			return 0 <= i && ((Object[]) arr).length > i;
		}
		return false;
	}

	public static boolean _is(final Object x, final String className) {
		return classForName(className).isInstance(x);
	}

	public static Class<?> classForName(final String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked exception is wrapped so callers need not declare it.
			throw new IllegalArgumentException("class not found: " + name, e);
		}
	}

	public static String _cat(final Object[] vals) {
		return RunHelper.concat("", null, vals);
	}

	/**
	 * @return the values joined by SUBSEP.
	 */
	public static String _index(final Object[] vals) {
		return RunHelper.concat(BuiltInVar.SUBSEP.toString(), null, vals);
	}

	public static Double _double(final Object x) {
		return NumHelper.doubleValue(x);
	}

	public static Float _float(final Object x) {
		return (float) NumHelper.doubleValue(x);
	}

	public static Long _long(final Object x) {
		// The cast truncates toward zero: 3.9 gives 3, -3.9 gives -3; NaN gives 0, and values
		// beyond the long range clamp to its limits.
		return (long) NumHelper.doubleValue(x);
	}

	/**
	 * @return the value truncated toward zero.
	 */
	public static Number _int(final Object x) {
		return NumHelper.normalise(_long(x));
	}

	public static int gsub(final Object[] vals) {
		return RegExp.gsub(vals);
	}

	public static int sub(final Object[] vals) {
		return RegExp.sub(vals);
	}

	/**
	 * @param line the script line, for the error
	 * @param vals expected, actual
	 */
	public static Object assertEquals(final int line, final Object[] vals) {
		final Object expected = vals[0], actual = vals[1];
		// Two Numbers compare by double value, so 3 equals 3.0; any other pair must have equal
		// text forms.
		final boolean bo = expected instanceof Number && actual instanceof Number
				? NumHelper.doubleValue(expected) == NumHelper.doubleValue(actual)
				: Objects.equals(RunHelper.toString(null, expected), RunHelper.toString(null, actual));
		if (!bo) throw new AssertionError("line " + line + ": expected <" + RunHelper.toString(null, expected) + "> but was <" + RunHelper.toString(null, actual) + ">");
		// Returning 1 lets a passing assertion serve as a true value.
		return 1;
	}

	public static Object assertTrue(final int line, final Object[] vals) {
		if (!_if(vals[0])) throw new AssertionError("line " + line + ": expected <true> but was <" + RunHelper.toString(null, vals[0]) + ">");
		return 1;
	}
}
