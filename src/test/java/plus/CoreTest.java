/*
 * Checks the command line, program structure, operators and error reporting by running scripts in
 * new processes and checking their output and exit status.
 */
package plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import plus.concurrent.Argument;

/**
 * The start and the core of the language.
 */
public class CoreTest extends PlusRun {
	@Test
	public void noArgumentsPrintsUsage() throws Exception {
		final Result r = run("");
		// Without any argument the run ends with status 2 and prints only the usage text on
		// standard error.
		assertEquals(2, r.code);
		assertEquals(Argument.USAGE, r.err);
	}

	@Test
	public void patternsActionsBeginEnd() throws Exception {
		// Only lines whose second field exceeds 1 run the action, so sum is 2 + 3 = 5, while END
		// still sees NR 3.
		check("start\n2 b\n3 c\nsum 5 3\n", "a 1\nb 2\nc 3\n",
				"BEGIN { print \"start\" } $2 > 1 { sum += $2; print NR, $1 } END { print \"sum\", sum, NR }");
	}

	@Test
	public void filesCountFnrAndNr() throws Exception {
		file("a.txt", "x\ny\n");
		file("b.txt", "z\n");
		// FNR restarts at 1 for b.txt while NR keeps counting to 3.
		check("a.txt 1 1 x\na.txt 2 2 y\nb.txt 1 3 z\n", "", "{ print FILENAME, FNR, NR, $0 }", "a.txt", "b.txt");
	}

	@Test
	public void scriptFromFile() throws Exception {
		file("s.awk", "BEGIN {\n\tprint \"file\" # comment\n}\n");
		check("file\n", "", "s.awk");
	}

	@Test
	public void options() throws Exception {
		file("a.txt", "x\ny\n");
		file("b.txt", "z\n");
		check("b 3\n", "a:b:c\n", "{ print $2, NF }", "-F:");
		check("42\n", "", "BEGIN { print x + 1 }", "-v", "x=41");
		// An assignment argument takes effect before the file after it, so v is 1 for a.txt and 2
		// for b.txt.
		check("1 x\n1 y\n2 z\n", "", "{ print v, $0 }", "v=1", "a.txt", "v=2", "b.txt");
		check("0 -\n1 p\n2 q\n", "", "BEGIN { for (i = 0; i < ARGC; i++) print i, ARGV[i] }", "p", "q");
	}

	@Test
	public void arithmetic() throws Exception {
		check("3.5 1 1024 71 -7 1 0\n", "", "BEGIN { x = 7; print x / 2, x % 3, 2 ** 10, x \"\" 1, -x, (1 < 2), (5 > 3) && (2 > 3) }");
	}

	@Test
	public void bitwiseAndRedirectionInPrint() throws Exception {
		// ^ is exclusive or here, 5 ^ 3 = 6, and >> keeps the sign, so -16 >> 2 = -4.
		check("7 1 6 16 -4 -1\n", "", "BEGIN { x = 5 | 3; y = 5 & 3; z = 5 ^ 3; w = -16 >> 2; print x, y, z, 1 << 4, w, ~0 }");
		check("", "", "BEGIN { print 1 > \"gt.txt\"; print 2 >> \"gt.txt\" }");
		assertEquals("1\n2\n", read("gt.txt"));
	}

	@Test
	public void incrementsAndCompoundAssignments() throws Exception {
		check("7 5 7\n10\n", "", "BEGIN { i = 5; j = i++; k = ++i; print i, j, k; n += 2; n *= 5; print n }");
	}

	@Test
	public void comparisonsOfNumbersAndText() throws Exception {
		// Fields that look numeric compare as numbers, 10 > 9, while string constants compare as
		// text, where "10" sorts before "9".
		check("1 0\n", "10 9\n", "{ print ($1 > $2), (\"10\" > \"9\") }");
		check("1 1 0\n", "", "BEGIN { print (x == 0), (x == \"\"), (\"abc\" < \"abb\") }");
	}

	@Test
	public void regexPatternsAndRanges() throws Exception {
		check("m:banana\nn:banana\n", "apple\nbanana\ncherry\n", "/an/ { print \"m:\" $0 } $0 !~ /e/ { print \"n:\" $0 }");
		// A range whose start and end match the same record covers that record alone, so 8 prints
		// once.
		check("3\n4\n5\n8\n", "1\n2\n3\n4\n5\n6\n7\n8\n", "$1 == 3, $1 == 5; $1 == 8, $1 == 8");
	}

	@Test
	public void exitStatus() throws Exception {
		assertEquals(3, run("", "BEGIN { exit 3 }").code);
	}

	@Test
	public void syntaxErrorNamesTheLine() throws Exception {
		final Result r = run("", "BEGIN {\n print ( }");
		assertEquals(2, r.code);
		assertEquals("", r.out);
		assertTrue(r.err, r.err.startsWith("syntax error at line 2:"));
		assertTrue(run("", "BEGIN { x = \"abc }").err.contains("unterminated string"));
		file("e.awk", "BEGIN {\n  y = 2 +\n  3\n}\n");
		assertEquals("syntax error at line 2: unexpected newline\n", run("", "e.awk").err);
	}

	@Test
	public void runtimeErrorReportsCauseAndLines() throws Exception {
		final Result r = run("", "BEGIN {\n nosuch(1) }");
		assertEquals(2, r.code);
		assertTrue(r.err, r.err.contains("IllegalArgumentException: 'nosuch'"));
		assertTrue(r.err, r.err.contains("2: nosuch(1) }"));
	}
}
