/*
 * Builds the household policy model for the interview tests and answers its screens. zip reads the
 * model files from the interview/household resources and zips them, optionally after swapping one
 * text in one file, so that a test can load a changed model straight through InterviewRulebase.
 * load writes the unchanged zip into a folder and reads it back through a PolicyModelManager,
 * which finds it by NAME. applicant and children build screen answers, and submit applies them
 * inside a transaction that commits only when the data is accepted.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The household interview as a policy model zip: the files of src/test/resources/interview/household
 * (the household rules of the engine tests, with screens, a screen order, document templates,
 * appearance, a style sheet, enumerations and version), zipped by {@link #writeZip}.
 */
final class HouseholdInterview {

    /**
     * Serves as both the zip file name and the model name that load asks the manager for, so the
     * two always match.
     */
    static final String NAME = "household";
    static final String LOCALE = "en-US";

    private HouseholdInterview() {
    }

    /** Writes {@code household.zip} into the folder and returns its path. */
    static Path writeZip(Path dir) {
        Path zip = dir.resolve(NAME + ".zip");
        try {
            // Null file, from and to mean no file is changed.
            Files.write(zip, zip(null, null, null));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return zip;
    }

    /** The model zipped, with the text {@code from} replaced by {@code to} in the file named (or none). */
    static byte[] zip(String file, String from, String to) {
        Map<String, byte[]> files = HouseholdRulebase.files("interview/household");
        if (file != null) {
            // String.replace changes every occurrence, and silently nothing when from is absent,
            // so a mistyped from gives the unchanged model. A file name missing from the map gives
            // null to the String constructor, which throws. The put relies on the returned map
            // being modifiable.
            files.put(file, new String(files.get(file), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
        }
        return HouseholdRulebase.zip(files);
    }

    /** The model through a policy model manager over a file configuration of the folder. */
    static InterviewRulebase load(Path dir) {
        writeZip(dir);
        return new PolicyModelManager(new FileRuntimeConfigProvider(dir.toString()))
                .getPolicyModel("", NAME, com.oracle.determinations.util.configuration.DeploymentService.INTERVIEW, false);
    }

    static InterviewSession newSession(InterviewRulebase rb, RuntimeConfigurationProvider config) {
        // Each session gets a new, empty plugin registry, so plugins found by one session are not
        // shared with the next.
        return new InterviewSession(rb, LOCALE, new PluginRegistry(), config, null, null);
    }

    /** The applicant screen's answers. */
    static InterviewUserData applicant(String name, Double weeklyIncome) {
        InterviewUserData data = new InterviewUserData();
        data.getGlobalInstance().setAttribute("applicant_name", name);
        // A null income leaves weekly_income unset, which is how the missing mandatory value test
        // makes a submit fail.
        if (weeklyIncome != null) {
            data.getGlobalInstance().setAttribute("weekly_income", weeklyIncome);
        }
        return data;
    }

    /** The children screen's answers: the named children with their ages, the list complete. */
    static InterviewUserData children(Object... nameAge) {
        InterviewUserData data = new InterviewUserData();
        InterviewInstanceIdentifier global = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
        // Marks the child list complete, so the engine takes the listed children as all there are.
        data.setContainmentComplete(global, "child", true);
        for (int i = 0; i < nameAge.length; i += 2) {
            // The instance id and the child_name attribute are both the given name.
            data.createInstance(new InterviewInstanceIdentifier("child", (String) nameAge[i]), global, (byte) 2)
                    .setAttribute("child_name", nameAge[i]);
            // The age is set on the instance found again by entity and name, which is the one
            // created just above.
            data.findInstance("child", (String) nameAge[i]).setAttribute("child_age", nameAge[i + 1]);
        }
        return data;
    }

    /** Applies a screen's answers as a submit does (all of the data contract enforced). */
    static com.oracle.determinations.interview.engine.data.TransactionResult submit(InterviewGoal goal, InterviewUserData data) {
        InterviewSession session = goal.getSession();
        // The transaction must be open before the screen data is set, so that a refused submit can
        // be rolled back.
        session.beginTransaction();
        com.oracle.determinations.interview.engine.data.TransactionResult result =
                session.setDynamicScreenData(goal.getScreen(), data, DataContractOptions.ENFORCE_ALL);
        if (result.isSuccess()) {
            session.commitTransaction();
        } else {
            // Rolling back leaves none of the refused answers in the rule session; the result is
            // returned either way, so callers read its errors.
            session.rollbackTransaction();
        }
        return result;
    }
}
