/*
 * Static helpers behind the language's built-in functions: value-to-text conversion,
 * concatenation, field splitting, substr, index, length, sprintf, strftime, sleep, getline and
 * system. Many of them read built-in variables from BuiltInVar (CONVFMT, FS, RS, IGNORECASE), and
 * getlineImpl writes RT back. toString and sprintf call each other: non-integral numbers are
 * formatted by sprintf with CONVFMT, and sprintf's %s and %c turn values into text through
 * toString. split builds on split2Array, which compiles separators through RegExp.compile so that
 * IGNORECASE applies.
 */
package plus.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.io.Command;
import plus.io.IoHelper;
import plus.io.TextReader;
import plus.spawn.system.UtilInterface;
import plus.util.NumHelper;

/**
 * plus.runtime.RunHelper
 */
public final class RunHelper {

  /**
   * Status system keeps when starting or feeding the command throws an IOException that is not an
   * interruption.
   */
  private static final int CSTAT_ABEND_CODE = 128;

  /**
   * Status system returns when an InterruptedIOException stops the command.
   */
  private static final int CSTAT_CANCEL_CODE = 129;

  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * Detected from the line separator; used only to adjust exponents in sprintf output.
   */
  private static final boolean IS_WINDOWS = "\r\n".equals(System.getProperty("line.separator"));

  private static final int REGX_GRP2_ARGUMENTINDEX = 2;
  private static final int REGX_GRP3_FLAGS = 3;
  private static final int REGX_GRP4_CONVERSION = 4;

  private static final Pattern RX_SPLIT_SPACE = Pattern.compile("[ \t\r\n]+");
  private static final Pattern RX_SPRINTF_EXPONENTIAL = Pattern.compile("(.+e[-+])(\\d+)$"); // win
  /**
   * Group 1 is "%%", group 2 the optional positional index before '$', group 3 any non-letters
   * (flags, width, precision), and group 4 the conversion letter; "%2$-5d" gives 2, "-5" and "d".
   */
  private static final Pattern RX_SPRINTF_FORMAT = Pattern.compile("(%%)|(?:%(?:(\\d*)\\$)?([^a-zA-Z]*)([a-zA-Z]))");
  private static final Pattern RX_SPRINTF_G = Pattern.compile("\\.?0+$");
  /**
   * Finds %g output ending in a digit, a point, then trailing zeros, such as "1.50000".
   */
  private static final Pattern RX_SPRINTF_ZTERMINATE_DECIMAL = Pattern.compile("\\d\\.\\d*0+$"); // %g
  private static final Pattern RX_SYSTEM_SPLIT = Pattern.compile("\\s+");

  /**
   * concate String with separator and CONVFMT
   *
   * @param sep       separator
   * @param convfmt   format
   * @param args      value array
   * @return concated string
   */
  public static String concat(CharSequence sep, CharSequence convfmt, Object[] args) {
    // A single value is converted with convfmt as passed; when that is null, toString itself falls
    // back to CONVFMT.
    if (1 == args.length) {
      return toString(convfmt, args[0]);
    }

    final CharSequence fmt = null == convfmt ? BuiltInVar.CONVFMT.toString() : convfmt;
    StringBuilder sb = new StringBuilder();
    for (final Object x : args) {
      sb.append(toString(fmt, x)).append(sep);
    }
    // Drops the separator appended after the last value: values a and b with "-" build "a-b-" and
    // leave "a-b".
    sb.setLength(sb.length() - sep.length());
    return sb.toString();
  }

  @Nullable
  public static synchronized String getlineImpl(TextReader reader) throws IOException {
    final String rs = BuiltInVar.RS.toString();
    String line = reader.readLine(rs);
    if (null != line) {
      BuiltInVar.RT.put(reader.getRT());
    }
    return line;
  }

  public static int indexOf(CharSequence s, CharSequence t) {
    final String x = toString(null, s);
    final String y = Objects.toString(t, "");
    final int ignoreCase = BuiltInVar.IGNORECASE.intValue();
    // The result is 1-based and 0 when t is absent, since indexOf's -1 plus 1 is 0; a non-zero
    // IGNORECASE lowercases both sides first.
    return 1 + (0 == ignoreCase ? x.indexOf(y) : x.toLowerCase().indexOf(y.toLowerCase()));
  }

