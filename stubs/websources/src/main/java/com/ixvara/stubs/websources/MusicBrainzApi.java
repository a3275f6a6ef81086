// Stand-in for the web sources of the autofill: the MusicBrainz web service version 2 (JSON),
// written for this program's tests. Releases and artists come from the "musicbrainz" lists of the
// data file, each item kept in the shape of its lookup answer with all includes.

package com.ixvara.stubs.websources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * GET /ws/2/{release|artist}?query=LUCENE&limit=N searches; GET /ws/2/{release|artist}/{mbid}?inc=...
 * looks one up. The query may hold plain words, "field:value" terms and a trailing "*" for a prefix.
 */
class MusicBrainzApi implements WebSourcesStandIn.WebApi {
    private static final String NOT_FOUND =
            "{\"error\":\"Not Found\",\"help\":\"For usage, please see: https://musicbrainz.org/development/mmd\"}";

    private final JsonObject data;

    MusicBrainzApi(JsonObject data) {
        this.data = data;
    }

    @Override
    public WebSourcesStandIn.Answer answer(String path, Map<String, String> params) {
        String[] parts = path.split("/");
        // "", "ws", "2", type[, mbid]
        if (parts.length < 4 || !"ws".equals(parts[1]) || !"2".equals(parts[2]) || !data.has(parts[3])) {
            return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
        }
        String type = parts[3];
        if (parts.length == 4) {
            return search(type, params);
        }
        if (parts.length == 5) {
            return lookup(type, parts[4], params.getOrDefault("inc", ""));
        }
        return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
    }

    /**
     * Every term of the query must match. Search hits leave out what only a lookup with includes
     * gives: relations, cover-art-archive and the tracks of the media.
     */
    private WebSourcesStandIn.Answer search(String type, Map<String, String> params) {
        // Lucene operators such as AND, OR and NOT get no special handling; each is a term to
        // match.
        List<String> terms = Arrays.asList(params.getOrDefault("query", "").trim().split("\\s+"));
        int limit = Math.max(1, Math.min(100, parseInt(params.get("limit"), 25)));
        int offset = Math.max(0, parseInt(params.get("offset"), 0));

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(type)) {
            JsonObject item = element.getAsJsonObject();
            if (terms.stream().allMatch(term -> !term.isEmpty() && matches(type, item, term))) {
                found.add(item);
            }
        }

        JsonArray hits = new JsonArray();
        for (JsonObject item : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            JsonObject hit = new JsonObject();
            hit.add("id", item.get("id"));
            // The real service scores hits from 0 to 100; here every hit gets 100.
            hit.addProperty("score", 100);
            for (Map.Entry<String, JsonElement> member : item.entrySet()) {
                if (!member.getKey().equals("id") && !member.getKey().equals("relations")
                        && !member.getKey().equals("cover-art-archive")) {
                    hit.add(member.getKey(), member.getValue().deepCopy());
                }
            }
            removeTracks(hit);
            hits.add(hit);
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        answer.addProperty("count", found.size());
        answer.addProperty("offset", offset);
        answer.add(type + "s", hits);
        return WebSourcesStandIn.Answer.json(200, answer.toString());
    }

    /**
     * Relations come with inc=url-rels, the tracks of the media with inc=recordings.
     */
    private WebSourcesStandIn.Answer lookup(String type, String mbid, String inc) {
        List<String> includes = Arrays.asList(inc.split("[ +]"));
        for (JsonElement element : data.getAsJsonArray(type)) {
            if (!element.getAsJsonObject().get("id").getAsString().equals(mbid)) {
                continue;
            }
            JsonObject answer = element.getAsJsonObject().deepCopy();
            // Only url-rels and recordings are honored; the real service also drops artist credits
            // and label info unless they are included.
            if (!includes.contains("url-rels")) {
                answer.remove("relations");
            }
            if (!includes.contains("recordings")) {
                removeTracks(answer);
            }
            return WebSourcesStandIn.Answer.json(200, answer.toString());
        }
        // The real service answers 400 for an MBID that is not a UUID; here every miss is 404.
        return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
    }

    private static void removeTracks(JsonObject release) {
        if (release.has("media")) {
            for (JsonElement medium : release.getAsJsonArray("media")) {
                medium.getAsJsonObject().remove("tracks");
            }
        }
    }

    /**
     * A term is "field:value" when the field is one this type knows, else a value searched in the
     * default fields. The words of the value must all be words of the field, the last one only its
     * beginning when the term ends with "*".
     */
    private static boolean matches(String type, JsonObject item, String term) {
        String field = null;
        String value = term;
        int colon = term.indexOf(':');
        if (colon > 0 && fieldText(type, item, term.substring(0, colon)) != null) {
            field = term.substring(0, colon);
            value = term.substring(colon + 1);
        }
        boolean prefix = value.endsWith("*");
        List<String> valueWords = TextMatch.words(value);
        if (valueWords.isEmpty()) {
            return false;
        }
        List<String> words = TextMatch.words(fieldText(type, item, field));
        for (int i = 0; i < valueWords.size(); i++) {
            String valueWord = valueWords.get(i);
            boolean lastAsPrefix = prefix && i == valueWords.size() - 1;
            if (words.stream().noneMatch(word -> lastAsPrefix ? word.startsWith(valueWord) : word.equals(valueWord))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text of a search field; field null is the default fields. Null for a field the type
     * does not have.
     */
    private static String fieldText(String type, JsonObject item, String field) {
        if ("release".equals(type)) {
            if (field == null) {
                return string(item, "title") + " " + artistNames(item);
            }
            switch (field) {
                case "release":
                case "title":
                    return string(item, "title");
                case "artist":
                case "artistname":
                    return artistNames(item);
                case "barcode":
                    return string(item, "barcode");
                default:
                    return null;
            }
        }
        if (field == null) {
            return string(item, "name") + " " + string(item, "sort-name");
        }
        switch (field) {
            case "artist":
            case "name":
                return string(item, "name");
            case "sortname":
                return string(item, "sort-name");
            default:
                return null;
        }
    }

    private static String artistNames(JsonObject release) {
        StringBuilder names = new StringBuilder();
        if (release.has("artist-credit")) {
            for (JsonElement credit : release.getAsJsonArray("artist-credit")) {
                names.append(string(credit.getAsJsonObject(), "name")).append(' ');
            }
        }
        return names.toString();
    }

    private static String string(JsonObject item, String member) {
        return item.has(member) && !item.get(member).isJsonNull() ? item.get(member).getAsString() : "";
    }

    private static int parseInt(String s, int defaultValue) {
        try {
            return s != null ? Integer.parseInt(s) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
