/*
 * Two checks on rulebase loading: a policy model zip written to a temporary file is loaded by
 * path, and its locale, time zone, entity tree, attribute type, currency symbol and script context
 * are read back; separately, a rule table condition column holding one all-null row is written and
 * read with Java serialisation.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulebaseLoadingTest {

    @Test
    void loadsAPolicyModelZipFromAFile(@TempDir Path dir) throws Exception {
        Path zip = Files.write(dir.resolve("household.zip"), HouseholdRulebase.zip());

        Rulebase rb = Rulebase.getRulebase(zip.toString());

        assertEquals("en-US", rb.getDefaultLocale());
        assertEquals(TimeZone.getTimeZone("UTC"), rb.getTimeZone());
        assertEquals(rb.getGlobalEntity(), rb.getEntity("child").getParentEntity());
        assertEquals(AttributeType.TIME_OF_DAY, rb.getAttribute("appointment_time", "global").getValueType());
        assertEquals("$", rb.getFormatterConfig().getCurrencySymbol());
        assertNotNull(rb.getRulebaseScriptContext());
        // The same zip bytes are read from memory through FilesContainerWithZip, so locale
        // discovery is checked without the file on disk.
        assertEquals(List.of("en-US"), RulebaseLoader.getRulebaseLocales(new FilesContainerWithZip(HouseholdRulebase.zip())));
    }

    @Test
    void aTableConditionColumnWithAnEmptyRowSurvivesJavaSerialisation() throws Exception {
        RuleTableCondition column = new RuleTableCondition();
        column.addRow(new RuleTableConditionRow(null, null, null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(column);
        }
        RuleTableCondition copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (RuleTableCondition) in.readObject();
        }

        // One row gives an end index of 1, and calling isEmpty shows the deserialised row's
        // condition comes back as a value rather than null.
        assertEquals(1, copy.endRowIdx());
        assertTrue(copy.conditionAtRow(0).isEmpty());
    }
}