  public static int length(Object s) {
    int len = 0;

    if (s instanceof Object[]) { // ARG
      len = ((Object[]) s).length;
    } else if (s instanceof Map) { // ENVIRON
      len = ((Map<?, ?>) s).size();
    } else if (s instanceof CharSequence) { // String
      len = ((CharSequence) s).length();
    } else if (s instanceof Number) { // number
      len = toString(null, s).length();
    } else if (s instanceof List) {
      len = ((List<?>) s).size();
    } else if (s instanceof Collection) {
      len = ((Collection<?>) s).size();
    } else if (s instanceof Iterator) {
      // Counting walks the iterator to its end, so the caller cannot reuse it afterwards.
      Iterator<?> x = ((Iterator<?>) s);
      while (x.hasNext()) {
        ++len;
        x.next();
      }
    } else if (s instanceof Enumeration) {
      Enumeration<?> x = ((Enumeration<?>) s);
      while (x.hasMoreElements()) {
        ++len;
        x.nextElement();
      }
    } else if (null != s) {
      len = s.toString().length();
    }

    return len;
  }

  public static String replaceNL2ORS(String x, String ors) {
    // CRLF comes first in the alternation so it is replaced once rather than as two breaks; ors is
    // a replaceAll replacement, so '$' and backslashes in it are read as group references and
    // escapes.
    return x.replaceAll("\r\n|\r|\n", ors);
  }

  /**
   * sleep(double)
   *
   * @param second time second
   * @return 0: interrupt flag is OFF, 1: interrupt flag is ON
   */
  public static int sleep(double second) {
    if (!Thread.currentThread().isInterrupted()) {
      // Seconds split into whole milliseconds and leftover nanoseconds: 0.0015 gives 1.5 ms, so
      // millis 1 and nanos 500000; 1.5 gives millis 1500 and nanos 0.
      final double seconds = second * 1000;
      final long millis = (long) seconds;
      final int nanos = (int) ((seconds - millis) * 1000000);
      try {
        if (0 == nanos) {
          Thread.sleep(millis);
        } else {
          Thread.sleep(millis, nanos);
        }
        return 0;
      } catch (InterruptedException e) {
        // Restores the interrupt flag cleared by the exception so callers still see it, then falls
        // through to return 1, as an already interrupted thread does without sleeping.
        Thread.currentThread().interrupt();
      }
    }
    return 1;
  }

  /**
   * split(String)
   *
   * @param s   string
   * @param map pure map, includes vaslue of number
   * @param r   regex
   * @return number
   */
  public static int split(CharSequence s, Map<String, Object> map, String... r) {
    final String fs = 0 == r.length ? BuiltInVar.FS.toString() : r[0];
    // The map is emptied first, then filled with keys "1" to "n" and values converted by
    // NumHelper.toStringNumber.
    map.clear();
    final String[] arr = split2Array(s, fs);
    final int len = arr.length;
    for (int i = 0; len > i; i++) {
      map.put(Integer.toString(1 + i), NumHelper.toStringNumber(arr[i]));
    }
    return len;
  }

  /**
   * split(String)
   *
   * @param s  string
   * @param fs separator
   * @return string array
   */
  public static String[] split2Array(CharSequence s, String fs) {
    if (null == s || 0 >= s.length()) {
      return EMPTY_STRING_ARRAY;
    }

    // An empty separator splits into single characters: "abc" gives a, b, c.
    if (fs.isEmpty()) {
      int i = s.length();
      final String arr[] = new String[i];
      while (0 <= --i) {
        arr[i] = Character.toString(s.charAt(i));
      }
      return arr;
    }

    // A single space trims the text, then splits on runs of space, tab, CR or LF: "  a  b " gives
    // a and b.
    if (" ".equals(fs)) {
      final String x = s.toString().trim();
      return x.isEmpty() ? EMPTY_STRING_ARRAY : RX_SPLIT_SPACE.split(x);
    }

    final String fx;
    if (1 < fs.length()) { // regex
      fx = fs;
    } else {
      // A one-character FS is put in a character class, with ']', '[', '^' and backslash escaped,
      // so characters like '.' match literally.
      fx = 0 <= "[]^\\".indexOf(fs.charAt(0)) ? "[\\" + fs + "]" : "[" + fs + "]"; // char
    }
    final Matcher m = RegExp.compile(fx).matcher(s);

    final List<String> list = new ArrayList<>();
    int i = 0;
    while (m.find()) {
      if (m.start() == m.end()) continue; // an empty match separates nothing
      list.add(s.subSequence(i, m.start()).toString());
      i = m.end();
    }

    // Text ending at a separator still gets an empty last field: "a,b," with "," gives a, b and
    // "".
    if (i < s.length()) {
      list.add(s.subSequence(i, s.length()).toString());
    } else {
      list.add("");
    }

    return list.toArray(new String[0]);
  }

