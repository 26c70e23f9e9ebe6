// Stand-in for the host library class LuiCollection.LuiString: the static string helpers that the
// plug-ins call. Written from the callers in src/main/java/Standard; no checked exceptions.
package LuiCollection;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuiString {

    /** "[name]" that is not part of "[[...]]" markup. */
    private static final Pattern ICO = Pattern.compile("(?<!\\[)\\[([A-Za-z0-9_.$-]+)\\](?!\\])");
    private static final Pattern ICO_BLANK = Pattern.compile(ICO.pattern() + " ?");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9A-Fa-f]+|[A-Za-z][A-Za-z0-9]*);");

    private LuiString() {
    }

    public static boolean is_null(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean is_not_null(String s) {
        return !is_null(s);
    }

    public static String NVL(String a, String b) {
        return is_null(a) ? b : a;
    }

    public static boolean compareString(String a, String b) {
        return Objects.equals(a, b);
    }

    /** SQL LIKE: % is any run of characters (newlines included), _ one character. */
    public static boolean like(String v, String pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        StringBuilder lit = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                if (lit.length() > 0) {
                    re.append(Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                re.append(c == '%' ? ".*" : ".");
            } else {
                lit.append(c);
            }
        }
        if (lit.length() > 0) {
            re.append(Pattern.quote(lit.toString()));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    public static String RTrim(String s) {
        if (s == null) {
            return null;
        }
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) <= ' ') {
            e--;
        }
        return s.substring(0, e);
    }

    /** Trims trailing characters that occur in chars. */
    public static String RTrim(String s, String chars) {
        if (s == null || chars == null) {
            return s;
        }
        int e = s.length();
        while (e > 0 && chars.indexOf(s.charAt(e - 1)) >= 0) {
            e--;
        }
        return s.substring(0, e);
    }

    public static String LTrim(String s) {
        if (s == null) {
            return null;
        }
        int b = 0;
        while (b < s.length() && s.charAt(b) <= ' ') {
            b++;
        }
        return s.substring(b);
    }

    public static String Trim(String s) {
        return s == null ? null : s.trim();
    }

    /** The n-th word (1-based); delims is a set of characters, runs of them count as one. */
    public static String Extract_Word(String s, int n, String delims) {
        if (s == null || n < 1) {
            return "";
        }
        int i = 0;
        int len = s.length();
        for (int w = 1; ; w++) {
            while (i < len && delims.indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (i >= len) {
                return "";
            }
            int b = i;
            while (i < len && delims.indexOf(s.charAt(i)) < 0) {
                i++;
            }
            if (w == n) {
                return s.substring(b, i);
            }
        }
    }

    /** Keeps only the characters of s that occur in keep. */
    public static String Filter(String s, String keep) {
        StringBuilder r = new StringBuilder();
        if (s != null && keep != null) {
            for (char c : s.toCharArray()) {
                if (keep.indexOf(c) >= 0) {
                    r.append(c);
                }
            }
        }
        return r.toString();
    }

    public static Integer String2Integer(String s, Integer dflt) {
        if (s == null) {
            return dflt;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public static String Add_If_Not_Null(String v, String pre, String post) {
        return is_null(v) ? "" : NVL(pre, "") + v + NVL(post, "");
    }

    /**
     * Escapes text for HTML: < and >, and & unless it already starts an entity reference such as
     * &laquo;. [[ and ]] stay for the caller to turn into markup.
     */
    public static String MaskAncillaryChars(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder r = new StringBuilder();
        Matcher m = ENTITY.matcher(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                r.append("&lt;");
            } else if (c == '>') {
                r.append("&gt;");
            } else if (c == '&' && !m.region(i, s.length()).lookingAt()) {
                r.append("&amp;");
            } else {
                r.append(c);
            }
        }
        return r.toString();
    }

    public static String MaskXMLChars(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Removes the icon markers "[name]" (and a blank after one); "" for null. */
    public static String RemoveIco(String s) {
        if (s == null) {
            return "";
        }
        return ICO_BLANK.matcher(s).replaceAll("");
    }

    /** The name inside the first icon marker "[name]", or "". */
    public static String GetIcoFromSquareBracket(String s) {
        if (s == null) {
            return "";
        }
        Matcher m = ICO.matcher(s);
        return m.find() ? m.group(1) : "";
    }
}
