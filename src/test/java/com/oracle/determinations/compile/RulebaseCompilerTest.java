/*
 * Compiles the household project through RulebaseCompiler.compileAssessorProject and checks both
 * the success and the failure path of the returned result. On success, the result carries
 * analytics and an empty error list and turns into an AssessorRulebase with a versioned contract.
 * On malformed input, rulebase and contract stay null and one error carries a position within the
 * project text.
 */
package com.oracle.determinations.compile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs through the compiler-bundle stand-in on the class path, which compiles no rules: its
 * assessor answers each request with the request itself.
 */
class RulebaseCompilerTest {

    @Test
    void projectCompilesToAnAssessorWithItsContract() throws IOException {
        String project = Files.readString(HouseholdRulebase.resource("assess/compile/definition.json"));
        // The second argument is a map of compile options; the failure test passes null for it.
        AsessorCompileResult result = RulebaseCompiler.compileAssessorProject(project, Map.of("webInterviews", true));

        // The list of errors is empty rather than null when compilation succeeds.
        assertEquals(List.of(), result.errors);
        assertNotNull(result.analytics);
        AssessorRulebase rulebase = result.toRulebase();
        assertEquals("1.0", rulebase.getContract().getVersion());
        assertTrue(rulebase.getContract().hasInterface("assess"));

        // The answer echoes the request, so the income comes back unchanged.
        JSONObject answer = rulebase.assess(new JSONObject("{\"weekly_income\": 300}"));
        assertEquals(300, answer.getInt("weekly_income"));
    }

    @Test
    void malformedProjectIsReportedWithItsLocation() {
        // The third line of this text is "rules": [1 2], and a comma or bracket is missing before
        // the 2.
        AsessorCompileResult result = RulebaseCompiler.compileAssessorProject("{\n  \"name\": \"x\",\n  \"rules\": [1 2]\n}", null);

        assertNull(result.rulebase);
        assertNull(result.contract);
        assertEquals(1, result.errors.size());
        RuleCompileError error = result.errors.get(0);
        // The location is the third line of the project text and its 15th character, which is
        // where the 2 stands: two spaces, eight characters of "rules":, a space, the bracket, the
        // 1 and a space come before it.
        assertArrayEquals(new int[] {3, 15}, (int[]) error.location[0]);
        assertTrue(error.message.startsWith("Project is not valid JSON"), error.message);
    }
}
