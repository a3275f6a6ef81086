// Stand-in for the web sources of the autofill: the BoardGameGeek XML API (version 1), written for
// this program's tests. Games come from the "boardgamegeek" list of the data file.

package com.ixvara.stubs.websources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * GET /xmlapi/search?search=TEXT finds the games with a name containing the text;
 * GET /xmlapi/boardgame/ID gives one game. Both answer a {@code <boardgames>} document.
 */
class BoardGameGeekApi implements WebSourcesStandIn.WebApi {
    private static final String SEARCH_PATH = "/xmlapi/search";
    private static final String GAME_PATH = "/xmlapi/boardgame/";
    private static final String[][] LINKS = {
            {"publishers", "boardgamepublisher"},
            {"designers", "boardgamedesigner"},
            {"artists", "boardgameartist"},
            {"categories", "boardgamecategory"},
            {"mechanics", "boardgamemechanic"},
            {"honors", "boardgamehonor"}};

    private final JsonArray games;

    BoardGameGeekApi(JsonArray games) {
        this.games = games;
    }

    @Override
    public WebSourcesStandIn.Answer answer(String path, Map<String, String> params) {
        if (SEARCH_PATH.equals(path)) {
            // Only the search parameter is read here; the real API's exact parameter is ignored,
            // so names are always matched by substring.
            return search(params.getOrDefault("search", ""));
        }
        if (path.startsWith(GAME_PATH)) {
            // The whole rest of the path must equal one objectid. A comma-separated list of ids,
            // which the real API accepts, therefore gets a 404 in this stub.
            return game(path.substring(GAME_PATH.length()));
        }
        return WebSourcesStandIn.Answer.text(404, "Not found");
    }

    /**
     * Each hit gives the matching name (primary="true" when it is the primary one) and the year.
     */
    private WebSourcesStandIn.Answer search(String text) {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        StringBuilder xml = start();
        for (JsonElement element : games) {
            JsonObject game = element.getAsJsonObject();
            JsonObject matched = null;
            for (JsonElement name : game.getAsJsonArray("names")) {
                if (!needle.isEmpty() && name.getAsJsonObject().get("value").getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                    matched = name.getAsJsonObject();
                    break;
                }
            }
            if (matched == null) {
                continue;
            }
            xml.append("<boardgame objectid=\"").append(game.get("objectid").getAsString()).append("\">");
            appendName(xml, matched, false);
            appendElement(xml, "yearpublished", game);
            xml.append("</boardgame>");
        }
        return WebSourcesStandIn.Answer.xml(200, xml.append("</boardgames>").toString());
    }

    private WebSourcesStandIn.Answer game(String id) {
        for (JsonElement element : games) {
            JsonObject game = element.getAsJsonObject();
            if (!game.get("objectid").getAsString().equals(id)) {
                continue;
            }
            StringBuilder xml = start();
            xml.append("<boardgame objectid=\"").append(id).append("\">");
            for (String name : new String[]{"yearpublished", "minplayers", "maxplayers", "playingtime", "age"}) {
                appendElement(xml, name, game);
            }
            for (JsonElement name : game.getAsJsonArray("names")) {
                appendName(xml, name.getAsJsonObject(), true);
            }
            for (String name : new String[]{"description", "thumbnail", "image"}) {
                appendElement(xml, name, game);
            }
            for (String[] link : LINKS) {
                if (!game.has(link[0])) {
                    continue;
                }
                for (JsonElement item : game.getAsJsonArray(link[0])) {
                    JsonObject object = item.getAsJsonObject();
                    xml.append('<').append(link[1]).append(" objectid=\"").append(object.get("id").getAsString()).append("\">")
                            .append(escape(object.get("name").getAsString())).append("</").append(link[1]).append('>');
                }
            }
            xml.append("</boardgame>");
            return WebSourcesStandIn.Answer.xml(200, xml.append("</boardgames>").toString());
        }
        return WebSourcesStandIn.Answer.text(404, "Not found");
    }

    private static StringBuilder start() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<boardgames termsofuse=\"https://boardgamegeek.com/xmlapi/termsofuse\">");
    }

    private static void appendName(StringBuilder xml, JsonObject name, boolean withSortIndex) {
        xml.append("<name");
        if (name.has("primary") && name.get("primary").getAsBoolean()) {
            xml.append(" primary=\"true\"");
        }
        if (withSortIndex) {
            // The sortindex is always 1 in this stub. The real API gives the position where
            // sorting starts, which is past a leading article such as "The".
            xml.append(" sortindex=\"1\"");
        }
        xml.append('>').append(escape(name.get("value").getAsString())).append("</name>");
    }

    private static void appendElement(StringBuilder xml, String name, JsonObject game) {
        if (game.has(name)) {
            xml.append('<').append(name).append('>').append(escape(game.get(name).getAsString()))
                    .append("</").append(name).append('>');
        }
    }

    /**
     * XML text escaping; the description's HTML (such as {@code <br/>}) thus arrives as text, as
     * in the real API.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
