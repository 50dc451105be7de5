/*
 * Checks user functions, their parameters and local or global declarations, by running scripts and
 * comparing standard output.
 */
package plus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * User functions and declarations.
 */
public class FunctionTest extends PlusRun {
	@Test
	public void recursion() throws Exception {
		check("3628800\n", "", "function fact(n) { return n <= 1 ? 1 : n * fact(n - 1) } BEGIN { print fact(10) }");
	}

	@Test
	public void arrayParameterAndExtraLocals() throws Exception {
		// Parameters after the array and count, here i, are locals, so the caller's i keeps "g".
		check("1 4 9 g\n", "", "function fill(arr[], n,   i) { for (i = 1; i <= n; i++) arr[i] = i * i } BEGIN { i = \"g\"; fill(sq, 3); print sq[1], sq[2], sq[3], i }");
	}

	@Test
	public void varargs() throws Exception {
		check("10 0\n", "", "function sum(nums...) { t = 0; for (i in nums) t += nums[i]; return t } BEGIN { print sum(1, 2, 3, 4), sum() }");
	}

	@Test
	public void typedParameterDefaults() throws Exception {
		// Missing arguments get defaults by type: a Number is 0 so a + 1 is 1, a String is empty,
		// and the untyped x prints 0.
		check("1||0\n", "", "function f(a: Number, s: String, x) { return (a + 1) \"|\" s \"|\" x } BEGIN { print f() }");
	}

	@Test
	public void bareFunctionNameIsACall() throws Exception {
		check("hi\n", "", "function hello() { return \"hi\" } BEGIN { print hello }");
	}

	@Test
	public void typedLocals() throws Exception {
		// Declared types convert on assignment: "12" becomes 12 and then 13, and 5 becomes the
		// text "5".
		check("13 5x 3\n", "", "BEGIN { var n: Number = \"12\"; var s: String = 5; val c = 3; n += 1; print n, s \"x\", c }");
		// var makes x local to f, so the global x stays 1.
		check("1\n", "", "function f() { var x; x = 5 } BEGIN { x = 1; f(); print x }");
	}

	@Test
	public void globalDefinitions() throws Exception {
		file("script.awk", "var total = 10\nvar names[]\nfunction add(k) { names[k] = 1; total++ }\nBEGIN { add(\"a\"); add(\"b\"); print total, names[\"a\"] + names[\"b\"] }\n");
		check("12 2\n", "", "script.awk");
	}

	@Test
	public void argumentsToAFunctionWithoutParametersAreRefused() throws Exception {
		final Result r = run("", "function g() { return 1 } BEGIN { g(5) }");
		assertTrue(r.err, r.err.contains("IllegalArgumentException: g"));
		assertTrue(run("", "function g(x: Float) { }").err.contains("unknown type 'Float'"));
	}
}
