/*
 * Checks record and field splitting, getline sources, URL and charset handling and output
 * redirection by running scripts and comparing their output or the files they write.
 */
package plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Records, fields, input and output.
 */
public class IoTest extends PlusRun {
	@Test
	public void fieldSeparators() throws Exception {
		// A regex separator matches runs of digits, so "a1b22c" splits into a, b and c.
		check("b c 3\n", "a1b22c\n", "{ print $2, $3, NF }", "-F", "[0-9]+");
		check("b\n", "a.b.c\n", "BEGIN { FS = \".\" } { print $2 }");
		check("c 3\n", "abc\n", "BEGIN { FS = \"\" } { print $3, NF }");
		check("ab cde\n", "abcdefgh\n", "BEGIN { FIELDWIDTHS = \"2 3\" } { print $1, $2 }");
	}

	@Test
	public void fieldAssignmentRebuildsTheRecord() throws Exception {
		// Setting $5 on a three-field record adds an empty $4, hence two blanks before e and NF 5.
		check("a X c\na X c  e\n5\n", "a b c\n", "{ $2 = \"X\"; print; $5 = \"e\"; print; print NF }");
		check("a-b-c\n", "a b c\n", "BEGIN { OFS = \"-\" } { $1 = $1; print }");
		check("a 3 c\n", "a 2 c\n", "{ $2++; print }");
	}

	@Test
	public void recordSeparators() throws Exception {
		check("1: a\n2: b\n3: c\n", "a;b;c", "BEGIN { RS = \";\" } { print NR \": \" $0 }");
		// With RS empty, blank lines separate records and a newline separates fields, so the first
		// record "a" and "b" has NF 2.
		check("1 2\n2 1\n", "a\nb\n\n\nc\n", "BEGIN { RS = \"\" } { print NR, NF }");
		check("a|12\nb|345\nc|\n", "a12b345c", "BEGIN { RS = \"[0-9]+\" } { print $0 \"|\" RT }");
	}

	@Test
	public void ignoreCase() throws Exception {
		check("yes\n", "Hello\n", "BEGIN { IGNORECASE = 1 } /hello/ { print \"yes\" }");
	}

	@Test
	public void getlineFromMainInput() throws Exception {
		// The first getline consumes b, so the next record is c; getline v then reads d into v,
		// leaving $0 as c and NR at 4.
		check("got b 2\nv d c 4\n", "a\nb\nc\nd\n", "NR == 1 { getline; print \"got\", $0, NR } NR > 2 { getline v; print \"v\", v, $0, NR }");
	}

	@Test
	public void getlineFromFilesAndCommands() throws Exception {
		file("g.txt", "l1\nl2\nl3\n");
		// Reading g.txt ends after three lines; the missing file gives 0 here.
		check("3 l3 0\n", "", "BEGIN { while ((getline line < \"g.txt\") > 0) { n++; last = line }; print n, last, (getline x < \"none.txt\") }");
		check("there\n8\n", "", "BEGIN { \"echo hi there\" | getline; print $2; \"echo 7\" | getline x; print x + 1 }");
	}

	@Test
	public void nextAndNextfile() throws Exception {
		file("a.txt", "x\ny\n");
		file("b.txt", "z\n");
		check("1\n3\n", "1\n2\n3\n", "$1 == 2 { next } { print }");
		check("a.txt 1 x\nb.txt 1 z\n", "", "FNR == 2 { nextfile } { print FILENAME, FNR, $0 }", "a.txt", "b.txt");
	}

	@Test
	public void httpInput() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/g.txt", x -> {
			final byte[] body = "l1\nl2\nl3\n".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/g.txt";
			check("1: l1\n2: l2\n3: l3\n", "", "{ print NR \": \" $0 }", url);
			check("l1\n", "", "BEGIN { getline x < \"" + url + "\"; print x }");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void charsets() throws Exception {
		check("", "", "BEGIN { print \"hi\" > \"file:///u16.txt#UTF-16\" }");
		// The test expects the file in the temporary folder, which is the run's working directory.
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, 'h', 0, 'i', 0, '\n'},
				Files.readAllBytes(new File(folder.getRoot(), "u16.txt").toPath()));
		check("hi\n", "", "{ print }", "file:///u16.txt#UTF-16");
	}

	@Test
	public void outputRedirections() throws Exception {
		final String script = "BEGIN { print \"one\" > \"o.txt\"; print \"two\" > \"o.txt\"; print \"3\" >> \"o2.txt\"; printf \"%s-%d\\n\", \"x\", 3.9 > \"/dev/stderr\" }";
		// The script runs twice: > starts o.txt anew in each run, while >> appends, so o2.txt
		// holds "3" twice.
		run("", script);
		final Result r = run("", script);
		assertEquals("x-3\n", r.err);
		assertEquals("one\ntwo\n", read("o.txt"));
		assertEquals("3\n3\n", read("o2.txt"));
	}

	@Test
	public void pipesAreClosedAtTheEnd() throws Exception {
		// Output sent to the sort pipe appears only after "c", once the pipe is closed at the end.
		check("c\na\nb\n", "", "BEGIN { print \"b\" | \"sort\"; print \"a\" | \"sort\"; print \"c\" }");
	}
}
