/*
 * Splits script text into styled spans for a rich text editor by running one combined regular
 * expression over it. Each alternative is a named group. computeHighlighting walks the matches in
 * order, adding an unstyled span for the gap before each match and a styled span for the match
 * itself.
 */
package com.ixvara.mementofx.triggers;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Syntax highlighting of script text for the code editors. Each match gets one style class:
 * keyword, paren, brace, bracket, semicolon, string, comment or number; other text gets none.
 */
public class JavaHighlighting {
    private static final String[] KEYWORDS = new String[] {
            "break", "case", "catch", "class", "const", "continue", "debugger", "default",
            "delete", "do", "else", "export", "extends", "false", "finally", "for", "function",
            "if", "import", "in", "instanceof", "let", "new", "null", "return", "super",
            "switch", "this", "throw", "true", "try", "typeof", "undefined", "var", "void",
            "while", "with", "yield"
    };

    /**
     * The word boundaries keep keywords inside longer names unstyled, e.g. "iffy" or "format" give
     * no match.
     */
    private static final String KEYWORD_PATTERN = "\\b(" + String.join("|", KEYWORDS) + ")\\b";
    private static final String PAREN_PATTERN = "\\(|\\)";
    private static final String BRACE_PATTERN = "\\{|\\}";
    private static final String BRACKET_PATTERN = "\\[|\\]";
    private static final String SEMICOLON_PATTERN = "\\;";
    /**
     * A quote, then any chars other than quote or backslash, or a backslash with any following
     * char. So an escaped quote does not end the string.
     */
    private static final String STRING_PATTERN = "\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'";
    /**
     * Line comments stop before the newline. Block comments end at the first closing mark because
     * of the lazy repeat, and \R lets them span lines.
     */
    private static final String COMMENT_PATTERN = "//[^\n]*" + "|" + "/\\*(.|\\R)*?\\*/";
    /**
     * Whole integers or decimals. In "1.x" only the 1 matches.
     */
    private static final String NUMBER_PATTERN = "\\b\\d+(\\.\\d+)?\\b";

    /**
     * Matches are found left to right, so a keyword or number inside a string or comment is never
     * matched on its own. The string or comment starting earlier takes its whole text.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEYWORD>" + KEYWORD_PATTERN + ")"
                    + "|(?<PAREN>" + PAREN_PATTERN + ")"
                    + "|(?<BRACE>" + BRACE_PATTERN + ")"
                    + "|(?<BRACKET>" + BRACKET_PATTERN + ")"
                    + "|(?<SEMICOLON>" + SEMICOLON_PATTERN + ")"
                    + "|(?<STRING>" + STRING_PATTERN + ")"
                    + "|(?<COMMENT>" + COMMENT_PATTERN + ")"
                    + "|(?<NUMBER>" + NUMBER_PATTERN + ")"
    );

    public static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher matcher = PATTERN.matcher(text);
        // End of the previous match of any kind, not only keywords.
        int lastKwEnd = 0;
        StyleSpansBuilder<Collection<String>> spansBuilder = new StyleSpansBuilder<>();
        while (matcher.find()) {
            // Exactly one named group matched, so NUMBER is left as the fallback.
            String styleClass =
                    matcher.group("KEYWORD") != null ? "keyword" :
                    matcher.group("PAREN") != null ? "paren" :
                    matcher.group("BRACE") != null ? "brace" :
                    matcher.group("BRACKET") != null ? "bracket" :
                    matcher.group("SEMICOLON") != null ? "semicolon" :
                    matcher.group("STRING") != null ? "string" :
                    matcher.group("COMMENT") != null ? "comment" :
                    "number";
            // The gap is zero when matches touch, e.g. between the two parens of "()".
            spansBuilder.add(Collections.emptyList(), matcher.start() - lastKwEnd);
            spansBuilder.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastKwEnd = matcher.end();
        }
        // Always ends with a span for the remaining text, so the spans cover the whole text even
        // when it is empty.
        spansBuilder.add(Collections.emptyList(), text.length() - lastKwEnd);
        return spansBuilder.create();
    }
}
