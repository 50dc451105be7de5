package plus.runtime;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.reflect.Cache;

/**
 * static class for regular expression
 */
public final class RegExp {

  private static final int C_INTEGER0 = 0;
  private static final int C_INTEGER1 = 1;

  private static final int REGX_DOTALL_FLAG = Pattern.DOTALL;
  private static final Pattern RX_REPLACE = Pattern.compile("(([\\\\]*)[&])|([\\\\]+[1-9])");

  /**
   * int gsub(String = _[,String,String])
   *
   * @param args RegExp, Substitution
   * @return number
   */
  @SuppressWarnings("null")
  public static int gsub(Object... args) {
    final String r = Objects.toString(args[0], "");
    final String s = Objects.toString(args[1], "");
    // With no third argument the target is field 0 of $, and only in that case is field 0
    // rewritten below.
    final String t = 3 > args.length ? BuiltInVar.$.getAt(Integer.valueOf(C_INTEGER0)).toString() : Objects.toString(args[2], "");
    // Any '&' or backslash in the substitution triggers subreplace, which rewrites it into
    // replacement syntax.
    final boolean hasAmp = 0 <= s.indexOf('&') || 0 <= s.indexOf('\\');
    // A literal '$' is escaped so Matcher does not read it as a group reference; subreplace
    // takes the plain text and escapes it itself.
    final String ss = 0 <= s.indexOf('$') ? s.replace("$", "\\$") : s;

    StringBuffer sb = new StringBuffer();
    final Matcher m = RegExp.compile(r).matcher(Objects.toString(t, ""));
    int cc = C_INTEGER0;
    while (m.find()) {
      m.appendReplacement(sb, hasAmp ? subreplace(m.group(), s) : ss);
      cc++;
    }
    final String tt = m.appendTail(sb).toString();
    // Field 0 is only rewritten when at least one match was replaced; RESULT is always set.
    if (C_INTEGER0 < cc && 3 > args.length) {
      BuiltInVar.$.putAt(C_INTEGER0, tt);
    }
    BuiltInVar.RESULT.put(tt);
    return cc;
  }

  /**
   * int sub(String = _[,String,CharSequence])
   *
   * @param args RegExp, Substitution
   * @return number
   */
  @SuppressWarnings("null")
  public static int sub(Object... args) {
    final String r = Objects.toString(args[0], "");
    final String s = Objects.toString(args[1], "");
    final String t = 3 > args.length ? BuiltInVar.$.getAt(Integer.valueOf(C_INTEGER0)).toString() : Objects.toString(args[2], "");
    final boolean hasAmp = 0 <= s.indexOf('&') || 0 <= s.indexOf('\\');
    final String ss = 0 <= s.indexOf('$') ? s.replace("$", "\\$") : s;

    String tt = Objects.toString(t, "");
    int cc = C_INTEGER0;
    Matcher m = RegExp.compile(r).matcher(tt);
    if (m.find()) {
      // replaceFirst runs a fresh search, which finds the same first match as m.find() above.
      tt = m.replaceFirst(hasAmp ? subreplace(m.group(), s) : ss);
      cc = C_INTEGER1;
    }

    if (C_INTEGER0 < cc && 3 > args.length) {
      BuiltInVar.$.putAt(C_INTEGER0, tt);
    }
    BuiltInVar.RESULT.put(tt);
    return cc;
  }

  /**
   * int match(String, String)
   *
   * @param s target
   * @param r RegExp
   * @return number of position
   */
  public static int match(Object s, Object r) {
    final String ss = Objects.toString(s, "");
    final String rr = Objects.toString(r, "");
    final Matcher m = RegExp.compile(rr).matcher(ss);
    int start = C_INTEGER0;
    int length = -C_INTEGER1;
    if (m.find()) {
      // RSTART is 1-based: a match at index 2 gives 3; no match leaves RSTART 0 and RLENGTH -1.
      start = C_INTEGER1 + m.start();
      length = m.end() - m.start();
    }
    BuiltInVar.RSTART.put(start);
    BuiltInVar.RLENGTH.put(length);
    return start;
  }

  /**
   *
   * @param mat the CharSequence
   * @param pat Substitution array
   * @return result
   */
  private static String subreplace(CharSequence mat, String pat) {
    StringBuilder sb = new StringBuilder();

    int i = 0;
    final Matcher m = RX_REPLACE.matcher(pat);
    while (m.find(i)) {
      // Backslashes and '$' in plain text are escaped so they survive appendReplacement.
      sb.append(Matcher.quoteReplacement(pat.substring(i, m.start())));
      if (null != m.group(1)) {
        // An even length means the '&' has an odd count of backslashes in front: "\&" (length 2)
        // stays a literal ampersand, while "&" (length 1) or "\\&" (length 3) inserts the match.
        if (0 == (m.end() - m.start() & 1)) { // escaped '&'
          sb.append(m.group());
        } else {
          // The matched text is quoted so any '$' or backslash in it is copied literally.
          sb.append(m.group(2)).append(Matcher.quoteReplacement(mat.toString()));
        }
      } else {
        sb.append(m.group(3));
      }
      i = m.end();
    }

    if (i < pat.length()) {
      sb.append(Matcher.quoteReplacement(pat.substring(i)));
    }

    return sb.toString();
  }

  /**
   * compile Pattern
   *
   * @param regex pattern
   * @param flags compiler flag
   * @return compiled Pattern
   */
  public static Pattern compile(String regex, int flags) {
    // DOTALL is always added, so '.' also matches line terminators.
    final int f = flags | REGX_DOTALL_FLAG;
    // The cache key joins the flags with the regex, so the same pattern with and without
    // IGNORECASE gets its own entry.
    final String key = f + "," + regex;
    Pattern x = (Pattern) Cache.REGEXP.get(key);
    if (null == x) {
      x = Pattern.compile(regex, f);
      Cache.REGEXP.put(key, x);
    }
    return x;
  }

  /**
   * compile Pattern
   *
   * @param regex Pattern
   * @return compiled Pattern
   */
  public static Pattern compile(String regex) {
    final int ignoreCase = BuiltInVar.IGNORECASE.intValue();
    // Any non-zero IGNORECASE turns on case-insensitive matching.
    final int flag = C_INTEGER0 == ignoreCase ? C_INTEGER0 : Pattern.CASE_INSENSITIVE;
    return compile(regex, flag);
  }
}
