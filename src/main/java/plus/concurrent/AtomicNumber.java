/*
 * Holds one double in an AtomicReference and changes it through operator strings such as "+", "**"
 * or ">>>", so several threads can update it without locks. Each arithmetic method, from plus and
 * next to bitwiseNegate, calls the instance calculate and returns this. The instance calculate
 * computes through the static double form inside a compare-and-set retry loop. Reads go through
 * getAtom, which normalises the stored Double, and the Number conversions, toString, comparison
 * and character access all build on it.
 */
package plus.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import plus.util.NumHelper;

public class AtomicNumber extends Number implements AtomicInterface, ArrayAccessor<Object, Object> {
	private static final long serialVersionUID = 1L;
	private static final Double DoubleOne = 1.0;
	
	private final AtomicReference<Double> atom = new AtomicReference<>();
	
	public AtomicNumber() {
		atom.set(0.0);
	}
	
	public AtomicNumber(double value) {
		atom.set(value);
	}
	
	public AtomicNumber(Number value) {
		this(value.doubleValue());
	}
	
	/**
	 * Dispatches on the first char only, so "+", "+=", "++" and "+-" all add, while "**" and ">>>"
	 * are told apart by their prefix. Shift and bitwise cases truncate the operands to long (the
	 * shift count to int) first, e.g. 5.7 << 1.9 gives 5 << 1 = 10.
	 */
	private static double calculate(String op, double left, double right) {
		switch (op.charAt(0)) {
		case '=':
			return right;
		case '+':
			return left + right;
		case '-':
			return left - right;
		case '*':
			return op.startsWith("**")? Math.pow(left, right): (left * right);
		case '/':
			return left / right;
		case '%':
			return left % right;
		case '<':
			return ((long)left) << ((int)right);
		case '>':
			return op.startsWith(">>>")? ((long)left) >>> ((int)right): ((long)left) >> ((int)right);
		case '&':
			return ((long)left) & ((long)right);
		case '^':
			return ((long)left) ^ ((long)right);
		case '|':
			return ((long)left) | ((long)right);
		case '~':
			// Ignores right and flips the bits of left, e.g. 5 becomes -6.
			return ~((long)left);
		default:
			throw new IllegalArgumentException(left + " " + op + " " + right);
		}
	}
	
	public static Number calculate(String op, Object left, Object right) {
		return new AtomicNumber(calculate(op, NumHelper.doubleValue(left), NumHelper.doubleValue(right)));
	}
	
	/**
	 * Turns the result of a post-increment or post-decrement back into the old value. With op "+-"
	 * and right 1, 5 is stored as 6 and 5 is returned, and "-+" stores 4 and returns 5. Any other
	 * op returns the new value.
	 */
	public static double postIncDec(String op, double value) {
		if ("+-".equals(op)) return value - 1.0;
		if ("-+".equals(op)) return value + 1.0;
		return value;
	}
	
	@Override
	public double calculate(String op, Object right) {
		double value = NumHelper.doubleValue(right);
		// Assignment stores right as it is, skips the retry loop and returns right.
		if ('=' == op.charAt(0)) {
			setAtom(value);
		} else {
			Double expect;
			double update;
			// Retries until the update is stored over the very value it was computed from; if
			// another thread changed it in between, nothing is stored and the update is computed
			// again.
			do {
				expect = atom.get();
				update = calculate(op, (double) expect, value);
			} while (!atom.compareAndSet(expect, update));
			
			return postIncDec(op, update);
		}
		return value;
	}
	
	@Override
	public Object getAtom() {
		return NumHelper.normalise(atom.get());
	}
	
	@Override
	public void setAtom(Object value) {
		atom.set(NumHelper.doubleValue(value));
	}
	
	@Override
	public final double doubleValue() {
		return NumHelper.doubleValue(getAtom());
	}
	@Override
	public final float floatValue() {
		return (float)doubleValue();
	}
	@Override
	public final int intValue() {
		// Truncates toward zero, as longValue below does, e.g. -2.7 gives -2.
		return (int)doubleValue();
	}
	@Override
	public final long longValue() {
		return (long)doubleValue();
	}
	
	@Override
	public String toString() {
		return getAtom().toString();
	}
	
	public int compareTo(@NotNull Object right) {
		// Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, and equals
		// follows the same rules.
		return Double.compare(NumHelper.doubleValue(getAtom()), NumHelper.doubleValue(right));
	}
	
	@Override
	public boolean equals(Object right) {
		return 0 == compareTo(right);
	}

	@Override
	public int hashCode() {
		// Hashes the same double that equals compares.
		return Double.hashCode(doubleValue());
	}

	@Override
	public Character getAt(Object key) {
		// An index outside the text throws StringIndexOutOfBoundsException.
		return toString().charAt(NumHelper.intValue(key));
	}

	@Override
	public synchronized void putAt(Object key, Object value) {
		// The lock only orders putAt callers among themselves; calculate takes no lock, so the
		// edit below still retries on compare-and-set.
		int p = NumHelper.intValue(key);
		String x = value.toString();
		// Edits the decimal text of the value: a non-empty value is inserted at the index, an
		// empty one deletes the char there, and the result must still parse as a double. As in
		// calculate, the edit is stored only over the value it was made from, else made again.
		Double expect;
		StringBuilder sb;
		do {
			expect = atom.get();
			sb = new StringBuilder(NumHelper.normalise(expect).toString());
			if (!x.isEmpty()) {
				sb.insert(p, x);
			} else {
				sb.deleteCharAt(p);
			}
		} while (!atom.compareAndSet(expect, Double.parseDouble(sb.toString())));
	}

	public Number next() {
		// "++" adds 1 and, not being "+-", keeps the new value; next returns this, not that value.
		calculate("++", DoubleOne);
		return this;
	}

	public Number previous() {
		calculate("--", DoubleOne);
		return this;
	}

	public Number plus(Object value) {
		calculate("+", value);
		return this;
	}

	public Number minus(Object value) {
		calculate("-", value);
		return this;
	}

	public Number multiply(Object value) {
		calculate("*", value);
		return this;
	}

	public Number div(Object value) {
		calculate("/", value);
		return this;
	}

	public Number mod(Number value) {
		calculate("%", value);
		return this;
	}

	public Number power(Number value) {
		calculate("**", value);
		return this;
	}

	public Number leftShift(Number value) {
		calculate("<<", value);
		return this;
	}
	
	public Number rightShift(Number value) {
		calculate(">>", value);
		return this;
	}
	
	public Number rightShiftUnsigned(Number value) {
		calculate(">>>", value);
		return this;
	}

	public Number and(Number value) {
		calculate("&", value);
		return this;
	}

	public Number or(Number value) {
		calculate("|", value);
		return this;
	}

	public Number xor(Number value) {
		calculate("^", value);
		return this;
	}

	public Number bitwiseNegate() {
		// DoubleOne is only a placeholder right operand, since '~' does not use it.
		calculate("~", DoubleOne);
		return this;
	}
}
