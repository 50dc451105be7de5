/*
 * Turns script text into a syntax tree by recursive descent: parse lexes the whole script into a
 * token list first, then the expression methods call each other from the lowest precedence (expr)
 * down to operand. All methods share one cursor, pos, into that list; next advances it and copies
 * the token's line into Node.currentLine, so every node built afterwards records that line.
 * Several places save pos and restore it to back out of a lookahead. The inPrint flag makes '>',
 * '>>' and '|' end a print argument instead of acting as operators, and regexNodes marks bare
 * regular expressions so that argument lists and '~' can unwrap them to their pattern.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a script into the syntax tree that the evaluator walks.
 */
public final class Parser {
	/** built-ins that live in RunHelper and RegExp, run as Invoke */
	private static final List<String> INVOKES = Arrays.asList("length", "substr", "index", "split", "sprintf", "match", "system", "sleep", "strftime");
	/** built-ins of the evaluator, run as Call like user functions */
	private static final List<String> CALLS = Arrays.asList("gsub", "sub", "int", "double", "float", "long", "assertEquals", "assertTrue");
	/**
	 * Only a left side that parsed to a YyVariable turns one of these into an assignment;
	 * otherwise the operator token is left unread.
	 */
	private static final List<String> ASSIGNS = Arrays.asList("=", "+=", "-=", "*=", "/=", "%=", "**=", "<<=", ">>=", ">>>=", "&=", "|=", "^=");
	/**
	 * Inside print, '>' is left out of this set by comparison() so that it can act as a redirect.
	 */
	private static final List<String> COMPARES = Arrays.asList("<", "<=", "!=", "==", ">", ">=");

	/**
	 * A syntax error, with the script line.
	 */
	public static final class SyntaxError extends IllegalStateException {
		private static final long serialVersionUID = 1L;

		SyntaxError(final int line, final String msg) {
			// The line comes from the token the parser had reached, not from where the bad
			// construct began.
			super("syntax error at line " + line + ": " + msg);
		}
	}

	/**
	 * The parsed program.
	 */
	public static final class SyntaxTree {
		/**
		 * These are filled from lists at the end of parse; main holds one node per pattern-action
		 * rule, in script order.
		 */
		public Object[] begin, main, end, global;
		/**
		 * A later function with the same name replaces the earlier one.
		 */
		public final Map<String, Node.Func> func = new HashMap<>();
		/**
		 * Declaration order is kept; array declarations are recorded here but get no entry in
		 * global.
		 */
		public final Map<String, Integer> globalValues = new LinkedHashMap<>();
		/** simple class name to full name */
		public final Map<String, String> imports = new HashMap<>();
		public String[] source;
	}

	/**
	 * Always ends with the EOF token, and next never moves past it, so peek always has a token to
	 * return.
	 */
	private final List<Lexer.Token> tokens = new ArrayList<>();
	/**
	 * Keyed by identity, so only the exact Comp nodes built from bare regex tokens are recognised,
	 * never an equal node built elsewhere.
	 */
	private final Map<Object, Boolean> regexNodes = new IdentityHashMap<>();
	private int pos;
	/**
	 * Each range pattern gets the next number as its name: the first becomes "1", the second "2".
	 */
	private int ranges;
	/** print's arguments at top level: '&gt;', '&gt;&gt;' and '|' redirect */
	private boolean inPrint;

	/**
	 * @param script the program text
	 * @return the syntax tree
	 * @throws SyntaxError on a syntax error
	 */
	public SyntaxTree parse(final String script) {
		// The whole token list is built first so that parsing can look ahead and rewind by
		// resetting pos.
		final Lexer lexer = new Lexer(script);
		Lexer.Token t;
		do {
			t = lexer.next();
			tokens.add(t);
		} while (!Lexer.EOF.equals(t.kind));

		final SyntaxTree tree = new SyntaxTree();
		// The -1 limit keeps trailing empty lines, so a script ending in "\n" yields a final empty
		// entry.
		tree.source = script.split("\n", -1);
		final LexArray<Object> begin = new LexArray<>(), main = new LexArray<>(), end = new LexArray<>(), global = new LexArray<>();
		// Newlines and semicolons are skipped before and between top-level items.
		terminators();
		while (!at(Lexer.EOF)) {
			if (accept("BEGIN")) {
				begin.addAll(Arrays.asList(block()));
			} else if (accept("END")) {
				end.addAll(Arrays.asList(block()));
			} else if (accept("function") || accept("func")) {
				final Node.Func fn = function();
				tree.func.put(fn.name, fn);
			} else if (accept("import")) {
				final String name = typeName();
				// The greedy pattern strips everything up to the last dot, so "java.util.List" is
				// stored under "List".
				tree.imports.put(name.replaceFirst("^.*[.]", ""), name);
			} else if (peek().is("val") || peek().is("var")) {
				final Node.Ass x = declaration();
				tree.globalValues.put(x.left.name, x.nType);
				// An array declaration creates no initialising assignment; only its type is
				// recorded above.
				if (!Flags.isArray(x.nType)) global.add(x);
			} else {
				main.add(rule());
			}
			terminators();
		}
		tree.begin = begin.toArray();
		tree.main = main.toArray();
		tree.end = end.toArray();
		tree.global = global.toArray();
		return tree;
	}

