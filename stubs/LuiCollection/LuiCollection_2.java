// Stand-in for the host library class LuiCollection.LuiCollection_2: an ordered map written as
// "Key:value;Key:value;". Written from the callers in src/main/java/Standard.
package LuiCollection;

import java.util.LinkedHashMap;
import java.util.Map;

public class LuiCollection_2 extends LinkedHashMap<String, String> {

    /**
     * ";" separates elements, the first ":" separates key and value (an element without ":" gets
     * the value ""), the last element needs no ";". In values "#$" (a masked ";") becomes ";".
     */
    public LuiCollection_2(String text) {
        if (text == null) {
            return;
        }
        for (String el : text.split(";")) {
            if (el.trim().isEmpty()) {
                continue;
            }
            int c = el.indexOf(':');
            String key = (c < 0 ? el : el.substring(0, c)).trim();
            String value = c < 0 ? "" : el.substring(c + 1).replace("#$", ";");
            put(key, value);
        }
    }

    /** The value of key, "" when it is missing. */
    public String Get_Element(String key) {
        String v = get(key);
        return v == null ? "" : v;
    }

    public void Add_Element(String key, String value) {
        put(key, value);
    }

    public void Erase_Element(String key) {
        remove(key);
    }

    public boolean Exists_Element(String key) {
        return containsKey(key);
    }

    public String ToJSON() {
        StringBuilder r = new StringBuilder("{");
        for (Map.Entry<String, String> e : entrySet()) {
            if (r.length() > 1) {
                r.append(',');
            }
            r.append(json(e.getKey())).append(':').append(json(e.getValue()));
        }
        return r.append('}').toString();
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder r = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': r.append("\\\""); break;
                case '\\': r.append("\\\\"); break;
                case '\n': r.append("\\n"); break;
                case '\r': r.append("\\r"); break;
                case '\t': r.append("\\t"); break;
                default:
                    if (c < ' ') {
                        r.append(String.format("\\u%04x", (int) c));
                    } else {
                        r.append(c);
                    }
            }
        }
        return r.append('"').toString();
    }

    /** "K:V;K:V;", a null value written as "", a ";" in a value as "#$" (the constructor reads it back). */
    @Override
    public String toString() {
        StringBuilder r = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet()) {
            r.append(e.getKey()).append(':').append(e.getValue() == null ? "" : e.getValue().replace(";", "#$")).append(';');
        }
        return r.toString();
    }
}
