package plus.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.concurrent.AtomicNumber;
import plus.runtime.RunHelper;

/**
 * Conversions between script values and numbers.
 */
public final class NumHelper {
	/**
	 * Optional blanks and sign, then digits with an optional fraction or a bare fraction, then an
	 * optional exponent. "1.5e3x" reads as 1500.
	 */
	private static final Pattern RX_LEADING_NUMBER = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	/**
	 * No plus sign, exponent, leading dot or blanks, so " 5" and "+5" stay text.
	 */
	private static final Pattern RX_PLAIN_NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	private NumHelper() {
	}

	/**
	 * An integral value becomes Integer (or Long), any other Double; an AtomicNumber is unwrapped.
	 */
	public static Number normalise(final Number x) {
		if (x instanceof AtomicNumber) return (Number) ((AtomicNumber) x).getAtom();
		if (x instanceof Integer) return x;
		final double d = x.doubleValue();
		// NaN fails the rint test because NaN never equals itself, so it stays Double.
		if (d == Math.rint(d) && !Double.isInfinite(d)) {
			if (Integer.MIN_VALUE <= d && Integer.MAX_VALUE >= d) return Integer.valueOf((int) d);
			// Strict bounds: (double) Long.MAX_VALUE rounds up to 2^63, past the long range, so
			// that value stays Double.
			if (Long.MIN_VALUE < d && Long.MAX_VALUE > d) return Long.valueOf((long) d);
		}
		return Double.valueOf(d);
	}

	/**
	 * null is 0, a Boolean 1 or 0, a text its leading number ("12ab" is 12, "x" is 0).
	 */
	public static double doubleValue(final Object x) {
		if (x instanceof Number) return ((Number) x).doubleValue();
		if (x instanceof Boolean) return ((Boolean) x).booleanValue() ? 1 : 0;
		if (null == x) return 0;
		final Matcher m = RX_LEADING_NUMBER.matcher(x.toString());
		// The match may begin with blanks.
		return m.find() ? Double.parseDouble(m.group().trim()) : 0;
	}

	/**
	 * @return the text is a number alone, blanks aside.
	 */
	public static boolean isNumeric(final String x) {
		final Matcher m = RX_LEADING_NUMBER.matcher(x);
		return m.find() && x.substring(m.end()).isBlank();
	}

	public static int intValue(final Object x) {
		return x instanceof Number ? ((Number) x).intValue() : (int) doubleValue(x);
	}

	public static Number numberValue(final Object x) {
		return normalise(x instanceof Number ? (Number) x : Double.valueOf(doubleValue(x)));
	}

	/**
	 * @return a Number where the text is exactly how that number prints, else the text unchanged.
	 */
	public static Object toStringNumber(final String x) {
		if (null == x || !RX_PLAIN_NUMBER.matcher(x).matches()) return x;
		final Number n = normalise(Double.valueOf(x));
		// Only a number whose printed form equals the text is returned. Text that printing would
		// rewrite stays text.
		return x.equals(RunHelper.toString(null, n)) ? n : x;
	}
}
