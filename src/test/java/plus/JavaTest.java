/*
 * Checks calls into Java from scripts: static and instance methods, type tests, exceptions,
 * function values passed as Java callbacks and reference parameters.
 */
package plus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Java calls, exceptions and references.
 */
public class JavaTest extends PlusRun {
	@Test
	public void staticAndInstanceCalls() throws Exception {
		// The import line lets UUID be used without its package; a UUID string has 36 characters.
		file("j.awk", "import java.util.UUID\nBEGIN { print Math.max(3, 7), java.lang.Integer.toHexString(255), \"abc\".toUpperCase(), length(UUID.randomUUID().toString()) }\n");
		check("7 ff ABC 36\n", "", "j.awk");
	}

	@Test
	public void isAndAs() throws Exception {
		check("1 0\n", "", "BEGIN { x = \"s\"; print (x is String), (x is java.util.Map) }");
		// as is refused with a message on standard error, and the print still yields 0.
		assertTrue(check("0\n", "", "BEGIN { print (\"s\" as String) }").err.contains("'as'(forced cast) is not supported"));
	}

	@Test
	public void tryCatchFinally() throws Exception {
		check("caught For input string: \"zz\"\nfinally\n", "", "BEGIN { try { Integer.parseInt(\"zz\") } catch (NumberFormatException e) { print \"caught\", e.getMessage() } finally { print \"finally\" } }");
		check("caught no.Such\n", "", "BEGIN { try { Class.forName(\"no.Such\") } catch (ClassNotFoundException e) { print \"caught\", e.getMessage() } }");
	}

	@Test
	public void unmatchedCatchRethrows() throws Exception {
		// The inner catch does not match, so only its finally runs; NumberFormatException is an
		// IllegalArgumentException, so the outer clause catches and rethrows it, ending the run
		// with its text on standard error.
		final Result r = check("inner\nouter NumberFormatException\n", "", "BEGIN { try { try { Integer.parseInt(\"q\") } catch (java.io.IOException e) { print \"no\" } finally { print \"inner\" } } catch (IllegalStateException | IllegalArgumentException e) { print \"outer\", e.getClass().getSimpleName(); throw e } }");
		assertTrue(r.err, r.err.startsWith("java.lang.NumberFormatException: For input string: \"q\""));
	}

	@Test
	public void catchBindsOnlyTheMatchingClause() throws Exception {
		// Only the clause that matched binds its name, so the global e keeps "keep".
		check("nfe\nkeep\n", "", "BEGIN { e = \"keep\"; try { Integer.parseInt(\"z\") } catch (java.io.IOException e) { print \"io\" } catch (NumberFormatException n) { print \"nfe\" } print e }");
	}

	@Test
	public void overloadsFollowTheNumbersValue() throws Exception {
		// Overloads follow the runtime value: -4.5 picks the double abs, -3 the int one, and 0 -
		// 1.5 beats -2 in max.
		check("4.5 -1.5 3 b\n", "", "BEGIN { print Math.abs(-4.5), Math.max(0 - 1.5, -2), Math.abs(-3), \"abc\".charAt(1) }");
	}

	@Test
	public void unknownClass() throws Exception {
		final Result r = run("", "BEGIN { print NoSuch.foo() }");
		assertTrue(r.err, r.err.contains("ClassNotFoundException: java.lang.NoSuch"));
	}

	@Test
	public void callback() throws Exception {
		// A function name passed where Java expects an object acts as a callback: submit runs work
		// and f.get() returns 42.
		check("42\n", "", "function work() { return 6 * 7 } BEGIN { ex = java.util.concurrent.Executors.newSingleThreadExecutor(); f = ex.submit(work); print f.get(); ex.shutdown() }");
		check("2\n", "", "function size(a[]) { return length(a) } BEGIN { x[\"k\"] = 1; x[\"j\"] = 2; f = java.util.Objects.requireNonNull(size); print f.apply(x) }");
	}

	@Test
	public void systemProperty() throws Exception {
		check("hi\n", "", "BEGIN { print System.getProperty(\"greeting\") }", "-D", "greeting=hi");
	}

	@Test
	public void referenceVarargsUpdateLocalsAndGlobals() throws Exception {
		// r[0] wraps the caller's variable, read by apply and written by update, for a local n and
		// a global m alike.
		check("2\n6\n", "", "function bump(&r...) { r[0].update(r[0].apply() + 1) } BEGIN { var n = 1; bump(n); print n; m = 5; bump(m); print m }");
	}

	@Test
	public void frameIsClosedWhenAFunctionThrows() throws Exception {
		check("1\n", "", "function f() { var a = 5; Integer.parseInt(\"x\") } BEGIN { var a = 1; try { f() } catch (Exception e) { } print a }");
	}

	@Test
	public void lengthOfAList() throws Exception {
		check("3\n", "", "BEGIN { print length(java.util.Arrays.asList(1, 2, 3)) }");
	}
}
