/*
 * Checks that every offered language except the first has its own translation of login_title. The
 * English text is read first. The test then selects each other language in turn, checks that the
 * string bundle switched to it, and checks that the text differs from English. English is restored
 * in finally, and the last assert checks it is back.
 */
package com.ixvara.resources;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class LanguagesTest {

    @Test
    void everyOfferedLanguageHasItsOwnStrings() throws Exception {
        MementoTestSupport.start(false);
        String english = CommonStrings.getString("login_title");
        try {
            // The range starts at 1, skipping the first offered language; every other one is
            // compared with the English text read above.
            for (Locale language : Arrays.copyOfRange(LanguageManager.GET.getLanguages(), 1, LanguageManager.GET.getLanguages().length)) {
                LanguageManager.GET.selectLang(language);
                // Selecting a language must switch the string bundle's locale to the same language
                // code.
                assertEquals(language.getLanguage(), UIUtils.getStringResourceBundle().getLocale().getLanguage());
                // The locale's string is the failure message, naming the language that lacks its
                // own text.
                assertNotEquals(english, CommonStrings.getString("login_title"), language.toString());
            }
        } finally {
            // the language is kept in the settings, which later test classes read
            LanguageManager.GET.selectLang(Locale.ENGLISH);
        }
        // After English is selected again, the text must match the first read.
        assertEquals(english, CommonStrings.getString("login_title"));
    }
}
