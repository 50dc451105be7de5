package plus.lex;

import java.util.Arrays;

/**
 * The nodes of the syntax tree, as the evaluator reads them.
 */
public final class Node {
	/**
	 * The script line of the nodes made next, kept by the parser.
	 */
	static int currentLine;

	private Node() {
	}

	public abstract static class Root {
		/**
		 * Set at construction from currentLine, which Parser.next moves to the line of the token
		 * it has just taken.
		 */
		public final int lineNumber = currentLine;
	}

	/**
	 * A variable, with an index for an array element or a field ($ with its number).
	 */
	public static class YyVariable extends Root {
		public final String name;
		public final Object[] index;

		public YyVariable(final String name, final Object[] index) {
			this.name = name;
			this.index = index;
		}

		@Override
		public String toString() {
			// A variable without an index prints as its bare name.
			if (null == index) return name;
			final LexArray<Object> x = new LexArray<>();
			x.addAll(Arrays.asList(index));
			// An element prints as its name followed by the index joined with commas in brackets.
			return x.mkString(name + "[", ",", "]");
		}
	}

	/**
	 * A plain name: a variable, a parameter or a declared one (id SymVAL, SymVAR).
	 */
	public static final class NAME extends YyVariable {
		public final Keyword id;
		public final int nType;

		public NAME(final Keyword id, final String name, final int nType) {
			// A NAME never has an index.
			super(name, null);
			this.id = id;
			this.nType = nType;
		}
	}

	public abstract static class YyeValue extends Root {
		public final String name;

		YyeValue(final String name) {
			this.name = name;
		}
	}

	/** ! and truth */
	public static final class B00l extends YyeValue {
		public final Object expr;

		public B00l(final String name, final Object expr) {
			super(name);
			this.expr = expr;
		}
	}

	/** comparisons, || &&, in, ~, is, as and ranges */
	public static final class Comp extends YyeValue {
		/**
		 * For a range pattern, name is the range's number as text ("1", "2", ...), and this number
		 * is unique within one parse.
		 */
		public final Object left, right;

		public Comp(final String name, final Object left, final Object right) {
			super(name);
			this.left = left;
			this.right = right;
		}
	}

	/** ++ +- -- -+ and unary plus (NUMBER) */
	public static final class IncDec extends YyeValue {
		/**
		 * name is "++" or "--" before the variable, "+-" after it for x++, "-+" for x--, and
		 * "NUMBER" for unary plus.
		 */
		public final Object expr;

		public IncDec(final String name, final Object expr) {
			super(name);
			this.expr = expr;
		}
	}

	/** arithmetic and bitwise operators */
	public static final class Calc extends YyeValue {
		public final Object left, right;

		public Calc(final String name, final Object left, final Object right) {
			super(name);
			this.left = left;
			this.right = right;
		}
	}

	/** a call of a user or built-in function */
	public static final class Call extends Root {
		public final String name;
		public final Object[] args;

		public Call(final String name, final Object[] args) {
			this.name = name;
			this.args = args;
		}
	}

	/**
	 * A call of a Java method (obj a value, or a NAME of a variable or class) or, with a null obj,
	 * of an awk built-in.
	 */
	public static final class Invoke extends Root {
		public final Object obj;
		public final String name;
		public final Object[] args;

		public Invoke(final Object obj, final String name, final Object[] args) {
			this.obj = obj;
			this.name = name;
			this.args = args;
		}
	}

	/** getline: rid "" (main input), "<" (file), "|" (command) */
	public static final class Getline extends Root {
		public final String rid;
		public final Object filename;
		public final Object[] args;

		public Getline(final String rid, final Object filename, final YyVariable target) {
			this.rid = rid;
			this.filename = filename;
			// The target is kept as the only element of args.
			this.args = new Object[] {target};
		}
	}

	public static final class YyNop extends Root {
		/**
		 * A shared empty statement. It also stands for a missing else and for missing for-clauses.
		 */
		public static final YyNop THIS = new YyNop();
	}

	public abstract static class YyStatement extends Root {
		public final Keyword id;

		YyStatement(final Keyword id) {
			this.id = id;
		}
	}

	public static final class Ass extends YyStatement {
		/**
		 * name is the operator: "=" for a declaration, or the operator as written ("+=", ...) for
		 * an assignment.
		 */
		public final String name;
		public final YyVariable left;
		public final Object right;
		/**
		 * These are the declared type flags, and 0 for a plain assignment.
		 */
		public final int nType;
		public final String typeName;

