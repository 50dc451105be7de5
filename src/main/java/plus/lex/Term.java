package plus.lex;

/**
 * Values in the syntax tree.
 */
public final class Term {
	private Term() {
	}

	/**
	 * A constant, null for an undefined value.
	 */
	public static final class YyValue {
		public final Object value;

		public YyValue(final Object value) {
			this.value = value;
		}

		@Override
		public String toString() {
			// An undefined value, held as null, prints as the text "null".
			return String.valueOf(value);
		}
	}
}
