// Stand-in for the web sources of the autofill, written for this program's tests: the word matching
// its searches share.

package com.ixvara.stubs.websources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TextMatch {
    private TextMatch() {
    }

    /**
     * The lower-case words of a text; anything but letters and digits separates words.
     */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * True when every query word begins one of the words.
     */
    static boolean allPrefixes(List<String> queryWords, List<String> words) {
        for (String queryWord : queryWords) {
            if (words.stream().noneMatch(word -> word.startsWith(queryWord))) {
                return false;
            }
        }
        return true;
    }
}
