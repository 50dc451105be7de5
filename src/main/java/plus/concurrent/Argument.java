package plus.concurrent;

import java.util.regex.Pattern;

import plus.BiAccessor;
import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.util.NumHelper;

/**
 * ARGV, ARGC, ARGIND
 * 
 * Options:
 *   -D name=val                               Set the system property name.
 *   -F fs              --field-separator=fs   Use fs for the input field separator (the value of the FS predefined variable).
 *   -v var=val         --assign=var=val       Assign the value val to the variable var, before execution of the program begins.
 *   --                                        A signal that there are no more options.
 **/
public final class Argument extends FutureMap<Integer, Object> {
	/**
	 * The usage text is shown to users as is; its option list covers -F, -v and bare var=val
	 * operands.
	 */
	public static final String USAGE = "AWK~Plus [Script] [Options] [Args]\n" + 
		"Options:\n" + 
		"  -F val\t\u30d5\u30a3\u30fc\u30eb\u30c9\u30bb\u30d1\u30ec\u30fc\u30bf\u3001\u521d\u671f\u5024\u306f\u7a7a\u767d\u3068\u30bf\u30d6\n" + 
		"  -v var = val\t\u5b9f\u884c\u524d\u306b\u5909\u6570\u5024\u3092\u4ee3\u5165\n" + 
		"  var = val\t\u30b3\u30de\u30f3\u30c9\u30e9\u30a4\u30f3\u3067\u6307\u5b9a\u3057\u305f\u30d5\u30a1\u30a4\u30eb\u30aa\u30fc\u30d7\u30f3\u6642\u306b\u4ee3\u5165\n";
	private static final long serialVersionUID = 1L;
	private static final String[][] ARGV_OPTS = {{"-D", "D"}, {"-F", "F"}, {"--field-separator=", "F"}, {"-v", "v"}, {"--assign=", "v"}};
	private static final Object[] ONE_OBJECT_ARRAY = new Object[1];
	private static final Pattern rxASSIGN_PAT = Pattern.compile("^[A-Za-z_$][\\w$]*[\\s]*=");
	
	private final Object owner;
	
	/**
	 * コマンドライン引数からシステム変数ARGV/ARGC
	 * @param args コマンドライン引数
	 * @param owner Com or Java Bean
	 */
	public Argument(String[] args, Object owner) {
		// Index 0 is filled by parse with "-", so the map holds args.length + 1 entries when
		// nothing is consumed as an option.
		super(args.length);
		this.owner = owner;
		parse(args);
		// ARGC counts every stored entry including the leading "-"; next() scans indexes 1 to
		// ARGC-1.
		BuiltInVar.ARGC.put(super.size());
		BuiltInVar.ARGIND.put(0);
		BuiltInVar.FILENAME.put("");
	}
	
	/**
	 * Assumes var contains '='; without one indexOf gives -1 and substring throws. "a = 1" gives
	 * name "a" and value " 1".
	 */
	private static String[] splitVar(String var) {
		int i = var.indexOf('=');
		String name = var.substring(0, i).trim();
		String value = var.substring(i+1);
		return new String[] {name, value};
	}
	
	private static void setProperty(String var) {
		String[] var_val = splitVar(var);
		System.setProperty(var_val[0], var_val[1]);
	}
	
	/**
	 * var=val を組み込み変数、ownerのプロパティ、またはグローバル変数に代入する。
	 */
	private void invoke(String var) {
		String[] var_val = splitVar(var);
		
		String name = var_val[0];
		Object value = NumHelper.toStringNumber(var_val[1]);
		// An empty FS assignment is turned into a single space instead of an empty separator.
		if ("FS".equals(name) && var_val[1].isEmpty()) {
			value = " ";
		}
		System.err.println("`invoke: " + name + "=" + (value instanceof String? "'" + value + "'": value));
		
		BuiltInVar x = BuiltInVar.forName(name);
		if (null != x) {
			x.put(value);
		} else if (Reflection.has(owner, name, ONE_OBJECT_ARRAY)) { // invoke property
			name = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
			Reflection.invoke(owner, name, new Object[] {value});
		} else { // set global variable
			BiAccessor._GLOBALS(name, value);
		}
	}
	
	private void append(String x) {
		super.putAt(super.size(), NumHelper.toStringNumber(x));
	}
	
	private void parse(String[] args) {
		// Slot 0 always holds "-", so the first real argument lands at index 1.
		append("-");
		
		boolean hasOptions = true;
		int len = args.length;
		for (int idx = 0; len > idx; idx++) {
			String arg = args[idx];
			
			// empty argument
			if (arg.isEmpty() || "''".equals(arg) || "\"\"".equals(arg)) {
				append(""); continue;
			}
			
			char chr = arg.charAt(0);
			if ('-' == chr) {
				StringBuilder sb = new StringBuilder(arg);
				
				if (hasOptions) {
					if ("--".equals(arg)) {
						hasOptions = false;
						continue;
					}
					
					for (String[] argopt : ARGV_OPTS) {
						String opt = argopt[0]; int p;
						// compare with the option name; it matches when the last compared char is not '-'
						for (p = 1; p < opt.length() && p < sb.length() && opt.charAt(p) == sb.charAt(p); p++) {}
						// If the last matched char is '-', only a prefix such as "-" or "--"
						// matched, so this option is skipped and the next one is tried.
						if ('-' != opt.charAt(p - 1)) {
							char optchr = argopt[1].charAt(0);
							// Whitespace between the option name and its value is skipped, so "-F
							// :" and "-F:" give the same value.
							for (; p < sb.length() && Character.isWhitespace(sb.charAt(p)); p++) {}
							// the option value may be given as the next argument
							if (sb.length() <= p && idx + 1 < args.length && !args[idx + 1].startsWith("-")) {
								sb.append(args[idx + 1]);
								idx++;
							}
							String val = sb.substring(p);
							if ('F' == optchr) {
								invoke("FS=" + val);
							} else if ('v' == optchr) {
								invoke(val);
							} else if ('D' == optchr) {
								setProperty(val);
							}
							// Clearing the builder marks the argument as consumed, so it is not
							// stored in ARGV.
							sb.setLength(0);
							break;
						}
					}
				}
				// Dashed arguments after "--", or ones matching no option, are kept as ordinary
				// arguments.
				if (0 < sb.length())
					append(arg);
			} else if (rxASSIGN_PAT.matcher(arg).find()) {
				append(arg);
			} else {
				append(arg);
			}
		}
	}
	
	public Object next() {
		int argc = BuiltInVar.ARGC.intValue();
		int i = BuiltInVar.ARGIND.intValue();
		Object x = "";
		// Starts just after the current ARGIND; empty entries are skipped and var=val entries are
		// applied as they are reached.
		while (argc > ++i) {
			x = super.getAt(i);
			String file = x.toString();
			if (file.isEmpty()) continue;
			if (rxASSIGN_PAT.matcher(file).find()) {
				invoke(file);
				x = "";
			} else {
				break;
			}
		}
		// When nothing is left, ARGIND ends at ARGC and FILENAME is "".
		BuiltInVar.ARGIND.put(i);
		BuiltInVar.FILENAME.put(x);
		return x;
	}
	
	@Override
	public Integer arrayKey(Object index) {
		return (index instanceof Number)? ((Number)index).intValue(): NumHelper.intValue(index);
	}
}
