package plus.variable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import plus.util.NumHelper;

/**
 * Wraps one value and exposes it both as a number and as text.
 */
public class DelegateVar extends Number implements CharSequence {
	private static final long serialVersionUID = 1L;

	private volatile Object obj;

	public DelegateVar(final Object x) {
		// Disable DelegateVar of DelegateVar.
		obj = unwrap(x);
	}

	private static Object unwrap(final Object x) {
		// Unwraps repeatedly, so nested wrappers always collapse to the innermost value.
		return x instanceof DelegateVar ? unwrap(((DelegateVar) x).apply()) : x;
	}

	public final Object apply() {
		return obj;
	}

	@Override
	public final char charAt(final int index) {
		return toString().charAt(index);
	}

	@Override
	public final double doubleValue() {
		// All integer and float conversions go through this double, so they truncate toward zero.
		return NumHelper.doubleValue(obj);
	}

	@Override
	public final boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// Only exact same-class instances can be equal, matching the hash taken from the wrapped
		// value.
		if (null == other || getClass() != other.getClass()) {
			return false;
		}
		final DelegateVar that = (DelegateVar) other;
		return Objects.equals(obj, that.obj);
	}

	@Override
	public final float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public final int hashCode() {
		return null == obj ? 0 : obj.hashCode();
	}

	@Override
	public final int intValue() {
		return (int) doubleValue();
	}

	@Override
	public final int length() {
		return toString().length();
	}

	@Override
	public final long longValue() {
		return (long) doubleValue();
	}

	/**
	 * @param start index, including.
	 * @param end   index, excluding.
	 */
	@Override
	public final CharSequence subSequence(final int start, final int end) {
		return toString().subSequence(start, end);
	}

	@Override
	@NotNull
	public final String toString() {
		// The text of a null value is "", and so the text methods built on it see an empty text.
		return null == obj ? "" : obj.toString();
	}

	/**
	 * Returns the unwrapped value actually stored, not the argument.
	 */
	public Object update(final Object x) {
		// Disable DelegateVar of DelegateVar.
		obj = unwrap(x);
		return obj;
	}


}
