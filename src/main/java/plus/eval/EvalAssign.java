/*
 * Adds try/catch handling, assignment and the simple control statements to the evaluator.
 * Assignment turns the right-hand value into the declared type, places declarations in the local
 * frame and hands everything else to _putValue. The simple statements end by throwing the
 * exception that the loop or caller code catches.
 */
package plus.eval;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.util.NumHelper;
import plus.variable.Frame;

abstract class EvalAssign extends EvalInvoke {
	/**
	 * Each catch type name is resolved through the imports and tested with isInstance against the
	 * thrown object.
	 */
	private boolean isCatchException(final Throwable e, final String[] catchs) {
		for (String x: catchs) {
			final String path = applyImport(x).toString();
			if (classForName(path).isInstance(e)) return true;
		}
		return false;
	}

	Object tryCatch(final Node.Try e) throws Throwable {
		Throwable throwable = null;
		Object result = null;
		try {
			result = eval(e.e1);
		} catch (Exception ex) {
			boolean hasNext = true;
			final int len = e.e2.length;
			for (int i=0; hasNext && len>i; i++) {
				final Node.Catch cat = e.e2[i];
				// The catch variable is bound only for the clause that matches.
				if (isCatchException(ex, cat.claz)) {
					Frame._putLocalVar(cat.name, ex); // catch (var ex)
					result = eval(cat.stmt);
					hasNext = false;
				}
			}
			// An exception that no clause matches is kept and rethrown after the finally block has
			// run.
			if (hasNext) throwable = ex;
		} finally {
			eval(e.e3); // finally
		}
		if (exists(throwable)) throw throwable;
		return result;
	}

	Object assignStmt(final Node.Ass e) {
		final String name = e.left.name;
		final String index = mkIndex(e.left.index);
		final Object rval = eval(e.right);

		final Object value;
		if ("=".equals(e.name)) {
			// A var declaration converts its value to the declared type: number, string, or
			// otherwise a copy. A nil value becomes null.
			if (Keyword.SymVAR == e.id) {
				if (isNil(rval)) value = null;
				else if (Flags.isNumber(e.nType)) value = new AtomicNumber(NumHelper.numberValue(rval));
				else if (Flags.isString(e.nType)) value = rval.toString();
				else value = _cloneAtom(rval);
			} else value = _strip(rval);
		} else value = rval;

		// Compound operators reach here with the raw right-hand value. Outside the global block, a
		// scalar declaration becomes a frame local, and an indexed one allocates a local array
		// before the store.
		if (!isGlobalDef && (Keyword.SymVAL == e.id || Keyword.SymVAR == e.id)) {
			/*
			 * LOCAL VAR
			 */
			if (isNil(index)) {
				return Frame._putLocalVar(name, value);
			}
			_VARIABLES._allocLocalArray(name, null);
		}

		return _putValue(name, index, e.name, value);
	}

	void simpleStmt(final Node.Stmt e) {
		// The optional operand is evaluated first and defaults to 0. Every branch below throws.
		final Object arg = isNil(e.e) ? 0 : eval(e.e);

		if (Keyword.SymBREAK == e.id) throw BreakException.THIS;
		else if (Keyword.SymCONTINUE == e.id) throw ContinueException.THIS;
		else if (Keyword.SymEXIT == e.id) throw new ExitException(arg);
		else if (Keyword.SymNEXT == e.id) throw NextException.THIS;
		else if (Keyword.SymNEXTFILE == e.id) { nextfile(); throw NextException.THIS; }
		else if (Keyword.SymRETURN == e.id) throw new ReturnException(arg);
		else throw new IllegalStateException("unmatch: "+e);
	}
}
