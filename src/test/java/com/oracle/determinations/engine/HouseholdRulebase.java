package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hand-made policy model under src/test/resources/rulebases/household, zipped in memory.
 */
final class HouseholdRulebase {

    static final String SCRIPT = "scripts/greeting.js";

    private static final String[] FILES = {"rulebase.xml", "rulebase.fmtr", "rulebase.stxt", SCRIPT};

    private HouseholdRulebase() {
    }

    /**
     * Zips the model's files, leaving out any named in {@code without}.
     */
    static byte[] zip(String... without) {
        return zipFolder("household", without);
    }

    /** Zips the same files of another model folder under rulebases/. */
    static byte[] zipFolder(String folder, String... without) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String file : FILES) {
                if (java.util.Arrays.asList(without).contains(file)) {
                    continue;
                }
                try (InputStream in = HouseholdRulebase.class.getResourceAsStream("/rulebases/" + folder + "/" + file)) {
                    zip.putNextEntry(new ZipEntry(file));
                    in.transferTo(zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /** The model without its rule script, so sessions need no JavaScript engine. */
    static Rulebase load() {
        return Rulebase.getRulebase(new ByteArrayInputStream(zip(SCRIPT)));
    }

    /**
     * Fills a session with an applicant earning 450.50 a week and two children aged 7 and 12, the
     * list of children being complete.
     */
    static EntityInstance household(Session session) {
        Rulebase rb = session.getRulebase();
        EntityInstance global = session.getGlobalEntityInstance();
        global.setAttributeValue("applicant_name", "Ann");
        global.setAttributeValue("weekly_income", 450.5);
        global.setAttributeValue("date_of_birth", new YearMonthDay(2010, 5, 17));
        addChild(session, "Bob", 7);
        addChild(session, "Cat", 12);
        global.markContainmentComplete(true, rb.getEntity("child"));
        return global;
    }

    static EntityInstance addChild(Session session, String name, double age) {
        EntityInstance child = session.createEntityInstance(session.getRulebase().getEntity("child"),
                session.getGlobalEntityInstance());
        child.setAttributeValue("child_name", name);
        child.setAttributeValue("child_age", age);
        child.setAttributeValue("child_support", 25.0);
        return child;
    }
}