	/**
	 * A bare block runs unconditionally; any other rule becomes an If whose else branch does
	 * nothing.
	 */
	private Object rule() {
		if (peek().is("{")) return block();
		Object pattern = expr();
		if (accept(",")) {
			newlines();
			// "/a/, /b/" as the first range becomes Comp("1", /a/ match, /b/ match); newlines are
			// allowed after the comma.
			pattern = new Node.Comp(Integer.toString(++ranges), pattern, expr());
		}
		// A pattern without an action prints with no arguments and no redirect.
		final Object action = peek().is("{") ? block() : new Node.Print("print", new Object[0], "", "");
		return new Node.If(Keyword.SymIF, pattern, action, Node.YyNop.THIS);
	}

	private Node.Func function() {
		final String name = name();
		expect("(");
		final List<Node.NAME> parm = new ArrayList<>();
		while (!accept(")")) {
			// A comma is required before every parameter except the first, and newlines may follow
			// it.
			if (!parm.isEmpty()) expect(",");
			newlines();
			final boolean ref = accept("&");
			final String x = name();
			int flags = ref ? Flags.REFERENCE : 0;
			// A parameter reads as [&] name [...] [[]] [: type]; "&xs..." gives REFERENCE|VARARGS,
			// while "&x" alone is rejected just below.
			if (accept("...")) flags |= Flags.VARARGS;
			else if (ref) throw error("'&' needs a varargs parameter");
			if (accept("[")) {
				expect("]");
				flags |= Flags.ARRAY;
			}
			if (accept(":")) flags |= type();
			parm.add(new Node.NAME(null, x, flags));
		}
		// Newlines are allowed so the body's '{' may start on the next line.
		newlines();
		return new Node.Func(name, parm.toArray(new Node.NAME[0]), block());
	}

	/**
	 * val NAME [: TYPE] = expr, var NAME [: TYPE] [= expr], var NAME[]
	 */
	private Node.Ass declaration() {
		// The caller has only peeked, so this consumes the val or var token itself.
		final Keyword id = next().is("val") ? Keyword.SymVAL : Keyword.SymVAR;
		final String name = name();
		int flags = 0;
		if (accept("[")) {
			expect("]");
			flags = Flags.ARRAY;
		}
		String typeName = "";
		if (accept(":")) {
			// The type's text is read before type() consumes the token.
			typeName = peek().text;
			flags |= type();
		}
		final Object right;
		// val always needs an initialiser; var takes one only when '=' follows.
		if (Keyword.SymVAL == id || peek().is("=")) {
			expect("=");
			right = expr();
		} else {
			// Without an initialiser a number starts at 0, a string at "", and anything else as an
			// undefined YyValue.
			right = Flags.isNumber(flags) ? Integer.valueOf(0) : Flags.isString(flags) ? "" : new Term.YyValue(null);
		}
		return new Node.Ass(id, "=", new Node.NAME(id, name, flags), right, flags, typeName);
	}

	private int type() {
		final Lexer.Token t = next();
		final int x = Flags.typeOf(t.text);
		// Flags.typeOf gives a negative value for a name it does not know.
		if (0 > x) throw error("unknown type " + t);
		return x;
	}

	/*
	 * Statements
	 */

	private Object[] block() {
		// An empty block gives an empty array; separators between statements are skipped by
		// terminators.
		expect("{");
		final LexArray<Object> list = new LexArray<>();
		terminators();
		while (!accept("}")) {
			list.add(statement());
			terminators();
		}
		return list.toArray();
	}

