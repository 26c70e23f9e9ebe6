// Stand-in for the host's national language support: texts written as RUS:..;ENG:..; and the
// current language.
package luiserver;

import LuiCollection.LuiCollection_2;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LuiNLS {
    public static class Lang {
        public String code, name;
        public Locale locale;

        Lang(String code, String name, Locale locale) {
            this.code = code;
            this.name = name;
            this.locale = locale;
        }
    }

    public LinkedHashMap<String, Lang> langList = new LinkedHashMap<>();
    public Lang currentLang;

    public LuiNLS(String lang) {
        langList.put("RUS", new Lang("RUS", "Русский", new Locale("ru", "RU")));
        langList.put("ENG", new Lang("ENG", "English", Locale.ENGLISH));
        currentLang = langList.getOrDefault(lang, langList.get("RUS"));
    }

    public void setCurrentLANG(String lang) {
        if (langList.containsKey(lang)) currentLang = langList.get(lang);
    }

    public String NLS(String text) {
        return NLS(text, currentLang.code);
    }

    /** The text for the language; a text with no language keys comes back unchanged. */
    public String NLS(String text, String lang) {
        if (text == null) return null;
        LuiCollection_2 c = new LuiCollection_2(text);
        if (c.containsKey(lang)) return c.Get_Element(lang);
        for (String l : langList.keySet()) {
            if (c.containsKey(l)) return c.Get_Element(l);
        }
        return text;
    }
}
