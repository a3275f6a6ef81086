// Stand-in for the web sources of the autofill: TheMovieDB API version 3, written for this program's
// tests. Movies and TV series come from the "themoviedb" lists of the data file, each item kept in
// the shape of its detail answer plus its "images". The api_key parameter is not looked at.

package com.ixvara.stubs.websources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * GET /3/search/{movie|tv}?query=TEXT, GET /3/{movie|tv}/{id}?append_to_response=credits,videos and
 * GET /3/{movie|tv}/{id}/images?include_image_language=en,null.
 */
class TheMovieDbApi implements WebSourcesStandIn.WebApi {
    private static final String NOT_FOUND =
            "{\"success\":false,\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}";

    /**
     * The members a search hit carries, by type; "title" and "original_title" (movie) or "name"
     * and "original_name" (tv) are the ones searched.
     */
    private static final Map<String, List<String>> SEARCH_MEMBERS = Map.of(
            "movie", Arrays.asList("id", "title", "original_title", "original_language", "overview", "release_date",
                    "poster_path", "backdrop_path", "popularity", "vote_average", "vote_count"),
            "tv", Arrays.asList("id", "name", "original_name", "original_language", "overview", "first_air_date",
                    "poster_path", "backdrop_path", "origin_country", "popularity", "vote_average", "vote_count"));

    /**
     * Members given only when named in append_to_response.
     */
    private static final List<String> APPENDED = Arrays.asList("credits", "videos");

    private final JsonObject data;

    TheMovieDbApi(JsonObject data) {
        this.data = data;
    }

    @Override
    public WebSourcesStandIn.Answer answer(String path, Map<String, String> params) {
        String[] parts = path.split("/");
        // "", "3", then "search", type or type, id[, "images"]
        if (parts.length < 4 || !"3".equals(parts[1])) {
            return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
        }
        if ("search".equals(parts[2]) && parts.length == 4 && SEARCH_MEMBERS.containsKey(parts[3])) {
            return search(parts[3], params.getOrDefault("query", ""));
        }
        if (!SEARCH_MEMBERS.containsKey(parts[2])) {
            return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
        }
        JsonObject item = find(parts[2], parts[3]);
        if (item == null) {
            return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
        }
        if (parts.length == 4) {
            return details(item, params.getOrDefault("append_to_response", ""));
        }
        if (parts.length == 5 && "images".equals(parts[4])) {
            return images(item, params.get("include_image_language"));
        }
        return WebSourcesStandIn.Answer.json(404, NOT_FOUND);
    }

    /**
     * Every word of the query must begin a word of the title or the original title.
     */
    private WebSourcesStandIn.Answer search(String type, String query) {
        List<String> queryWords = TextMatch.words(query);
        List<String> members = SEARCH_MEMBERS.get(type);
        JsonArray results = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(type)) {
            JsonObject item = element.getAsJsonObject();
            String titles = string(item, members.get(1)) + " " + string(item, members.get(2));
            if (queryWords.isEmpty() || !TextMatch.allPrefixes(queryWords, TextMatch.words(titles))) {
                continue;
            }
            JsonObject hit = new JsonObject();
            for (String member : members) {
                if (item.has(member)) {
                    hit.add(member, item.get(member).deepCopy());
                }
            }
            JsonArray genreIds = new JsonArray();
            if (item.has("genres")) {
                for (JsonElement genre : item.getAsJsonArray("genres")) {
                    genreIds.add(genre.getAsJsonObject().get("id"));
                }
            }
            hit.add("genre_ids", genreIds);
            results.add(hit);
        }
        JsonObject answer = new JsonObject();
        // The page parameter is ignored and every hit comes on page 1. TheMovieDB instead pages
        // its search results, twenty to a page.
        answer.addProperty("page", 1);
        answer.add("results", results);
        answer.addProperty("total_pages", results.size() > 0 ? 1 : 0);
        answer.addProperty("total_results", results.size());
        return WebSourcesStandIn.Answer.json(200, answer.toString());
    }

    private WebSourcesStandIn.Answer details(JsonObject item, String appendToResponse) {
        List<String> appended = Arrays.asList(appendToResponse.split(","));
        JsonObject answer = item.deepCopy();
        // "images" is dropped even when append_to_response names it. TheMovieDB instead appends
        // the images to the detail answer when asked.
        answer.remove("images");
        for (String member : APPENDED) {
            if (!appended.contains(member)) {
                answer.remove(member);
            }
        }
        return WebSourcesStandIn.Answer.json(200, answer.toString());
    }

    /**
     * Images whose iso_639_1 is one of the listed languages ("null" for none); a code such as
     * "en-US" counts by its language part. Without the parameter all images are given.
     */
    private WebSourcesStandIn.Answer images(JsonObject item, String includeImageLanguage) {
        JsonObject images = item.has("images") ? item.getAsJsonObject("images") : new JsonObject();
        JsonObject answer = new JsonObject();
        answer.add("id", item.get("id"));
        for (String kind : new String[]{"backdrops", "logos", "posters"}) {
            JsonArray filtered = new JsonArray();
            if (images.has(kind)) {
                for (JsonElement image : images.getAsJsonArray(kind)) {
                    if (includeImageLanguage == null || isLanguageIncluded(image.getAsJsonObject().get("iso_639_1"), includeImageLanguage)) {
                        filtered.add(image.deepCopy());
                    }
                }
            }
            answer.add(kind, filtered);
        }
        return WebSourcesStandIn.Answer.json(200, answer.toString());
    }

    private static boolean isLanguageIncluded(JsonElement language, String includeImageLanguage) {
        String code = language == null || language instanceof JsonNull ? "null" : language.getAsString();
        for (String listed : includeImageLanguage.split(",")) {
            int dash = listed.indexOf('-');
            if ((dash > 0 ? listed.substring(0, dash) : listed).equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject find(String type, String id) {
        for (JsonElement element : data.getAsJsonArray(type)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject item, String member) {
        return item.has(member) && !item.get(member).isJsonNull() ? item.get(member).getAsString() : "";
    }
}
