/*
 * Exercises RulebaseUpgrader on a rulebase saved in 12.2.3 format. One test follows the upgrade
 * into the written files, then loads the result and checks the rates it infers; another makes the
 * same rulebase look like version 11 with a screen lacking a show-screen setting; another loads an
 * old zip straight through Rulebase.getRulebase; the last checks that upgrading already upgraded
 * bytes changes nothing. The HouseholdRulebase helpers build the zips from test resource folders,
 * so tests can edit files before zipping.
 */
package com.oracle.determinations.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.RulebaseLoader;
import com.oracle.determinations.engine.Session;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulebaseUpgraderTest {

    private static String text(FilesContainer files, String name) {
        // Reads a file of the container as UTF-8 text.
        return new String(files.getFile(name, false), StandardCharsets.UTF_8);
    }

    @Test
    void oldRulebaseIsUpgradedThenLoadsAndThinks() {
        FilesContainer original = new FilesContainerWithZip(HouseholdRulebase.zipFolder("assess/upgrade/rulebase-12.2.3"));
        FilesContainer upgraded = RulebaseUpgrader.upgradeRulebase(original);

        // The upgrade returns a different container object.
        assertNotSame(original, upgraded);
        String version = text(upgraded, "version.xml");
        // The text is the failure message, so a mismatch shows the whole file.
        assertTrue(version.contains("product-version=\"12.2.19.0\""), version);
        assertTrue(version.contains("component-version=\"51.0.0.0\""), version);
        // 12.2.4 rewrites the version 1 table into columns; 12.2.5 adds the time format.
        String rules = text(upgraded, "rulebase.xml");
        assertTrue(rules.contains("<conclusion-col attr-id=\"benefit_rate\">"), rules);
        assertFalse(rules.contains("<row>"), rules);
        assertTrue(text(upgraded, "rulebase.fmtr").contains("<time-format>"));
        // The theme's appearance properties gain the attachment whitelist setting.
        assertTrue(text(upgraded, "interview-theme/configuration/appearance.properties").contains("enforce-attachment-whitelist"));

        Rulebase rulebase = RulebaseLoader.loadRulebase(upgraded);
        Session session = new Session(rulebase);
        Attribute size = rulebase.getGlobalEntity().getAttribute("household_size");
        Attribute rate = rulebase.getGlobalEntity().getAttribute("benefit_rate");
        // Household size to expected benefit rate: 1 gives 100, 3 gives 200, 5 gives 300.
        double[][] sizeAndRate = {{1, 100}, {3, 200}, {5, 300}};
        for (double[] row : sizeAndRate) {
            // One session serves all rows: each new size followed by think gives a fresh rate.
            size.setValue(session.getGlobalEntityInstance(), row[0]);
            session.think();
            // Compared as a double because the value is only known to be a Number.
            assertEquals(row[1], ((Number) rate.getValue(session.getGlobalEntityInstance())).doubleValue());
        }
    }

    @Test
    void rulebaseOf11WithAScreenWithoutShowScreenIsUpgradedThenThinks() {
        Map<String, byte[]> files = HouseholdRulebase.files("assess/upgrade/rulebase-12.2.3");
        files.remove("rulebase.fmtr");
        files.remove("version.xml");
        files.put("rulebase.metadata", "<rulebase-metadata build-time=\"2013-01-01T00:00:00Z\" opm-version=\"11.0.0.0\"/>".getBytes(StandardCharsets.UTF_8));
        files.put("rulebase.xml", new String(files.get("rulebase.xml"), StandardCharsets.UTF_8).replace("12.2.3.0", "11.0.0.0").getBytes(StandardCharsets.UTF_8));
        // A single screen s_rate on the global entity, with no show-screen setting of its own.
        files.put("rulebase.exs", ("<interactive-components xml:lang=\"en-US\"><screen-set>"
                + "<screen id=\"s_rate\" title=\"Rate\" entity=\"global\" action=\"Next\" auto=\"false\"/>"
                + "</screen-set></interactive-components>").getBytes(StandardCharsets.UTF_8));

        FilesContainer upgraded = RulebaseUpgrader.upgradeRulebase(new FilesContainerWithZip(HouseholdRulebase.zip(files)));

        // The upgrade adds back-button-enabled to the screen file; the rate of 200 for size 3 then
        // shows the rules still infer.
        assertTrue(text(upgraded, "rulebase.exs").contains("back-button-enabled"));
        Rulebase rulebase = RulebaseLoader.loadRulebase(upgraded);
        Session session = new Session(rulebase);
        rulebase.getGlobalEntity().getAttribute("household_size").setValue(session.getGlobalEntityInstance(), 3.0);
        session.think();
        Object rate = rulebase.getGlobalEntity().getAttribute("benefit_rate").getValue(session.getGlobalEntityInstance());
        assertEquals(200.0, ((Number) rate).doubleValue());
    }

    @Test
    void oldRulebaseWithoutThemeFilesLoadsAndThinks() {
        byte[] zip = HouseholdRulebase.zipFolder("assess/upgrade/rulebase-12.2.3",
                "interview-theme/configuration/appearance.properties");

        // Loaded straight from the bytes through Rulebase.getRulebase, not through the upgrader's
        // own methods.
        Rulebase rulebase = Rulebase.getRulebase(new ByteArrayInputStream(zip));

        Session session = new Session(rulebase);
        rulebase.getGlobalEntity().getAttribute("household_size").setValue(session.getGlobalEntityInstance(), 3.0);
        session.think();
        Object rate = rulebase.getGlobalEntity().getAttribute("benefit_rate").getValue(session.getGlobalEntityInstance());
        assertEquals(200.0, ((Number) rate).doubleValue());
    }

    @Test
    void upgradedRulebaseComesBackUnchangedWhenUpgradedAgain() throws Exception {
        byte[] once = RulebaseUpgrader.upgradeRulebaseBytes(HouseholdRulebase.zipFolder("assess/upgrade/rulebase-12.2.3"));

        // assertSame: bytes already at the current version come back as the very same array, not
        // an equal copy.
        assertSame(once, RulebaseUpgrader.upgradeRulebaseBytes(once));
    }
}
