package plus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import plus.concurrent.Argument;
import plus.eval.Eval;
import plus.lex.Parser;

/**
 * java -jar plus.jar SCRIPT [options] [args]: SCRIPT is the program text or a file that holds it.
 */
public final class Main {
	private Main() {
	}

	public static void main(final String[] args) throws Throwable {
		if (0 == args.length) {
			System.err.print(Argument.USAGE);
			System.exit(2);
		}
		final File file = new File(args[0]);
		// An argument naming an existing file is read as the script; any other text is the script
		// itself.
		final String script = file.isFile() ? Files.readString(file.toPath()) : args[0];
		final Parser.SyntaxTree tree;
		try {
			tree = new Parser().parse(script);
		} catch (Parser.SyntaxError e) {
			System.err.println(e.getMessage());
			System.exit(2);
			// Never reached after exit, but it tells the compiler that tree is assigned below.
			return;
		}
		// The script argument is dropped, so ARGV gets only the remaining arguments.
		System.exit(new Eval(tree).execute(Arrays.copyOfRange(args, 1, args.length)));
	}
}