		public Ass(final Keyword id, final String name, final YyVariable left, final Object right, final int nType, final String typeName) {
			super(id);
			this.name = name;
			this.left = left;
			this.right = right;
			this.nType = nType;
			this.typeName = typeName;
		}
	}

	public static final class If extends YyStatement {
		/**
		 * For SyyQIF this is cc ? left : right. For an if without else, right is YyNop.THIS.
		 */
		public final Object cc, left, right;

		public If(final Keyword id, final Object cc, final Object left, final Object right) {
			super(id);
			this.cc = cc;
			this.left = left;
			this.right = right;
		}
	}

	/** break, continue, next, nextfile, exit, return */
	public static final class Stmt extends YyStatement {
		/**
		 * e is null for break, continue, next and nextfile, and for exit or return without a
		 * value.
		 */
		public final Object e;

		public Stmt(final Keyword id, final Object e) {
			super(id);
			this.e = e;
		}
	}

	public static final class ForIn extends YyStatement {
		/**
		 * The loop key. Its id is SymVAL or SymVAR when it is declared in the loop head.
		 */
		public final NAME e1;
		public final Object e2, stmt;

		public ForIn(final NAME e1, final Object e2, final Object stmt) {
			super(Keyword.SymFOR);
			this.e1 = e1;
			this.e2 = e2;
			this.stmt = stmt;
		}
	}

	public static final class For extends YyStatement {
		/**
		 * A missing first or third clause is YyNop.THIS. A missing condition is the constant 1.
		 */
		public final Object e1, e2, e3, stmt;

		public For(final Object e1, final Object e2, final Object e3, final Object stmt) {
			super(Keyword.SymFOR);
			this.e1 = e1;
			this.e2 = e2;
			this.e3 = e3;
			this.stmt = stmt;
		}
	}

	/** while, and do-while (SymDO) */
	public static final class While extends YyStatement {
		public final Object cc, stmt;

		public While(final Keyword id, final Object cc, final Object stmt) {
			super(id);
			this.cc = cc;
			this.stmt = stmt;
		}
	}

	public static final class Del extends YyStatement {
		public final YyVariable e;

		public Del(final YyVariable e) {
			super(Keyword.SymDELETE);
			this.e = e;
		}
	}

	/** print and printf, with rid "", "&gt;", "&gt;&gt;" or "|" */
	public static final class Print extends YyStatement {
		public final String name, rid;
		public final Object[] args;
		public final Object filename;

		public Print(final String name, final Object[] args, final String rid, final Object filename) {
			// Keyword.of turns the name into SymPRINT or SymPRINTF.
			super(Keyword.of(name));
			this.name = name;
			this.args = args;
			this.rid = rid;
			this.filename = filename;
		}
	}

	public static final class Catch {
		/**
		 * The class names as written (a.b.C), one for each alternative in catch (A | B e).
		 */
		public final String[] claz;
		public final String name;
		public final Object stmt;

		public Catch(final String[] claz, final String name, final Object stmt) {
			this.claz = claz;
			this.name = name;
			this.stmt = stmt;
		}
	}

	public static final class Try extends YyStatement {
		/**
		 * e1 is the try block, e2 the catch clauses in order, and e3 the finally block or
		 * YyNop.THIS.
		 */
		public final Object e1, e3;
		public final Catch[] e2;

		public Try(final Object e1, final Catch[] e2, final Object e3) {
			super(Keyword.SymTRY);
			this.e1 = e1;
			this.e2 = e2;
			this.e3 = e3;
		}
	}

	public static final class Throw extends YyStatement {
		public final Object expr;

		public Throw(final Object expr) {
			super(Keyword.SymTHROW);
			this.expr = expr;
		}
	}

	/** a function definition, which does nothing when run */
	public static class FnI extends YyStatement {
		FnI() {
			super(Keyword.SymFUNCTION);
		}
	}

	public static final class Func extends FnI {
		public final String name;
		public final NAME[] parm;
		public final int argsLength;
		public final Object stmt;

		public Func(final String name, final NAME[] parm, final Object stmt) {
			this.name = name;
			this.parm = parm;
			// The count of declared parameters, varargs included.
			this.argsLength = parm.length;
			this.stmt = stmt;
		}
	}
}