	private Object statement() {
		final Lexer.Token t = peek();
		if (t.is("{")) return block();
		// The ';' is not consumed here; the caller's terminators() skips it.
		if (t.is(";")) return Node.YyNop.THIS;
		if (accept("if")) {
			final Object cc = condition();
			final Object left = statement();
			// The statement separators are read to look for 'else', as in "if (a) b; else c";
			// without it pos is rewound so the caller still sees them.
			final int mark = pos;
			terminators();
			if (accept("else")) {
				newlines();
				return new Node.If(Keyword.SymIF, cc, left, statement());
			}
			pos = mark;
			return new Node.If(Keyword.SymIF, cc, left, Node.YyNop.THIS);
		}
		if (accept("while")) {
			final Object cc = condition();
			return new Node.While(Keyword.SymWHILE, cc, statement());
		}
		if (accept("do")) {
			newlines();
			final Object stmt = statement();
			// Separators are allowed between the body and 'while', as in "do x; while (c)".
			terminators();
			expect("while");
			return new Node.While(Keyword.SymDO, condition(), stmt);
		}
		if (accept("for")) return forStatement();
		if (accept("try")) return tryStatement();
		final Object x = simpleStatement();
		// A simple statement must be followed by ';', '}', a newline or EOF; "a b = 1" fails here.
		if (!endOfStatement()) throw error("unexpected " + peek());
		return x;
	}

	private Object condition() {
		expect("(");
		final Object x = expr();
		expect(")");
		// Newlines after ')' let the body start on the next line.
		newlines();
		return x;
	}

	private Object forStatement() {
		expect("(");
		final int mark = pos;
		final Keyword id = accept("val") ? Keyword.SymVAL : accept("var") ? Keyword.SymVAR : null;
		// "for (k in arr)" is recognised by a name followed by 'in'; otherwise pos is rewound to
		// mark, before any val or var, so simpleStatement reads that as a declaration.
		if (at(Lexer.NAME) && tokens.get(pos + 1).is("in")) {
			final Node.NAME k = new Node.NAME(id, name(), 0);
			expect("in");
			final Object arr = expr();
			expect(")");
			newlines();
			return new Node.ForIn(k, arr, statement());
		}
		pos = mark;
		final Object e1 = peek().is(";") ? Node.YyNop.THIS : simpleStatement();
		expect(";");
		newlines();
		// An empty condition becomes the constant 1, so the loop ends only through a statement
		// inside it.
		final Object e2 = peek().is(";") ? Integer.valueOf(1) : expr();
		expect(";");
		newlines();
		final Object e3 = peek().is(")") ? Node.YyNop.THIS : simpleStatement();
		expect(")");
		newlines();
		return new Node.For(e1, e2, e3, statement());
	}

	private Object tryStatement() {
		newlines();
		final Object e1 = block();
		final List<Node.Catch> catchs = new ArrayList<>();
		Object e3 = Node.YyNop.THIS;
		while (true) {
			// Each try to read another clause starts from mark, so newlines after the last clause
			// are left for the caller.
			final int mark = pos;
			newlines();
			if (accept("catch")) {
				expect("(");
				final LexArray<String> claz = new LexArray<>();
				do {
					claz.add(typeName());
				} while (accept("|"));
				final String name = name();
				expect(")");
				newlines();
				catchs.add(new Node.Catch(claz.moveArray(), name, block()));
			} else if (accept("finally")) {
				newlines();
				e3 = block();
				break;
			} else {
				pos = mark;
				break;
			}
		}
		return new Node.Try(e1, catchs.toArray(new Node.Catch[0]), e3);
	}

	private Object simpleStatement() {
		final Lexer.Token t = peek();
		if (t.is("val") || t.is("var")) return declaration();
		if (t.is("print") || t.is("printf")) return print();
		// These four keywords are matched by the token's Keyword value, not its text.
		for (Keyword k: new Keyword[] {Keyword.SymBREAK, Keyword.SymCONTINUE, Keyword.SymNEXT, Keyword.SymNEXTFILE}) {
			if (k == t.value) {
				next();
				return new Node.Stmt(k, null);
			}
		}
		if (accept("exit") || accept("return")) {
			// t still holds the exit or return token; the expression is optional and omitted when
			// the statement ends here.
			return new Node.Stmt((Keyword) t.value, endOfStatement() ? null : expr());
		}
		if (accept("delete")) {
			final Object x = primary();
			// "delete a[k]" and "delete a" pass; anything that is not a variable fails.
			if (!(x instanceof Node.YyVariable)) throw error("delete needs a variable");
			return new Node.Del((Node.YyVariable) x);
		}
		if (accept("throw")) return new Node.Throw(expr());
		return expr();
	}

