package plus.lex;

import plus.util.NumHelper;

/**
 * Splits the script into tokens.
 */
final class Lexer {
	/** token kinds besides the operators, which are their own text */
	static final String NAME = "NAME", NUMBER = "NUMBER", STRING = "STRING", ERE = "ERE", NEWLINE = "NEWLINE", EOF = "EOF", KEYWORD = "KEYWORD";
	private static final String[] OPERATORS = {">>>=", ">>>", "...", ">>=", "<<=", "**=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=",
		"^=", "&=", "|=", "==", "!=", "<=", ">=", "!~", "**", "<<", ">>", "{", "}", "(", ")", "[", "]", ";", ",", "+", "-", "*", "/", "%",
		"^", "!", ">", "<", "|", "&", "~", "?", ":", "=", "$", "."};

	static final class Token {
		final String kind, text;
		final Object value;
		final int line;
		/** no blank before this token */
		final boolean glued;

		Token(final String kind, final String text, final Object value, final int line, final boolean glued) {
			this.kind = kind;
			this.text = text;
			this.value = value;
			this.line = line;
			this.glued = glued;
		}

		boolean is(final String x) {
			return x.equals(text);
		}

		@Override
		public String toString() {
			return NEWLINE.equals(kind) ? "newline" : EOF.equals(kind) ? "end of script" : "'" + text + "'";
		}
	}

	private final String src;
	private int pos;
	private int line = 1;
	private Token last;

	Lexer(final String src) {
		this.src = src;
	}

	private Parser.SyntaxError error(final String msg) {
		return new Parser.SyntaxError(line, msg);
	}

	/**
	 * A '/' starts a regular expression unless it follows an operand.
	 */
	private boolean regexAllowed() {
		if (null == last) return true;
		final String k = last.kind;
		if (NAME.equals(k) || NUMBER.equals(k) || STRING.equals(k) || ERE.equals(k)) return false;
		if (KEYWORD.equals(k)) return !"getline".equals(last.text);
		return !(last.is(")") || last.is("]") || last.is("$") || last.is("++") || last.is("--"));
	}

	Token next() {
		boolean glued = true;
		while (pos < src.length()) {
			final char c = src.charAt(pos);
			if (' ' == c || '\t' == c || '\r' == c) {
				pos++;
			} else if ('\\' == c && pos + 1 < src.length() && '\n' == src.charAt(pos + 1)) {
				pos += 2;
				line++;
			} else if ('#' == c) {
				while (pos < src.length() && '\n' != src.charAt(pos)) pos++;
			} else break;
			glued = false;
		}
		last = scan(glued);
		return last;
	}

	private Token token(final String kind, final String text, final Object value, final boolean glued) {
		return new Token(kind, text, value, line, glued);
	}

	private Token scan(final boolean glued) {
		if (pos >= src.length()) return token(EOF, "", null, glued);
		final int start = pos;
		final char c = src.charAt(pos);
		if ('\n' == c) {
			final Token t = token(NEWLINE, "\n", null, glued);
			pos++;
			line++;
			return t;
		}
		if (Character.isDigit(c) || ('.' == c && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
			while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
			if (pos < src.length() && '.' == src.charAt(pos) && !src.startsWith("...", pos)) {
				pos++;
				while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
			}
			if (pos < src.length() && 'e' == Character.toLowerCase(src.charAt(pos))) {
				int p = pos + 1;
				if (p < src.length() && ('+' == src.charAt(p) || '-' == src.charAt(p))) p++;
				if (p < src.length() && Character.isDigit(src.charAt(p))) {
					while (p < src.length() && Character.isDigit(src.charAt(p))) p++;
					pos = p;
				}
			}
			final String x = src.substring(start, pos);
			return token(NUMBER, x, NumHelper.normalise(Double.valueOf(x)), glued);
		}
		if (Character.isLetter(c) || '_' == c) {
			while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || '_' == src.charAt(pos))) pos++;
			final String x = src.substring(start, pos);
			return token(null == Keyword.of(x) ? NAME : KEYWORD, x, Keyword.of(x), glued);
		}
		if ('"' == c) {
			final String x = string();
			return token(STRING, src.substring(start, pos), x, glued);
		}
		if ('/' == c && regexAllowed()) {
			final String x = regex();
			return token(ERE, src.substring(start, pos), x, glued);
		}
		for (String op: OPERATORS) {
			if (src.startsWith(op, pos)) {
				pos += op.length();
				return token(op, op, null, glued);
			}
		}
		throw error("unexpected character '" + c + "'");
	}

	private String string() {
		final StringBuilder sb = new StringBuilder();
		for (pos++; ; pos++) {
			if (pos >= src.length() || '\n' == src.charAt(pos)) throw error("unterminated string");
			char c = src.charAt(pos);
			if ('"' == c) {
				pos++;
				return sb.toString();
			}
			if ('\\' == c && pos + 1 < src.length()) {
				c = src.charAt(++pos);
				final int i = "ntrbfva\"/\\".indexOf(c);
				if (0 <= i) {
					sb.append("\n\t\r\b\f\u000b\u0007\"/\\".charAt(i));
				} else if ('0' <= c && '7' >= c) {
					int n = 0, k = 0;
					for (; 3 > k && pos < src.length() && '0' <= src.charAt(pos) && '7' >= src.charAt(pos); k++) n = n * 8 + src.charAt(pos++) - '0';
					pos--;
					sb.append((char) n);
				} else if ('\n' == c) {
					line++;
				} else {
					// Kept as written, so "\." reaches a regular expression as is.
					sb.append('\\').append(c);
				}
			} else sb.append(c);
		}
	}

	private String regex() {
		final StringBuilder sb = new StringBuilder();
		boolean inClass = false;
		for (pos++; ; pos++) {
			if (pos >= src.length() || '\n' == src.charAt(pos)) throw error("unterminated regular expression");
			final char c = src.charAt(pos);
			if ('/' == c && !inClass) {
				pos++;
				return sb.toString();
			}
			if ('\\' == c && pos + 1 < src.length()) {
				final char d = src.charAt(++pos);
				// "\/" is a slash; other escapes go to the regular expression.
				if ('/' != d) sb.append('\\');
				sb.append(d);
				continue;
			}
			if ('[' == c) inClass = true;
			else if (']' == c) inClass = false;
			sb.append(c);
		}
	}
}