  /**
   * sprintf(Object...)
   *
   * @param args format followed by item values
   * @return formated string
   */
  public static String sprintf(Object... args) {
    final int aglen = args.length;
    if (0 == aglen) {
      return "";
    }

    final StringBuilder sb = new StringBuilder();
    String convfmt = null;

    final String fmt = args[0].toString();
    final Matcher m = RX_SPRINTF_FORMAT.matcher(fmt);
    int sp = 0, i = 0;

    while (m.find()) {
      sb.append(fmt, sp, m.start());
      if (null != m.group(1)) { // %%
        sb.append('%');
      } else {
        ++i;
        // A positional index such as "%2$s" selects args[2] directly, while i still counts the
        // directive; an index outside the arguments gives "".
        final int ix = null == m.group(REGX_GRP2_ARGUMENTINDEX) ? i : NumHelper.intValue(m.group(REGX_GRP2_ARGUMENTINDEX));
        final Object x = 0 < ix && aglen > ix ? args[ix] : "";
        final String fm = '%' + m.group(REGX_GRP3_FLAGS) + m.group(REGX_GRP4_CONVERSION);
        final char f = Character.toLowerCase(m.group(REGX_GRP4_CONVERSION).charAt(0));
        try {
          String ss;
          // These conversions take the value as a double; d, o and x then truncate it to long, so
          // 3.9 under %d prints 3.
          if (0 <= "aefgdox".indexOf(f)) {
            final double dd = NumHelper.doubleValue(x);
            if (0 <= "dox".indexOf(f)) {
              ss = String.format(fm, Long.valueOf((long) dd));
            } else {
              String ww = String.format(fm, Double.valueOf(dd));
              // On Windows a '0' is inserted before the exponent digits: "1.000000e+05" becomes
              // "1.000000e+005".
              if (IS_WINDOWS && 0 <= "efg".indexOf(f)) {
                final Matcher me = RX_SPRINTF_EXPONENTIAL.matcher(ww);
                if (me.find()) {
                  ww = me.group(1) + '0' + me.group(2);
                }
              }
              // Trailing zeros of %g output are stripped, along with a bare point: "1.50000"
              // becomes "1.5" and "2.00000" becomes "2".
              if ('g' == f && RX_SPRINTF_ZTERMINATE_DECIMAL.matcher(ww).find()) {
                ww = RX_SPRINTF_G.matcher(ww).replaceFirst("");
              }
              ss = ww;
            }
          } else if (0 <= "cs".indexOf(f)) {
            if (null == convfmt) {
              convfmt = BuiltInVar.CONVFMT.toString();
            }
            String s = RunHelper.toString(convfmt, x);
            if ('c' == f) { // %c: the character of a number's code, or a text's first character
              // A number is taken as a character code, so 65 gives "A"; text keeps only its first
              // character, and empty text stays empty.
              s = x instanceof Number ? String.valueOf((char) NumHelper.intValue(x)) : s.substring(0, Math.min(1, s.length()));
            }
            // Rewritten as %s so width and '-' flags still pad the single character.
            ss = String.format(fm.replace('c', 's').replace('C', 'S'), s);
          } else {
            ss = String.format(fm, x);
          }
          sb.append(ss);
        } catch (UnknownFormatConversionException e) {
          // Reports the failing directive and its value on stderr, then rethrows so the caller
          // still sees the error.
          System.err.println("INFO: sprintf('" + m.group() + "','" + x + "')");
          throw e;
        }
      }
      sp = m.end();
    }
    if (sp < fmt.length()) {
      sb.append(fmt.substring(sp));
    }

    return sb.toString();
  }

