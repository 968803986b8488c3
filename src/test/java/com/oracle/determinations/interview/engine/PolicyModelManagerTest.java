/*
 * Tests loading interview models through PolicyModelManager and straight from a zip. The first
 * test writes the household zip into a fresh folder. It checks what the model exposes: name,
 * screen order, goal attribute and document ids. It also checks that a second lookup returns the
 * cached instance and that an unknown name throws. The second test edits the screen file so that
 * it names an attribute the rules lack, and expects loading to fail with the cause and message
 * shown.
 */
package com.oracle.determinations.interview.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItem;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyModelManagerTest {

    @Test
    void loadsAndCachesTheInterviewModelOfAFolder(@TempDir Path dir) {
        HouseholdInterview.writeZip(dir);
        PolicyModelManager manager = new PolicyModelManager(new FileRuntimeConfigProvider(dir.toString()));

        // Asked for Household with a capital H, the manager still finds household.zip and reports
        // the name household.
        InterviewRulebase rb = manager.getPolicyModel("", "Household", DeploymentService.INTERVIEW, false);

        assertEquals("household", rb.getName());
        assertTrue(rb.useJSONInterview());
        List<String> screens = new ArrayList<>();
        // Every item of the default order is cast to a screen item, so an item of any other kind
        // would throw ClassCastException.
        for (ScreenOrderItem item : rb.getDefaultScreenOrder("en-US").getItems()) {
            screens.add(((ScreenOrderScreen) item).getScreen().getId());
        }
        assertEquals(List.of("s_applicant", "s_children", "s_summary"), screens);
        assertEquals("is_eligible", rb.getGoalAttributes().get(0).getName());
        // The document ids come back in the order letter, form.
        assertEquals(List.of("letter", "form"), new ArrayList<>(rb.getDocumentRegistry("en-US").getAllDocumentIds()));
        // A second lookup, here with the lower-case name, returns the same instance, which shows
        // the model is cached.
        assertSame(rb, manager.getPolicyModel("", "household", DeploymentService.INTERVIEW, false));

        // An unknown model name throws RulebaseNotFoundException, here with true as the last
        // argument.
        assertThrows(RulebaseNotFoundException.class,
                () -> manager.getPolicyModel("", "nosuch", DeploymentService.INTERVIEW, true));
    }

    @Test
    void aScreenOnAnUnknownAttributeStopsTheModelLoading(@TempDir Path dir) throws Exception {
        // Points the screen control at weekly_wage, which the rules do not define.
        byte[] zip = HouseholdInterview.zip("rulebase.exs", "attr=\"weekly_income\"", "attr=\"weekly_wage\"");

        RulebaseLoadingException ex = assertThrows(RulebaseLoadingException.class,
                () -> new InterviewRulebase("household#1", "household", new ByteArrayInputStream(zip)));
        // The screen error is wrapped, and its message names the missing attribute.
        assertInstanceOf(ScreenLoadingException.class, ex.getCause());
        assertTrue(ex.getMessage().contains("'weekly_wage' does not exist"), ex.getMessage());
    }
}
