/*
 * Turns the XML answers of the BoardGameGeek search and game requests into SourceProducts.
 * parseResult maps each boardgame element to a suggestion that carries only Name and Year
 * Published. parseExtra copies the full set of values from a single-game answer into an existing
 * product. Both go through unmarshal, which binds the text onto the nested JAXB classes and yields
 * null when parsing fails, so a bad answer gives an empty list or an unchanged product.
 */
package com.ixvara.droidbase.autofill.bgg.models;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The boardgames document of the BoardGameGeek XML API (version 1), as returned by both the
 * search and the boardgame/{id} requests.
 */
@XmlRootElement(name = "boardgames")
@XmlAccessorType(XmlAccessType.FIELD)
public class BGGGames {
    /**
     * Logs a warning when an answer can't be bound.
     */
    private static final Logger log = Logger.getLogger(BGGGames.class.getName());

    /**
     * One entry per boardgame element; both parse methods check it for null before use.
     */
    @XmlElement(name = "boardgame")
    private List<BGGGame> games;

    /**
     * Number fields such as players, age and playing time stay as the raw element text, so they
     * reach the product without any conversion.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BGGGame {
        @XmlAttribute(name = "objectid")
        private String objectId;
        /**
         * A game can carry several name elements; getName picks one of them.
         */
        @XmlElement(name = "name")
        private List<BGGName> names;
        @XmlElement(name = "yearpublished")
        private String yearPublished;
        @XmlElement(name = "minplayers")
        private String minPlayers;
        @XmlElement(name = "maxplayers")
        private String maxPlayers;
        @XmlElement(name = "playingtime")
        private String playingTime;
        @XmlElement(name = "age")
        private String age;
        @XmlElement(name = "description")
        private String description;
        @XmlElement(name = "image")
        private String image;
        @XmlElement(name = "boardgamedesigner")
        private List<BGGLink> designers;
        @XmlElement(name = "boardgameartist")
        private List<BGGLink> artists;
        @XmlElement(name = "boardgamepublisher")
        private List<BGGLink> publishers;
        @XmlElement(name = "boardgamecategory")
        private List<BGGLink> categories;
        @XmlElement(name = "boardgamehonor")
        private List<BGGLink> honors;
        @XmlElement(name = "boardgamemechanic")
        private List<BGGLink> mechanics;

        /**
         * The name marked primary="true", or else the first one.
         */
        String getName() {
            if (names == null || names.isEmpty()) {
                return null;
            }
            for (BGGName name : names) {
                // The attribute is compared as text, so a missing primary attribute counts as not
                // primary. Example: names [X, Y with primary="true"] give Y; with no primary flag
                // at all, X is used.
                if ("true".equals(name.primary)) {
                    return name.value;
                }
            }
            return names.get(0).value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BGGName {
        /**
         * Null when the attribute is absent.
         */
        @XmlAttribute(name = "primary")
        private String primary;
        @XmlValue
        private String value;
    }

    /**
     * A linked object such as a designer or a category; only its name is used.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class BGGLink {
        @XmlValue
        private String value;
    }

    /**
     * One product per search hit, with the name as title and the publication year as hint. An
     * unreadable document gives no products.
     */
    public static List<SourceProduct> parseResult(String xml) {
        BGGGames result = unmarshal(xml);
        // An unreadable answer (null) and an answer without games both give an empty list, not
        // null.
        if (result == null || result.games == null) {
            return Collections.emptyList();
        }
        List<SourceProduct> products = new ArrayList<>();
        for (BGGGame game : result.games) {
            SourceProduct product = new SourceProduct();
            // The objectid becomes the product id that the boardgame/{id} detail request needs.
            product.setId(game.objectId);
            product.setTitle(game.getName());
            product.setHint(game.yearPublished);
            // Name and Year Published are also stored as values, so these two fields can be filled
            // from the hit alone.
            product.addValue("Name", game.getName());
            product.addValue("Year Published", game.yearPublished);
            products.add(product);
        }
        return products;
    }

    /**
     * Adds the values of the first game of a boardgame/{id} document to the product. Lists are
     * joined with ", ".
     */
    public static void parseExtra(SourceProduct product, String xml) {
        BGGGames result = unmarshal(xml);
        // Returns without touching the product on a parse failure or an empty answer, so the
        // values from the search hit stay in place.
        if (result == null || result.games == null || result.games.isEmpty()) {
            return;
        }
        // Only the first game is read; any further games are ignored.
        BGGGame game = result.games.get(0);
        // addValue replaces by key, so the search hit's Name and Year Published are overwritten by
        // the detail values, even when those are null.
        product.addValue("Name", game.getName());
        product.addValue("Year Published", game.yearPublished);
        product.addValue("Min players", game.minPlayers);
        product.addValue("Max players", game.maxPlayers);
        product.addValue("Playing Time, Minutes", game.playingTime);
        product.addValue("Age", game.age);
        // Image is stored as the element text. The Description that follows first turns each <br/>
        // into a newline and then decodes HTML entities, e.g. "A &amp; B<br/>C" becomes "A & B"
        // and "C" on two lines.
        product.addValue("Image", game.image);
        // The description is HTML text with <br/> line breaks.
        product.addValue("Description", game.description != null
                ? StringEscapeUtils.unescapeHtml4(game.description.replace("<br/>", "\n")) : null);
        // join gives null for an absent list, so a game without designer elements stores a null
        // Designer rather than an empty string.
        product.addValue("Designer", join(game.designers));
        product.addValue("Artists", join(game.artists));
        product.addValue("Publishers", join(game.publishers));
        product.addValue("Categories", join(game.categories));
        product.addValue("Honors", join(game.honors));
        product.addValue("Mechanic", join(game.mechanics));
        // Built from objectId alone, so it is added even when the answer lacks the other values.
        product.addValue("Web", "https://boardgamegeek.com/boardgame/" + game.objectId);
    }

    private static String join(List<BGGLink> links) {
        // Example: links X and Y give "X, Y"; an empty list gives "".
        return links == null ? null : links.stream().map(l -> l.value).collect(Collectors.joining(", "));
    }

    private static BGGGames unmarshal(String xml) {
        try {
            // A new JAXBContext is built on every call. Only JAXBException is caught: it is logged
            // and turned into null, which both parse methods treat as no data.
            return (BGGGames) JAXBContext.newInstance(BGGGames.class).createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            log.log(Level.WARNING, "Can't parse boardgamegeek response", e);
            return null;
        }
    }
}
