/*
 * Checks that the bgg autofill source can search for a game and fill an entry, with its requests
 * going through the program's own HTTP proxy setting. setUp points that setting at a local
 * WebSourcesStandIn before any test runs, and tearDown stops that server after all tests are done.
 * The test maps three bgg keys to fields 1 to 3, hands the rules to AutofillTestSupport, searches,
 * and then picks the first suggestion.
 */
package com.ixvara.mementofx.autofill.bgg;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.autofill.AutofillTestSupport;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.stubs.websources.WebSourcesStandIn;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BGGSourceTest {
    private static WebSourcesStandIn standIn;

    /**
     * The program reaches the stand-in through its own proxy setting, read at start.
     */
    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
        standIn = new WebSourcesStandIn();
        // The port that start returns is the one written into proxy_port below.
        int port = standIn.start(0);
        // Loads the bundled /settings.properties into the app's properties before the user config
        // is changed and applied.
        MementoApp.app.getProperties().load(MementoApp.class.getResourceAsStream("/settings.properties"));
        Properties config = MementoApp.app.getUserConfig();
        config.setProperty("proxy_type", "HTTP");
        config.setProperty("proxy_host", "127.0.0.1");
        config.setProperty("proxy_port", String.valueOf(port));
        // apply runs only after all three proxy properties are set, so it sees the complete
        // setting.
        new MementoClientSettings(config).apply();
    }

    @AfterAll
    static void tearDown() {
        standIn.stop();
    }

    /**
     * Typing part of a game's name lists the game with its year; picking it fills the mapped
     * fields from the game's page.
     */
    @Test
    void searchAndFillFromGamePage() throws Throwable {
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = BGGSource.CODE;
        // The numbers are field numbers in the form: 1 is Players, 2 is Designer and 3 is About,
        // because AutofillTestSupport numbers the title and type pairs after Name from 1.
        rules.addAutoFillField("bgg.Max players", 1);
        rules.addAutoFillField("bgg.Designer", 2);
        rules.addAutoFillField("bgg.Description", 3);
        AutofillTestSupport form = new AutofillTestSupport(rules,
                "Players", "ft_int", "Designer", "ft_string", "About", "ft_string");

        List<SourceProduct> found = form.search("settlers of");
        // Title and hint are joined as "title (hint)" so that one assertion checks both; the hint
        // carries the year.
        assertEquals("The Settlers of Catan (1995)", found.get(0).getTitle() + " (" + found.get(0).getHint() + ")");

        Entry entry = form.pick(found.get(0));
        // Max players lands in an ft_int field, so it is read back as an int rather than as a
        // string.
        assertEquals(4, entry.getField(1).getContent().getIntContent());
        assertEquals("Klaus Teuber", entry.getField(2).getStringValue());
        assertEquals("Players settle an island, gather and trade resources, and build roads, settlements and cities.\n\n"
                + "The first to reach ten victory points wins \"Catan\".", entry.getField(3).getStringValue());
    }
}
