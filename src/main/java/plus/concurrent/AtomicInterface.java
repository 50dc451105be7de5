package plus.concurrent;

/**
 * A value updated in place by the script's operators.
 */
public interface AtomicInterface {
	/**
	 * Applies op with right to the held value and returns the result as a double.
	 */
	double calculate(String op, Object right);

	Object getAtom();

	void setAtom(Object value);
}
