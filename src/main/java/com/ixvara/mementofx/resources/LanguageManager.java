/*
 * Holds the list of offered UI languages and reads or stores the chosen language code in the user
 * config under "lang", falling back to "en". Selecting a language first saves the config, then
 * re-initializes CommonStrings with a fresh string provider and sets the currency map's default
 * locale to the chosen one.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;

public enum LanguageManager {
    GET;

    /**
     * Most entries carry only a language code; Locale.FRANCE is the one that also fixes a country.
     */
    private Locale[] languages = new Locale[] {
            new Locale("en", ""), Locale.FRANCE, new Locale("de", ""), new Locale("es", ""),
            new Locale("ru", ""), new Locale("it", ""), new Locale("ja", ""), new Locale("ko", ""),
            new Locale("el", ""), new Locale("zh", ""), new Locale("bg", ""),
        new Locale("cs"), new Locale("nl"), new Locale("da"), new Locale("pl"),
            new Locale("pt", ""), new Locale("uk", ""), new Locale("in", ""),
        new Locale("et", ""), new Locale("sv"), new Locale("sl"), new Locale("nb"), new Locale("hr")
    };

    public Locale[] getLanguages() {
        return languages;
    }


    public Locale getLangLocale() {
        // Only the language part is stored, so the returned Locale never carries a country.
        return new Locale(MementoApp.app.getUserConfig().getProperty("lang", "en"), "");
    }

    public void selectLang(Locale lang) {
        MementoApp.app.getUserConfig().setProperty("lang", lang.getLanguage());
        MementoApp.app.saveUserConfig();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        CurrencyMap.INSTANCE.setDefaultLocale(lang);
    }

}