	private boolean endOfStatement() {
		final Lexer.Token t = peek();
		return t.is(";") || t.is("}") || at(Lexer.NEWLINE) || at(Lexer.EOF);
	}

	private Object print() {
		final String name = next().text;
		final boolean saved = inPrint;
		// The old value is restored at the end so a nested print inside brackets does not leave
		// the flag changed.
		inPrint = true;
		Object[] args = new Object[0];
		if (!endOfStatement() && !peek().is(">") && !peek().is(">>") && !peek().is("|")) {
			args = exprList();
			// print (a, b) prints a and b.
			if (1 == args.length && args[0] instanceof Node.Call && "INDEX".equals(((Node.Call) args[0]).name)) {
				args = ((Node.Call) args[0]).args;
			}
		}
		String rid = "";
		Object file = "";
		if (peek().is(">") || peek().is(">>") || peek().is("|")) {
			rid = next().text;
			// The target is parsed while inPrint is still true.
			file = concatenation();
		}
		inPrint = saved;
		return new Node.Print(name, args, rid, file);
	}

	/*
	 * Expressions, from the lowest precedence
	 */

	private Object[] exprList() {
		final LexArray<Object> list = new LexArray<>();
		do {
			newlines();
			list.add(expr());
		} while (accept(","));
		return list.toArray();
	}

	/**
	 * @return a list inside brackets, where '&gt;' and '|' are operators again.
	 */
	private Object[] innerList(final String close) {
		final boolean saved = inPrint;
		// Inside brackets '>' and '|' are operators again, so "print (a > b)" prints a comparison.
		inPrint = false;
		newlines();
		final Object[] list = peek().is(close) ? new Object[0] : exprList();
		newlines();
		expect(close);
		inPrint = saved;
		return list;
	}

	private Object expr() {
		final Object left = ternary();
		if (ASSIGNS.contains(peek().text) && left instanceof Node.YyVariable) {
			final String op = next().text;
			newlines();
			// Recursing into expr makes assignment right-associative: "a = b = 1" gives Ass(a,
			// Ass(b, 1)).
			return new Node.Ass(Keyword.SyyASSIGN, op, (Node.YyVariable) left, expr(), 0, "");
		}
		return left;
	}

	private Object ternary() {
		final Object cc = or();
		if (!accept("?")) return cc;
		newlines();
		final Object left = expr();
		newlines();
		expect(":");
		newlines();
		// Both branches are full expressions, so "a ? b : c ? d : e" nests to the right.
		return new Node.If(Keyword.SyyQIF, cc, left, expr());
	}

	private Object or() {
		Object x = and();
		while (accept("||")) {
			newlines();
			x = new Node.Comp("||", x, and());
		}
		return x;
	}

	private Object and() {
		Object x = in();
		while (accept("&&")) {
			newlines();
			x = new Node.Comp("&&", x, in());
		}
		return x;
	}

	private Object in() {
		Object x = match();
		while (accept("in")) {
			// The right side must be a plain name, as in "k in arr" or "(i, j) in arr".
			x = new Node.Comp("in", x, new Node.NAME(null, name(), 0));
		}
		return x;
	}

	private Object match() {
		Object x = bitOr();
		while (peek().is("~") || peek().is("!~")) {
			final String op = next().text;
			// A bare regex on the right is unwrapped to its pattern, so "s ~ /x/" matches s rather
			// than $0.
			x = new Node.Comp(op, x, regex(bitOr()));
		}
		return x;
	}

	private Object bitOr() {
		Object x = bitXor();
		while (!inPrint && peek().is("|")) {
			next();
			// "\"cmd\" | getline line" becomes Getline("|", "cmd", line); inside print the loop
			// does not run at all.
			if (accept("getline")) {
				x = new Node.Getline("|", x, getlineTarget());
			} else {
				x = new Node.Calc("|", x, bitXor());
			}
		}
		return x;
	}

	private Object bitXor() {
		Object x = bitAnd();
		while (accept("^")) {
			x = new Node.Calc("^", x, bitAnd());
		}
		return x;
	}

	private Object bitAnd() {
		Object x = comparison();
		while (accept("&")) {
			x = new Node.Calc("&", x, comparison());
		}
		return x;
	}