  /**
   * strftime(String)
   *
   * @param fmt     format
   * @param timestamp time stamp long value (mill second)
   * @return time lap string
   */
  public static String strftime(String fmt, long timestamp) {
    final Date x = new Date(timestamp);
    try {
      // fmt is a SimpleDateFormat pattern; an invalid pattern falls back to Date.toString.
      return new SimpleDateFormat(fmt).format(x);
    } catch (IllegalArgumentException e) {
      return x.toString();
    }
  }

  /**
   * substr(String = _[,int[,int]])
   *
   * @param s string value
   * @param i position of index
   * @param n length
   * @return substr(String = _[,int[,int]])
   */
  public static String substr(CharSequence s, int i, int n) {
    final int len = s.length();
    // i is 1-based: i at or below 0 starts at index 0, and i past the end clamps to len; "hello"
    // with i 2 and n 3 gives idx 1, wid 3, and "ell".
    final int idx = 0 >= i ? 0 : (len < i ? len : i - 1);
    final int wid = 0 >= n ? 0 : Math.min(len, idx + n) - idx;
    return 0 > len - wid - idx ? "" : s.subSequence(idx, idx + wid).toString();
  }

  /**
   * system(String)
   *
   * @param command
   * @return system(String) and check of get/set Interrupted flag  it is required system will not redirect a interruption
   */
  public static int system(String command) {
    // An empty command only flushes stdout and stderr and returns 0.
    final String cmd = command.trim();
    if (cmd.isEmpty()) {
      System.out.flush();
      System.err.flush();
      return 0;
    }

    final String[] arr = RX_SYSTEM_SPLIT.split(cmd);
    // "exit" and "sleep" run in-process: "exit 3" returns 3, a bare "exit" returns 0, and "sleep
    // 0.5" returns sleep's interrupt result.
    if ("exit".equals(arr[0])) {
      return 1 >= arr.length ? 0 : NumHelper.intValue(arr[1]);
    } else if ("sleep".equals(arr[0])) {
      return 1 < arr.length ? sleep(NumHelper.doubleValue(arr[1])) : 0;
    }

    int rc = CSTAT_ABEND_CODE;
    try {
      // The process writer is used both as a UtilInterface, for hasInput and exitValue, and as the
      // Writer that stdin is copied into.
      final UtilInterface out = (UtilInterface) Command.processWriter(cmd);

      try {
        if (out.hasInput()) { // stdin
          IoHelper.copyline("/dev/stdin", (Writer) out);
        }
      } finally {
        out.close(); // also when the copy fails, so the command sees the end of its input
      }
      // The exit value is read only after close has ended the command's input.
      rc = out.exitValue();
    } catch (InterruptedIOException e) {
      System.err.println("system: " + e + ": `" + cmd + '`');
      rc = CSTAT_CANCEL_CODE;
    } catch (IOException e) {
      System.err.println("system: " + e + ": `" + cmd + '`');
      e.printStackTrace();
    }

    return rc;
  }

  /**
   * return conversion string
   *
   * @param convfmt CONVFMT string with null
   * @param x       object
   * @return fmt result CONVFMT String
   */
  public static String toString(CharSequence convfmt, Object x) {
    if (x instanceof String) {
      return (String) x;
    } else if (x instanceof Number) {
      // Numbers that normalise to Integer or Long print plainly; other numbers, not the normalised
      // value, are formatted by sprintf with CONVFMT.
      final Number num = NumHelper.normalise((Number) x);
      if (num instanceof Integer || num instanceof Long) {
        return num.toString();
      }
      final CharSequence fmt = null == convfmt ? BuiltInVar.CONVFMT.toString() : convfmt;
      return RunHelper.sprintf(fmt, x);
    } else if (x instanceof Boolean) {
      // true gives "1" and false gives "0"; null gives "".
      return ((Boolean) x).booleanValue() ? "1" : "0";
    }
    return null == x ? "" : x.toString();
  }
}
