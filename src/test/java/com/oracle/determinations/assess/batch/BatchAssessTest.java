/*
 * Runs the same batch request through two readers and two writers and checks what each writes per
 * case. STREAMING pairs the 12.2.19 config parser with the 12.2.7 case parser; TREE pairs the
 * 12.2.26 JSON parsers. run() collects every case it handles into the cases field in read order,
 * and it returns the writer's JSON for each case in the same order. This lets out.get(i) and
 * cases.get(i) be compared side by side. Tests that call run more than once clear cases first so
 * those indexes stay aligned.
 */
package com.oracle.determinations.assess.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.assess.AssessConfig;
import com.oracle.determinations.assess.AssessEngine;
import com.oracle.determinations.assess.TestRulebases;
import com.oracle.determinations.assess.batch.v12_2_19.CaseWriter12219;
import com.oracle.determinations.assess.batch.v12_2_19.ConfigParser12219;
import com.oracle.determinations.assess.batch.v12_2_26.JsonCaseParser12226;
import com.oracle.determinations.assess.batch.v12_2_26.JsonConfigParser12226;
import com.oracle.determinations.assess.batch.v12_2_7.CaseParser1227;
import com.oracle.determinations.assess.batch.v12_2_7.CaseProvider1227;
import com.oracle.determinations.assess.batch.v12_2_7.CaseWriter1227;
import com.oracle.determinations.assess.data.AssessEntityInstance;
import com.oracle.determinations.engine.HouseholdRulebase;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONStringer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs a batch request as a batch service would: read the outcomes, then per case assess, time and
 * write it. A case with read errors is written with its errors and not assessed.
 */
class BatchAssessTest {

    /**
     * One rulebase serves both the reading and the assessing, as a batch service would use a
     * single deployment.
     */
    private static final Rulebase RULEBASE = TestRulebases.household();

    private static final CaseProvider STREAMING =
        CaseProvider1227.getFactoryInstance(new ConfigParser12219(), new CaseParser1227());
    private static final CaseProvider TREE =
        JsonCaseProvider.getFactoryInstance(new JsonConfigParser12226(), new JsonCaseParser12226());

    /**
     * Filled by run() and kept across calls within one test, so positional lookups such as
     * cases.get(1) depend on clearing it between runs.
     */
    private final List<BatchCase> cases = new ArrayList<>();

    private List<JSONObject> run(CaseProvider factory, CaseWriter writer, Reader request) {
        CaseProvider provider = factory.getInstance(RULEBASE, request);
        // The config is built once from the request's outcome list, before the first case is read,
        // and every case is assessed with it.
        AssessConfig config = provider.getBatchConfig().buildAssessConfig();
        List<JSONObject> written = new ArrayList<>();
        BatchCase batchCase;
        // read() returns null once the request has no more cases.
        while ((batchCase = provider.read()) != null) {
            long start = System.nanoTime();
            // A case that already has error events keeps a null result; it is still timed, marked
            // and written so its errors reach the output.
            if (!batchCase.hasErrorEvents()) {
                batchCase.setResult(AssessEngine.assess(RULEBASE, "en-US", config, batchCase.getInputData()));
            }
            // Nanoseconds over 1e6 give fractional milliseconds, e.g. 2,500,000 ns is written as
            // 2.5.
            batchCase.setProcessTimeMillis((System.nanoTime() - start) / 1e6);
            batchCase.markProcessed();
            cases.add(batchCase);
            written.add(writer.writeCase(batchCase));
        }
        return written;
    }

    private static Reader request() throws IOException {
        // The shared request file holds three cases: a normal one, one without @id, and one with
        // uncertain, unknown and changing values.
        return Files.newBufferedReader(HouseholdRulebase.resource("assess/batch-request.json"));
    }

    /** The bad case is reported; uncertain, unknown and temporal values reach the rules. */
    private void assertCasesRead(List<JSONObject> out) {
        assertEquals(3, out.size());
        assertEquals(1, ((Number) out.get(0).get("@id")).intValue());
        assertEquals(200, ((Number) out.get(0).get("benefit_rate")).intValue());
        // Child outcomes are written under a children array, one object per child instance.
        assertEquals(true, out.get(0).getJSONArray("children").getJSONObject(0).get("child_is_minor"));

        BatchCase noId = cases.get(1);
        // The case without @id is never assessed, so it has no output data and its written JSON
        // lacks is_eligible.
        assertFalse(noId.hasOutputData());
        JSONObject error = out.get(1).getJSONArray("@errors").getJSONObject(0);
        assertEquals("entity-read-error", error.getString("name"));
        assertFalse(out.get(1).has("is_eligible"));

        Map<String, Object> values = cases.get(2).getInputData().getGlobalEntityInstance().getAttributes();
        // An uncertain input is read as the Uncertain singleton, hence assertSame rather than
        // assertEquals.
        assertSame(Uncertain.INSTANCE, values.get("applicant_name"));
        assertTrue(values.containsKey("date_of_birth"));
        // An unknown input is kept as a key with a null value, which is distinct from leaving the
        // attribute out.
        assertNull(values.get("date_of_birth"));
        assertInstanceOf(TemporalValue.class, values.get("weekly_income"));
        // The income drops below 500 on 1 January 2024, and the applicant is eligible from then on.
        JSONObject eligible = out.get(2).getJSONObject("is_eligible");
        // A changing outcome is written as an object whose value field holds its starting value,
        // with one further key per date on which it changes.
        assertEquals(false, eligible.get("value"));
        assertEquals(true, eligible.get("2024-01-01"));
        // The case with read errors counts as processed too, because run marks every case it
        // reads.
        assertTrue(cases.stream().allMatch(BatchCase::wasProcessed));
    }

