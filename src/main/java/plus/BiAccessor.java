package plus;

import plus.concurrent.AtomicNumber;
import plus.variable.Frame;

/**
 * Variable access for the evaluator.
 */
public abstract class BiAccessor extends BiBase {
	/**
	 * Every static accessor below reads and writes variables through this one frame.
	 */
	protected static final Frame _VARIABLES = Frame.getInstance();

	/**
	 * Sets a global variable.
	 */
	public static void _GLOBALS(final String name, final Object value) {
		Frame.GLOBALS.put(name, value);
	}

	public static Object _getRefValue(final String name, final String index) {
		return _VARIABLES._getRefVar(name, index);
	}

	/**
	 * @return the value stored.
	 */
	public static Object _putRefValue(final String name, final String index, final Object value) {
		// Returning the stored value lets an assignment be used inside a larger expression.
		_VARIABLES._putRefVar(name, index, value);
		return value;
	}

	/**
	 * @return a Number as a new AtomicNumber, else the value.
	 */
	public static Object _cloneAtom(final Object x) {
		// Wrapping a Number gives the holder its own AtomicNumber, so later in-place updates never
		// reach the source value.
		return x instanceof Number ? new AtomicNumber((Number) x) : x;
	}

	/**
	 * @return an AtomicNumber as its plain value, else the value.
	 */
	public static Object _strip(final Object x) {
		return x instanceof AtomicNumber ? ((AtomicNumber) x).getAtom() : x;
	}
}
