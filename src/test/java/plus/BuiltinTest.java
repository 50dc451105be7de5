/*
 * Runs scripts that use built-in functions and variables, each in a fresh process through PlusRun,
 * and compares their standard output.
 */
package plus;

import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;

/**
 * Built-in functions and variables.
 */
public class BuiltinTest extends PlusRun {
	@Test
	public void lengthSubstrIndex() throws Exception {
		check("11 world hell 7 0\n", "", "BEGIN { s = \"hello world\"; print length(s), substr(s, 7), substr(s, 1, 4), index(s, \"wor\"), index(s, \"z\") }");
		check("3 3\n", "abc\n", "{ print length(), length }");
	}

	@Test
	public void split() throws Exception {
		// Default splitting treats a run of blanks as one separator, so "x y  z" gives three parts
		// and q[3] is z.
		check("3 a c 3 z\n", "", "BEGIN { n = split(\"a:b:c\", p, \":\"); m = split(\"x y  z\", q); print n, p[1], p[3], m, q[3] }");
		check("1 abc\n", "", "BEGIN { n = split(\"abc\", p, \"x*\"); print n, p[1] }");
	}

	@Test
	public void sprintfAndPrintf() throws Exception {
		// %5.2f pads 3.14 to width five, %d truncates 7.9 to 7, %x shows 255 as ff, and %2$s
		// reuses the second argument "ab".
		check(" 3.14|ab  |7|ff|%|ab\ng=0.5\n", "", "BEGIN { print sprintf(\"%5.2f|%-4s|%d|%x|%%|%2$s\", 3.14159, \"ab\", 7.9, 255); printf \"%s=%g\\n\", \"g\", 0.5 }");
	}

	@Test
	public void printfCharacter() throws Exception {
		check("Hi|h|\n", "", "BEGIN { printf \"%c%c|%c|%c\\n\", 72, 105, \"hello\", \"\" }");
	}

	@Test
	public void match() throws Exception {
		// A failed match returns 0 and sets RSTART to 0 and RLENGTH to -1.
		check("3 3 2\n0 0 -1\n", "", "BEGIN { print match(\"foobar\", /ob/), RSTART, RLENGTH; print match(\"x\", \"y\"), RSTART, RLENGTH }");
	}

	@Test
	public void subAndGsub() throws Exception {
		// & in a replacement stands for the match, so each a becomes <a>; the escaped ampersand in
		// the script yields a literal &.
		check("3 <a><a><a> bbb\nx&y.z\n2 bANANa\n", "aaa bbb\n", "{ n = gsub(/a/, \"<&>\"); print n, $0; s = \"x.y.z\"; sub(/\\./, \"\\\\&\", s); print s; t = \"banana\"; print gsub(/an/, \"AN\", t), t }");
		check("ab\n", "", "BEGIN { a[1] = \"aa\"; sub(/a$/, \"b\", a[1]); print a[1] }");
		check("a[$b]c a$&c\n", "abc\n", "{ s = $0; gsub(/b/, \"[$&]\"); sub(/b/, \"$\\\\&\", s); print $0, s }");
	}

	@Test
	public void numberConversions() throws Exception {
		check("3 -3 5 10000000000 0.5\n", "", "BEGIN { print int(3.9), int(-3.9), double(\"2.5\") * 2, long(1e10), float(0.5) }");
	}

	@Test
	public void systemKeepsOutputInOrder() throws Exception {
		// The command's output lands between "a" and "c", and system returns its exit status 3.
		check("a\nb\nc 3\n", "", "BEGIN { print \"a\"; r = system(\"echo b; exit 3\"); print \"c\", r }");
	}

	@Test
	public void systemReadsStandardInput() throws Exception {
		check("hello\nrc 0\n", "hello\n", "BEGIN { r = system(\"cat\"); print \"rc\", r }");
	}

	@Test
	public void sleepAndStrftime() throws Exception {
		// Epoch time 0 gives 1970 because PlusRun sets TZ to UTC; without a time, strftime uses
		// the current moment.
		check("0 1970 " + LocalDate.now(ZoneOffset.UTC) + "\n", "", "BEGIN { print sleep(0.1), strftime(\"yyyy\", 0), strftime(\"yyyy-MM-dd\") }");
	}

	@Test
	public void assertions() throws Exception {
		final Result r = check("ok\n", "", "BEGIN { assertEquals(2, 1 + 1); assertTrue(3 > 2); print \"ok\"\nassertEquals(\"a\", \"b\") }");
		// The failed assertion is reported with its script line, 2, while "ok" still reaches
		// standard output.
		assertTrue(r.err, r.err.contains("line 2: expected <a> but was <b>"));
		assertTrue(run("", "BEGIN { assertTrue(0) }").err.contains("line 1: expected <true> but was <0>"));
	}

	@Test
	public void environ() throws Exception {
		check("bar\n", "", "BEGIN { print ENVIRON[\"FOO\"] }");
	}
}