    @Test
    void streamingRequestIsAssessedAndWritten() throws IOException {
        // This writer puts plain values straight on the case object; constructed with true, it
        // also writes @time and @decisionReports.
        List<JSONObject> out = run(STREAMING, new CaseWriter12219(true), request());
        assertCasesRead(out);
        assertEquals(true, out.get(0).get("is_eligible"));
        assertTrue(out.get(0).has("@time"));
        // Decision reports are written for the outcome that asks for them.
        JSONObject report = out.get(0).getJSONObject("@decisionReports").getJSONObject("is_eligible");
        // The two children are the nodes of the attributes is_eligible was decided from.
        assertEquals(2, report.getJSONArray("children").length());
        assertEquals("Error reading entity: The first property of the instance must be '@id'",
            out.get(1).getJSONArray("@errors").getJSONObject(0).getString("detail"));
    }

    @Test
    void treeRequestIsAssessedAndWritten() throws IOException {
        // CaseWriter1227 writes each outcome as an object holding value and, where a report is
        // asked for, decision.
        List<JSONObject> out = run(TREE, new CaseWriter1227(), request());
        assertCasesRead(out);
        JSONObject eligible = out.get(0).getJSONObject("is_eligible");
        assertEquals(true, eligible.get("value"));
        assertNotNull(eligible.getJSONObject("decision"));
        assertEquals("Error reading entity: Missing property '@id'",
            out.get(1).getJSONArray("@errors").getJSONObject(0).getString("detail"));
    }

    @Test
    void badValuesAndRepeatedIdsAreReportedPerCase() {
        // The first case has a non-numeric income and a pets property; the second reuses the
        // identifier of the first.
        String request = "{\"outcomes\": [\"is_eligible\"], \"cases\": ["
            + "{\"@id\": \"a\", \"weekly_income\": \"lots\", \"pets\": 2},"
            + "{\"@id\": \"a\", \"weekly_income\": 10}]}";
        for (CaseProvider factory : List.of(STREAMING, TREE)) {
            // Cleared each pass so the second provider's cases are not mixed with the first's.
            cases.clear();
            List<JSONObject> out = run(factory, new CaseWriter12219(false), new StringReader(request));
            JSONArray first = out.get(0).getJSONArray("@errors");
            // Both providers must report the attribute error before the property error, in the
            // order the properties appear.
            assertEquals(List.of("attribute-read-error", "property-read-error"),
                List.of(first.getJSONObject(0).getString("name"), first.getJSONObject(1).getString("name")));
            assertEquals("Error reading case 'a': Case identifier already used by prior case.",
                out.get(1).getJSONArray("@errors").getJSONObject(0).getString("detail"));
        }
    }

    @Test
    void badBaseValueOfAChangingValueLeavesTheNextCaseReadable() {
        // The base value of the first case's income is an array, so the reader has to step over it
        // and the rest of that case and then find the next case intact.
        String request = "{\"outcomes\": [\"is_eligible\"], \"cases\": ["
            + "{\"@id\": 1, \"weekly_income\": {\"value\": [1]}, \"applicant_name\": \"Ann\"},"
            + "{\"@id\": 2, \"weekly_income\": 100}]}";
        List<JSONObject> out = run(STREAMING, new CaseWriter12219(false), new StringReader(request));
        assertEquals(2, out.size());
        assertEquals("attribute-read-error", out.get(0).getJSONArray("@errors").getJSONObject(0).getString("name"));
        // The second case is read with its own identifier, which shows the reader did not lose its
        // place.
        assertEquals(2, ((Number) out.get(1).get("@id")).intValue());
        assertFalse(out.get(1).has("@errors"));
    }

    @Test
    void examplesAreWrittenFromTheRulebase() {
        for (CaseProvider factory : List.of(STREAMING, TREE)) {
            JSONStringer example = new JSONStringer();
            // No request is given to this provider: it is used only to write the example request
            // built from the rulebase.
            factory.getInstance(RULEBASE, null).writeExample(example);
            // The example request is one the provider reads back and the rules assess.
            cases.clear();
            // The example is fed back as a request, so it must parse without errors under the same
            // provider that wrote it.
            List<JSONObject> out = run(factory, new CaseWriter1227(), new StringReader(example.toString()));
            assertEquals(1, out.size());
            assertFalse(cases.get(0).hasErrorEvents(), () -> String.valueOf(out.get(0)));
            AssessEntityInstance global = cases.get(0).getInputData().getGlobalEntityInstance();
            assertEquals("example-id", global.getIdentifier().getInstanceId());
            assertEquals(1, global.getChildren().get("child").size());
        }
        JSONStringer result = new JSONStringer();
        // The example result is written from the rulebase alone, with no case, so its @time is 0.
        new CaseWriter12219(true).writeExample(result, RULEBASE);
        JSONObject written = new JSONObject(result.toString());
        assertEquals(0, written.getInt("@time"));
        assertTrue(written.getJSONObject("@decisionReports").has("is_eligible"));
    }
}
