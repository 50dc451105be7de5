/*
 * Checks loops, conditionals, arrays and exit by running scripts and comparing output and exit
 * status.
 */
package plus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Statements and arrays.
 */
public class StatementTest extends PlusRun {
	@Test
	public void forWithBreakAndContinue() throws Exception {
		// i = 2 is skipped and i = 4 breaks, so s collects 1 and 3.
		check("13\n", "", "BEGIN { for (i = 1; i <= 5; i++) { if (i == 2) continue; if (i == 4) break; s = s i }; print s }");
	}

	@Test
	public void whileAndDoWhile() throws Exception {
		// A do-while body runs once even when its condition is 0, so i goes from 0 to 1.
		check("3\n0\n1\n", "", "BEGIN { i = 0; do { i++ } while (i < 3); print i; while (i > 0) i--; print i; do i++; while (0); print i }");
		check("2\n", "", "BEGIN { while (1) { if (++n == 2) break; continue }; print n }");
	}

	@Test
	public void ifElseAndConditional() throws Exception {
		check("big\nb\n", "", "BEGIN { x = 5; print (x > 3 ? \"big\" : \"small\"); if (x < 3) print \"a\"; else if (x < 6) print \"b\"; else print \"c\" }");
	}

	@Test
	public void arraysInAndDelete() throws Exception {
		check("3 1 0\nleft y\n", "", "BEGIN { a[\"x\"] = 1; a[\"y\"] = 2; n = 0; for (k in a) n += a[k]; print n, (\"x\" in a), (\"z\" in a); delete a[\"x\"]; for (k in a) print \"left\", k; delete a; for (k in a) print \"never\" }");
	}

	@Test
	public void multiDimensionalArrays() throws Exception {
		// A key of (1, 2) is joined by SUBSEP, so splitting it on SUBSEP gives back two parts.
		check("yes\n2 1 2\n", "", "BEGIN { a[1, 2] = \"v\"; if ((1, 2) in a) print \"yes\"; for (k in a) { n = split(k, p, SUBSEP); print n, p[1], p[2] } }");
	}

	@Test
	public void forInDeclaresALocal() throws Exception {
		check("g 2\n", "", "function f() { for (var k in a) n++ } BEGIN { k = \"g\"; a[1] = 1; a[2] = 2; f(); print k, n }");
	}

	@Test
	public void exitRunsEnd() throws Exception {
		assertEquals(4, check("1\nend\n", "1\n2\n", "{ print; exit 4 } END { print \"end\"; }").code);
		// exit in BEGIN skips the input but END still runs, and its exit 5 replaces status 1.
		assertEquals(5, check("end\n", "", "BEGIN { exit 1 } END { print \"end\"; exit 5 }").code);
	}

	@Test
	public void deleteFieldEmptiesIt() throws Exception {
		// Deleting a field empties it but keeps NF at 3, hence two blanks between a and c.
		check("a  c\n3\n", "a b c\n", "{ delete $2; print; print NF }");
	}
}
