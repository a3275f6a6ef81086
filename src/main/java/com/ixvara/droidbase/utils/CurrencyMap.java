/*
 * Provides a process-wide singleton that loads currency definitions from per-language JSON files
 * and caches them for the current locale's language. init must run first: it records which file
 * serves each language code. getCurrencyMap reloads through load whenever the locale language
 * differs from the cached one. listCurrency and getByCode are read views over that cached map. The
 * same file loader is passed to each call instead of being stored.
 */
package com.ixvara.droidbase.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A single-constant enum gives one shared instance, whose file table and cache are shared by every
 * caller.
 */
public enum CurrencyMap {
    INSTANCE;
    private static final String DEFAULT_LANG = "en";

    public static class Currency implements Comparable<Currency>, ITitledObject {
        @SerializedName("code") private String mCode;
        @SerializedName("symbol") private String mSymbol;
        @SerializedName("name") private String mTitle;
        @SerializedName("decimal_digits") private int mDecimalDigits;

        public String getCode(){ return mCode;}
        public String getSymbol(){ return mSymbol;}
        public String getTitle(){ return mTitle;}
        public int getDecimalDigits(){ return mDecimalDigits;}

        /**
         * Orders currencies by display name with String.compareTo, which is case-sensitive, so
         * listCurrency sorts by title rather than by code.
         */
        @Override
        public int compareTo(Currency another) {
            return mTitle.compareTo(another.mTitle);
        }
    }

    public interface ICurrencyFilesLoader {
        String[] listCurrencyFiles() throws IOException;
        InputStream openCurrencyFile(final String fileName) throws IOException;
    }

    private Map<String, String> mCurrencyFiles = new HashMap<String, String>();
    private Locale defaultLocale = Locale.getDefault();

    public CurrencyMap setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        return this;
    }

    /**
     * Any failure while listing, including a file name without the expected underscore, is
     * rethrown as a RuntimeException.
     */
    public void init(ICurrencyFilesLoader currencyLoader){
        try {
            final String[] currencyFiles = currencyLoader.listCurrencyFiles();
            for (String name : currencyFiles) {
                final String baseName = FilenameUtils.getBaseName(name);
                // Takes the part after the first underscore of the base name as the language key,
                // so a base name "currency_de" registers under "de".
                final String langCode = baseName.split("_")[1];
                mCurrencyFiles.put(langCode, name);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cache and the language it was requested for. The requested code is stored even when load
     * fell back to the default file, so an unknown language does not trigger a reload on each
     * call.
     */
    private Map<String, Currency> mCurrencyMap;
    private String mCurrentMapLang;

    private Map<String, Currency> load(ICurrencyFilesLoader currencyLoader, String lang){
        // Falls back to the English file when no file was registered for the requested language.
        if (!mCurrencyFiles.containsKey(lang)){
            lang = DEFAULT_LANG;
        }
        Gson gson = new Gson();
        InputStream is = null;
        try {
            is = currencyLoader.openCurrencyFile(mCurrencyFiles.get(lang));

            // Decodes the file as UTF-8 JSON, an object keyed by currency code, into a map from
            // code to Currency.
            return gson.fromJson(new JsonReader(new InputStreamReader(is, "UTF-8" )),
                                new TypeToken<Map<String, Currency>>() {}.getType());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }finally {
            // Close errors are ignored so that they cannot replace the result or the exception
            // from the read.
            try {
                if (is != null){
                    is.close();
                }
            } catch (IOException e){}
        }
    }

    /**
     * Synchronized so that concurrent callers do not load at the same time or see the language and
     * the map half-updated.
     */
    public synchronized Map<String, Currency> getCurrencyMap(ICurrencyFilesLoader currencyLoader){
        // Example: the cache was built for "en" and the default locale is later set to German. The
        // language "de" differs, so the map is reloaded from the "de" file, or from the English
        // file if "de" is unregistered.
        if (mCurrencyMap == null || mCurrentMapLang == null || !defaultLocale.getLanguage().equals(mCurrentMapLang)){
            mCurrentMapLang = defaultLocale.getLanguage();
            mCurrencyMap = load(currencyLoader, mCurrentMapLang);
        }
        return mCurrencyMap;
    }

    public List<Currency> listCurrency(ICurrencyFilesLoader currencyLoader){
        Map<String, Currency> map = getCurrencyMap(currencyLoader);
        ArrayList<Currency> list = new ArrayList<Currency>(map.values());
        Collections.sort(list);
        return list;
    }

    /**
     * A null code returns null without loading. Other codes are looked up exactly as written in
     * the file keys.
     */
    public Currency getByCode(ICurrencyFilesLoader currencyLoader, String code){
        if (code == null) return null;
        Map<String, Currency> map = getCurrencyMap(currencyLoader);
        return map.get(code);
    }

}