	private Object comparison() {
		final Object x = concatenation();
		final Lexer.Token t = peek();
		// At most one comparison is taken per level, so "a < b < c" leaves the second '<' unread.
		if (COMPARES.contains(t.text) && !(inPrint && t.is(">"))) {
			next();
			return new Node.Comp(t.text, x, concatenation());
		}
		if (accept("is") || accept("as")) {
			// t still holds the 'is' or 'as' token, and the right side is a dotted type name
			// string.
			return new Node.Comp(t.text, x, typeName());
		}
		return x;
	}

	private Object concatenation() {
		final Object x = shift();
		// Juxtaposed operands become one cat_ call: "a b c" gives cat_(a, b, c).
		if (!startsOperand()) return x;
		final LexArray<Object> list = new LexArray<>();
		list.add(x);
		while (startsOperand()) list.add(shift());
		return new Node.Call("cat_", list.toArray());
	}

	private boolean startsOperand() {
		final Lexer.Token t = peek();
		if (at(Lexer.NAME) || at(Lexer.NUMBER) || at(Lexer.STRING) || at(Lexer.ERE)) return true;
		// '-' and '!' do not start an operand, so "a -1" is a subtraction, not a concatenation.
		return t.is("$") || t.is("(") || t.is("++") || t.is("--");
	}

	private Object shift() {
		Object x = additive();
		while (peek().is("<<") || (peek().is(">>") && !inPrint) || peek().is(">>>")) {
			final String op = next().text;
			x = new Node.Calc(op, x, additive());
		}
		return x;
	}

	private Object additive() {
		Object x = multiplicative();
		while (peek().is("+") || peek().is("-")) {
			final String op = next().text;
			x = new Node.Calc(op, x, multiplicative());
		}
		return x;
	}

	private Object multiplicative() {
		Object x = unary();
		while (peek().is("*") || peek().is("/") || peek().is("%")) {
			final String op = next().text;
			x = new Node.Calc(op, x, unary());
		}
		return x;
	}

	private Object unary() {
		if (accept("!")) return new Node.B00l("!", unary());
		// Unary minus is built as 0 - x, and '~' as Calc("~", x, 0) with an unused 0.
		if (accept("-")) return new Node.Calc("-", 0, unary());
		if (accept("+")) return new Node.IncDec("NUMBER", unary());
		if (accept("~")) return new Node.Calc("~", unary(), 0);
		return power();
	}

	private Object power() {
		final Object x = postfix();
		// The right operand comes from unary, so "2**3**2" is 2**(3**2) = 512 and "-2**2" is
		// -(2**2) = -4.
		if (accept("**")) return new Node.Calc("**", x, unary());
		return x;
	}

	private Object postfix() {
		final Object x = primary();
		if (x instanceof Node.YyVariable && (peek().is("++") || peek().is("--"))) {
			// x++ is tagged "+-" and x-- "-+"; after a non-variable the '++' is left unread.
			return new Node.IncDec(next().is("++") ? "+-" : "-+", x);
		}
		return x;
	}

	private Object primary() {
		Object x = operand();
		// Calls of Java methods: value.method(args)
		while (peek().is(".") && tokens.get(pos + 1).kind.equals(Lexer.NAME)) {
			next();
			final String method = name();
			x = new Node.Invoke(x, method, args());
		}
		return x;
	}

	private Object operand() {
		final Lexer.Token t = next();
		if (at(t, Lexer.NUMBER)) return t.value;
		if (at(t, Lexer.STRING)) return t.value;
		if (at(t, Lexer.ERE)) {
			// Alone, a regular expression matches $0.
			final Object x = new Node.Comp("~", field0(), t.value);
			regexNodes.put(x, Boolean.TRUE);
			return x;
		}
		if (t.is("$")) {
			// "$++i" is handled by prefix, while "$NF" and "$(i+1)" go through primary.
			final Object x = peek().is("++") || peek().is("--") ? prefix(next()) : primary();
			return new Node.YyVariable("$", new Object[] {x});
		}
		if (t.is("++") || t.is("--")) return prefix(t);
		if (t.is("(")) {
			final Object[] list = innerList(")");
			if (0 == list.length) throw error("empty ()");
			// One expression in parentheses is itself; several become an INDEX call for print and
			// 'in'.
			return 1 == list.length ? list[0] : new Node.Call("INDEX", list);
		}
		if (t.is("getline")) {
			final Node.YyVariable target = getlineTarget();
			// The target comes before '<', as in "getline line < file"; without '<' the main input
			// is read.
			if (accept("<")) return new Node.Getline("<", primary(), target);
			return new Node.Getline("", "", target);
		}
		if (at(t, Lexer.NAME)) return name(t);
		throw new SyntaxError(t.line, "unexpected " + t);
	}

