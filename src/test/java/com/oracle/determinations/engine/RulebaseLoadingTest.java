package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
        assertEquals(List.of("en-US"), RulebaseLoader.getRulebaseLocales(new FilesContainerWithZip(HouseholdRulebase.zip())));
    }
}
