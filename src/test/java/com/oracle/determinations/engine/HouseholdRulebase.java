package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hand-made policy model under src/test/resources/rulebases/household, zipped in memory; and
 * the zipping of any model folder of the test resources, for the tests of every part.
 */
public final class HouseholdRulebase {

    static final String SCRIPT = "scripts/greeting.js";

    private HouseholdRulebase() {
    }

    /**
     * Zips the model's files, leaving out any named in {@code without}.
     */
    public static byte[] zip(String... without) {
        return zipFolder("rulebases/household", without);
    }

    /** Zips the files under a test resource folder, leaving out any named in {@code without}. */
    public static byte[] zipFolder(String folder, String... without) {
        Map<String, byte[]> files = files(folder);
        files.keySet().removeAll(Arrays.asList(without));
        return zip(files);
    }

    /** The files under a test resource folder by their names relative to it, in name order. */
    public static Map<String, byte[]> files(String folder) {
        Path dir = resource(folder);
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                files.put(dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return files;
    }

    /** The files zipped under their names. */
    public static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /** The path of a test resource. */
    public static Path resource(String name) {
        try {
            return Paths.get(HouseholdRulebase.class.getClassLoader().getResource(name).toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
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