	private Object prefix(final Lexer.Token op) {
		final Object x = primary();
		if (!(x instanceof Node.YyVariable)) throw error(op + " needs a variable");
		return new Node.IncDec(op.text, x);
	}

	private Object name(final Lexer.Token t) {
		final String name = t.text;
		if (INVOKES.contains(name)) {
			// length is the only built-in here that may omit its parentheses.
			if ("length".equals(name) && !peek().is("(")) return new Node.Invoke(null, name, new Object[0]);
			return new Node.Invoke(null, name, args());
		}
		// A call is made when the '(' token's glued flag is set or the name is a built-in listed
		// in CALLS.
		if (peek().is("(") && (peek().glued || CALLS.contains(name))) return new Node.Call(name, args());
		if (accept("[")) return new Node.YyVariable(name, innerList("]"));
		// A dotted name before a method call names a class: a.b.C.method(args)
		final StringBuilder path = new StringBuilder(name);
		int p = pos;
		while (tokens.get(p).is(".") && at(tokens.get(p + 1), Lexer.NAME) && tokens.get(p + 2).is(".")) p += 2;
		if (p > pos && at(tokens.get(p + 1), Lexer.NAME) && tokens.get(p + 2).is("(")) {
			while (pos < p) {
				next();
				path.append('.').append(next().text);
			}
		}
		return new Node.NAME(null, path.toString(), 0);
	}

	/**
	 * @return the arguments of a call; a regular expression argument is its text.
	 */
	private Object[] args() {
		expect("(");
		final Object[] list = innerList(")");
		// A bare regex argument is passed as its pattern, so split(s, a, /,/) gets the regex, not
		// a $0 match.
		for (int i = 0; list.length > i; i++) list[i] = regex(list[i]);
		return list;
	}

	private Object regex(final Object x) {
		// Only nodes recorded by operand are unwrapped; anything else is returned as it is.
		return regexNodes.containsKey(x) ? ((Node.Comp) x).right : x;
	}

	private Node.YyVariable getlineTarget() {
		// A name or '$' starts an explicit target; otherwise getline reads into $0.
		if (at(Lexer.NAME) || peek().is("$")) {
			final Object x = primary();
			if (x instanceof Node.YyVariable) return (Node.YyVariable) x;
			throw error("getline needs a variable");
		}
		return field0();
	}

	private static Node.YyVariable field0() {
		return new Node.YyVariable("$", new Object[] {0});
	}

	/*
	 * Tokens
	 */

	private Lexer.Token peek() {
		return tokens.get(pos);
	}

	private Lexer.Token next() {
		final Lexer.Token t = tokens.get(pos);
		// Nodes built after this token get its line.
		Node.currentLine = t.line;
		if (!at(t, Lexer.EOF)) pos++;
		return t;
	}

	private boolean at(final String kind) {
		return at(peek(), kind);
	}

	private static boolean at(final Lexer.Token t, final String kind) {
		return kind.equals(t.kind);
	}

	private boolean accept(final String text) {
		if (peek().is(text)) {
			next();
			return true;
		}
		return false;
	}

	private void expect(final String text) {
		if (!accept(text)) throw error("expected '" + text + "' but found " + peek());
	}

	private String name() {
		// Only a NAME token is accepted, so a keyword token fails here.
		if (!at(Lexer.NAME)) throw error("expected a name but found " + peek());
		return next().text;
	}

	/**
	 * @return a dotted name: a.b.C
	 */
	private String typeName() {
		// Reads name(.name)*, such as "java.util.List".
		final StringBuilder sb = new StringBuilder(name());
		while (accept(".")) sb.append('.').append(name());
		return sb.toString();
	}

	private void newlines() {
		while (at(Lexer.NEWLINE)) next();
	}

	private void terminators() {
		while (at(Lexer.NEWLINE) || peek().is(";")) next();
	}

	private SyntaxError error(final String msg) {
		// Reports the line of the token not yet consumed.
		return new SyntaxError(peek().line, msg);
	}
}
