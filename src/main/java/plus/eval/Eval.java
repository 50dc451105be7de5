/*
 * Runs a parsed program tree the way an awk-like interpreter does. execute first sets up globals,
 * then runs the BEGIN rules, then the main rules once per input record across each input file,
 * then the END rules, and turns exit, uncaught errors and cleanup into an exit code. eval is the
 * central dispatcher. It unwraps array nodes and returns literal values as they are. It hands
 * expressions to yyeValue and statements to yyStatement, and the superclasses supply variables,
 * calls and assignment. Loops and control flow use exceptions: break, continue, next and exit are
 * thrown by statements and caught here at the right level.
 */
package plus.eval;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.lex.Parser;
import plus.lex.Term;
import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.util.NumHelper;
import plus.variable.Frame;

public final class Eval extends EvalAssign {
	/**
	 * Operator names made only of digits are sent to _p2p instead of the ordinary comparison.
	 */
	private static final Pattern RX_INT_NUMBER = Pattern.compile("^\\d+$");
	/**
	 * Step of 1, used to advance NR and FNR and as the operand of increment and decrement.
	 */
	private static final Integer C_INTEGER1 = 1;
	/**
	 * Static, so every interpreter instance shares it and the 'as' warning is printed at most once
	 * per JVM.
	 */
	private static boolean appliedAsMessage = false;

	public Eval(final Parser.SyntaxTree tree) {
		sTree = tree;
	}

	/**
	 * Execute
	 *
	 * @param args command line args for ARGV
	 * @return exit code
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public int execute(final String[] args) throws Throwable {
		/**
		 * Global definition.
		 */
		_GLOBALS("false", Boolean.FALSE);
		_GLOBALS("true", Boolean.TRUE);

		// While this flag is set, assignStmt does not turn val/var declarations into locals, so
		// declarations in the global block create globals.
		isGlobalDef = true;
		for (Map.Entry<String, Integer> x: sTree.globalValues.entrySet()) {
			final String key = x.getKey();
			
			// Array globals get an empty array; scalar globals are assigned null through the
			// normal '=' path.
			if (Flags.isArray(x.getValue())) _VARIABLES._allocArray(key);
			else _putValue(key, null, "=", 0);
		}
		if (exists(sTree.global)) {
			eval(sTree.global);
		}
		isGlobalDef = false;

		/**
		 * The getline_input, output(with define_output_record) variables and that all BuiltInVar. (BuiltInVar is already defined).
		 */
		_newArgs(args, null);

