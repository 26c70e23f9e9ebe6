// Stand-in for the host's luiserver.LuiParser: computes and executes formulas {Name:arguments},
// where Name is a plug-in of package Standard.
package luiserver;

import LuiCollection.LuiString;
import LuiExceptionMsg.LuiException;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

public class LuiParser {
    public Map<String, LuiPlugin> plugins = new LinkedHashMap<>();

    /** Creates one instance of every plug-in class of package Standard and gives each the application. */
    public LuiParser(LuiApplication app) {
        try {
            for (String name : pluginClassNames()) {
                Class<?> c = Class.forName("Standard." + name);
                if (LuiPlugin.class.isAssignableFrom(c)) {
                    plugins.put(name, (LuiPlugin) c.getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("cannot load the plug-ins", ex);
        }
        for (LuiPlugin p : plugins.values()) {
            p.setContext(app);
        }
    }

    private static List<String> pluginClassNames() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = LuiParser.class.getClassLoader().getResources("Standard");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarURLConnection jc = (JarURLConnection) url.openConnection();
                for (Enumeration<JarEntry> en = jc.getJarFile().entries(); en.hasMoreElements();) {
                    String n = en.nextElement().getName();
                    if (n.matches("Standard/[^/$]+\\.class")) names.add(n.substring(9, n.length() - 6));
                }
            } else {
                String[] files = new File(url.toURI()).list();
                if (files != null) {
                    for (String n : files) {
                        if (n.endsWith(".class") && n.indexOf('$') < 0) names.add(n.substring(0, n.length() - 6));
                    }
                }
            }
        }
        return names;
    }

    /** Undoes the default quoteMask. */
    public static String reMask(String s) {
        return s == null ? null : s.replace("#(", "{").replace("#)", "}");
    }

    /** Masks the braces of a text so that it is never parsed as a formula. */
    public static String mask(String s) {
        return s == null ? null : s.replace("{", "#(").replace("}", "#)");
    }

    public String compute(String text, LuiAppProp prop) throws LuiException, SQLException {
        return text == null ? null : process(text, null, prop);
    }

    /** Computes the arguments of each top-level formula, then calls that plug-in's execute. */
    public void execute(String text, LuiAppProp prop) throws LuiException, SQLException {
        run(text, prop, 'E');
    }

    /** Calls findDependency of each top-level formula, and computes the text unless pFindOnly. */
    public String comp(String text, LuiAppProp prop, boolean pFindOnly) throws LuiException, SQLException {
        run(text, prop, 'D');
        return pFindOnly ? null : compute(text, prop);
    }

    private void run(String text, LuiAppProp prop, char mode) throws LuiException, SQLException {
        if (text == null) return;
        int i = 0;
        while ((i = text.indexOf('{', i)) >= 0) {
            int end = matching(text, i);
            String name = end < 0 ? null : pluginName(text, i, end);
            if (name == null) {
                i++;
                continue;
            }
            LuiPlugin p = plugins.get(name);
            String args = process(arguments(text, i, end, name), p, prop);
            if (mode == 'E') p.execute(args, prop);
            else p.findDependency(args, prop);
            i = end + 1;
        }
    }

    // Replaces every formula of the text by its value; values substituted into the arguments of
    // the enclosing plug-in pass through its quoteMask.
    private String process(String text, LuiPlugin enclosing, LuiAppProp prop) throws LuiException, SQLException {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '{' ? matching(text, i) : -1;
            String name = end < 0 ? null : pluginName(text, i, end);
            if (name == null) {
                out.append(c);
                i++;
                continue;
            }
            LuiPlugin p = plugins.get(name);
            // a plug-in that gives null (nothing found) leaves nothing in the text
            String v = LuiString.NVL(p.compute(process(arguments(text, i, end, name), p, prop), prop), "");
            if (enclosing != null) v = enclosing.quoteMask(out.toString(), v);
            out.append(v);
            i = end + 1;
        }
        return out.toString();
    }

    private static int matching(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i;
        }
        return -1;
    }

    private String pluginName(String text, int start, int end) {
        int i = start + 1;
        while (i < end && Character.isLetterOrDigit(text.charAt(i)) || i < end && text.charAt(i) == '_') i++;
        if (i == start + 1 || i < end && text.charAt(i) != ':') return null;
        String name = text.substring(start + 1, i);
        return plugins.containsKey(name) ? name : null;
    }

    private static String arguments(String text, int start, int end, String name) {
        int from = start + 1 + name.length();
        return from < end ? text.substring(from + 1, end) : "";
    }
}