		int exitCode = 0;
		try {
			try {
				/**
				 * BEGIN
				 */
				if (0 != sTree.begin.length) {
					// A fresh block context is started before each of BEGIN, the main loop and
					// END.
					Frame._startBlockContext();
					eval(sTree.begin);
				}

				// Input is read only when there are main or END rules, so a program with only
				// BEGIN rules never opens a file.
				if (0 != sTree.main.length || 0 != sTree.end.length) {
					// When ARGIND is 0 the first file comes from nextfile(); otherwise the loop
					// resumes with the current FILENAME.
					Object file = 0 == BuiltInVar.ARGIND.intValue() ? nextfile() : BuiltInVar.FILENAME.get();
					Frame._startBlockContext();
					while (exists(file)) {
						// FNR restarts for each file, while NR keeps counting across all files.
						BuiltInVar.FNR.put(0);
						// Reads the next record into $0; this file's loop ends when getline
						// returns null.
						while (null != getline("", file, 0)) {
							BuiltInVar.NR.calculate("+", C_INTEGER1);
							BuiltInVar.FNR.calculate("+", C_INTEGER1);
							/**
							 * MAIN LOOP
							 */
							try {
								for (Object x: sTree.main) {
									eval(x); // NextException
								}
							} catch (NextException e) {
								// next abandons the remaining main rules for this record. FILENAME
								// is reread because the nextfile statement switches files before
								// it throws next.
								file = BuiltInVar.FILENAME.get();
							}
						}
						file = nextfile();
					}
				}
			} catch (ExitException e) {
				// An exit in BEGIN or in the main loop skips the rest of the input, but the END
				// rules still run.
				exitCode = e.value();
			}
			if (0 != sTree.end.length) {
				Frame._startBlockContext();
				eval(sTree.end);
			}
		} catch (ExitException e) {
			// An exit raised inside the END rules lands here.
			exitCode = e.value();
		} catch (Throwable e) {
			// Walks down to the innermost cause so the printed trace shows where the failure
			// started.
			Throwable cause = e;
			while (null != cause.getCause()) cause = cause.getCause();
			cause.printStackTrace();
			System.err.println(logging.snap());
			exitCode = 2; // a run-time error fails the run, as a syntax error does
		} finally {
			// Output is closed on every path, including exit and failure.
			this.close();
		}
		return exitCode;
	}

	/**
	 * Evaluate
	 *
	 */
	@Override
	@Nullable
	Object eval(final Object node) {
		try {
			Object e = node;
			// Array nodes are unwrapped in place. A one-element array becomes its element, and an
			// empty array is returned as it is.
			while (e instanceof Object[]) { // Object[] | YyValue | Root
				final Object[] x = (Object[])e;
				if (1 == x.length) {
					e = x[0];
					continue;
				} else if (1 < x.length) {
					// RANGE COMMA
					eval(x[0]);
					// With several elements, the first one is evaluated only for its side effects
					// and the loop continues with the rest. For example, [a,b,c] evaluates a, then
					// b, and returns the value of c.
					e = Arrays.copyOfRange(x, 1, x.length);
					continue;
					
				} else return x;
			}

			if (e instanceof CharSequence || e instanceof Number || e instanceof Boolean) return e; // STR | no-STR

			if (e instanceof Term.YyValue) return ((Term.YyValue)e).value; // CHARS | UNDEF | DIGITS | GE_having_argument
			else if (e instanceof Node.Root) {
				logging.log((Node.Root)e);
				if (e instanceof Node.YyVariable) { // NAME
					final Node.YyVariable x = (Node.YyVariable)e;
					final String name = x.name;
					// A bare name that matches a user function is called with no arguments, so a
					// function wins over a variable of the same name.
					if (x instanceof Node.NAME && sTree.func.containsKey(name)) return callFunction(name, EMPTY_ARRAY);
					else return _getValue(name, mkIndex(x.index)); // NAME | Val[]
				} else if (e instanceof Node.YyeValue) return yyeValue((Node.YyeValue)e);
				else if (e instanceof Node.YyStatement) return yyStatement((Node.YyStatement)e);
				else if (e instanceof Node.Call) { // function
					final Node.Call x = (Node.Call)e;
					return callFunction(x.name, x.args);
				} else if (e instanceof Node.Invoke) return invoke((Node.Invoke)e); // builtin function by Java
				else if (e instanceof Node.Getline) {
					final Node.Getline x = (Node.Getline)e;
					final String file = Objects.toString(eval(x.filename));
					final Node.YyVariable vv = (Node.YyVariable)x.args[0];
					final String index = mkIndex(vv.index);
					final String line;
					// When the target is a field, the field index goes to getline, which stores
					// the line itself. Any other target is assigned the returned line.
					if ("$".equals(vv.name)) line = getline(x.rid, file, index);
					else {
						line = getline(x.rid, file);
						_putValue(vv.name, index, "=", line); // Object[]
					}
					// Gives 1 when a line was read and 0 at end of input.
					return null == line ? 0 : 1;
				} else if (e instanceof Node.YyNop) return 0; // program empty case
				else throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
			} else throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
		} catch (RuntimeException ex) {
			// Runtime exceptions, including control-flow ones, pass through unchanged.
			throw ex;
		} catch (Throwable ex) {
			// Rethrown as itself, so a script's catch clause sees the checked exception's own type.
			throw Reflection.<RuntimeException>sneaky(ex);
		}
	}

	/**
	 * Evaluates expression nodes: logical tests, comparisons, type tests, increments and
	 * arithmetic.
	 */
	private Object yyeValue(final Node.YyeValue e) {
		final Object rs;
		final String name = e.name;
		if (e instanceof Node.B00l) {
			final Node.B00l x = (Node.B00l)e;
			final boolean bo = _if(eval(x.expr));
			// For the name "!" the test is inverted: a true operand gives false. Any other name
			// keeps the operand's truth value.
			rs = "!".equals(name) != bo;
		} else if (e instanceof Node.Comp) {
			final Node.Comp x = (Node.Comp)e;
			if ("is".equals(name) || "as".equals(name)) {
				final Object left = eval(x.left);
				// The right side is a type name, resolved through the imports.
				final Object right = applyImport(x.right.toString());

				if ("is".equals(name)) rs = _is(left, right.toString());
				else {
					// 'as' always gives 0 here.
					rs = 0;
					if (!appliedAsMessage) {
						appliedAsMessage = true;
						System.err.println(" 'as'(forced cast) is not supported by the interpreter.");
					}
				}
			} else if ("in".equals(name) && x.left instanceof Node.Call) {
				final Node.Call call = (Node.Call)x.left;
				// For a composite key such as (i,j) in arr, the key is built from the call node's
				// arguments.
				rs = _in(eval(x.right), mkIndex(call.args));
			} else {
				final boolean bo;
				// Both '|' and '||' use Java's short-circuit, so the right side is skipped when
				// the left side is true; '&' and '&&' likewise skip it when the left side is
				// false.
				if (name.matches("[|]{1,2}")) {
					bo = _if(eval(x.left)) || _if(eval(x.right));
				} else if (name.matches("&{1,2}")) {
					bo = _if(eval(x.left)) && _if(eval(x.right));
				} else if (RX_INT_NUMBER.matcher(name).find()) {
					bo = _p2p(name, eval(x.left), eval(x.right));
				} else if ("in".equals(name)) {
					// Plain "key in arr": the array is on the right and the key on the left.
					bo = _in(eval(x.right), eval(x.left));
				} else {
					bo = _if(name, eval(x.left), eval(x.right));
				}
				rs = bo;
			}
		} else if (e instanceof Node.IncDec) {
			final Node.IncDec x = (Node.IncDec)e;
			if ("NUMBER".equals(name)) {
				// NUMBER is a unary numeric conversion. It does not change any variable.
				rs = NumHelper.normalise(NumHelper.doubleValue(eval(x.expr)));
			} else {
				final Node.YyVariable target = (Node.YyVariable)x.expr;
				// Any other name is the increment or decrement operator itself, applied to the
				// variable with a step of 1.
				rs = _putValue(target.name, mkIndex(target.index), name, C_INTEGER1);
			}
		} else if (e instanceof Node.Calc) {
			final Node.Calc x = (Node.Calc)e;
			rs = AtomicNumber.calculate(name, eval(x.left), eval(x.right));
		} else throw new IllegalStateException("unmatch: " + Debug.objectOf(e));

		return rs;
	}

	private Object yyStatement(final Node.YyStatement e) throws Throwable {
		final Keyword id = e.id; // KeywordID
		final Object rs;
		if (e instanceof Node.Ass) {
			rs = assignStmt((Node.Ass)e);
		} else if (e instanceof Node.If) {
			final Node.If x = (Node.If)e;
			final Object bo = _if(eval(x.cc)) ? eval(x.left) : eval(x.right);
			// A plain if evaluates to 0. The else-if form returns the chosen branch's value.
			rs = Keyword.SymIF == id ? Integer.valueOf(0) : bo; // ELSE_IF
		} else if (e instanceof Node.Stmt) {
			simpleStmt((Node.Stmt)e);
			rs = 0;
		} else if (e instanceof Node.ForIn) {
			final Node.ForIn x = (Node.ForIn)e;
			// The iterator is taken once, before the first pass.
			final Iterator<?> jIte = iterator(eval(x.e2)); // NAME | Call
			if (Keyword.SymVAL == x.e1.id || Keyword.SymVAR == x.e1.id) {
				// A loop variable declared with val or var is first set up as a local.
				assignStmt(new Node.Ass(Keyword.SymVAR, "=", x.e1, 0, 31, "")); // Initialize
			}
			boolean hasNext = true;
			while (hasNext && jIte.hasNext()) {
				final Object k = jIte.next();
				try {
					// Each element the iterator yields is evaluated and then assigned to the loop
					// variable as a scalar.
					_putValue(x.e1.name, null, "=", eval(k)); // NAME Scalar
					eval(x.stmt);
				} catch (BreakException e1) {
					hasNext = false;
				} catch (ContinueException ex) {
					// continue
				}
			}
			rs = 0;
		} else if (e instanceof Node.For) {
			final Node.For x = (Node.For)e;
			eval(x.e1);
			boolean is1st = true;
			boolean hasNext = true;
			while (hasNext) {
				try {
					// The step expression is skipped on the first pass only. After a continue, the
					// next pass still runs the step before testing the condition.
					if (is1st) is1st = false; else eval(x.e3);
					if (_if(eval(x.e2))) {
						eval(x.stmt);
					} else hasNext = false;
				} catch (BreakException e1) {
					hasNext = false;
				} catch (ContinueException ex) {
					// continue
				}
			}
			rs = 0;
		} else if (e instanceof Node.While) {
			final Node.While x = (Node.While)e;
			// Both do-loop keywords check the condition only after the body.
			final boolean isDO = Keyword.SymDO == id || Keyword.SyyBDO == id;
			boolean hasNext = true;
			while (hasNext && (isDO || _if(eval(x.cc)))) {
				try {
					eval(x.stmt);
				} catch (BreakException ex) {
					hasNext = false;
				} catch (ContinueException e1) {
					// continue
				}
				// For do-loops the condition is tested after each body, including after a
				// continue.
				if (hasNext && isDO) hasNext = _if(eval(x.cc));
			}
			rs = 0;
		} else if (e instanceof Node.Del) {
			final Node.Del x = (Node.Del)e;
			final String idx = mkIndex(x.e.index); // NAME
			// Deleting a field sets it to the empty string. Deleting anything else removes the
			// variable or its element.
			if ("$".equals(x.e.name)) BuiltInVar.$.putAt(idx, "");
			else _VARIABLES._remove(x.e.name, idx);
			rs = 0;
		} else if (e instanceof Node.Print) {
			// PRINTF print, printf
			final Node.Print x = (Node.Print)e;
			// A missing target file becomes the empty string.
			final String file = Objects.toString(eval(x.filename), "");
			final Object[] vals = evalArgs(x.args);

			if ("print".equals(x.name)) {
				rs = print(x.rid, file, vals);
			} else {
				rs = _printf(x.rid, file, vals);
			}
		} else if (e instanceof Node.Try) {
			rs = tryCatch((Node.Try)e);
		} else if (e instanceof Node.Throw) {
			final Node.Throw x = (Node.Throw)e;
			final Object o = eval(x.expr);
			// Only a Throwable value is thrown; any other value makes the statement evaluate to 0.
			if (o instanceof Throwable) throw (Throwable)o;
			rs = 0;
		} else if (e instanceof Node.FnI) {
			// A function-definition statement does nothing when run.
			rs = 0;
		} else throw new IllegalStateException("unmatch: " + Debug.objectOf(e));

		return rs;
	}
}
