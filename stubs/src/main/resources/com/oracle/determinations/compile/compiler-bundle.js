/*
 * Stand-in for the rule compiler bundle (compiler-bundle.js), which is not in this repository.
 * It meets the interface RulebaseCompiler calls and COMPILES NO RULES:
 *  - setFeatureFlags(";flag;...;") keeps the flags.
 *  - buildAssessorJson(projectJson) reports a project that is not valid JSON (or not an object)
 *    as an error with a location [{0: line, 1: column}] and a message; otherwise it returns an
 *    assessor, the project's "contract" member as JSON text (an empty contract when it has none)
 *    and an "analytics" member.
 *  - buildFlowJson(projectJson, schemeJson, uid, sha256) does the same for a flow: the flow text
 *    carries the parsed project and scheme as they are.
 *  - loadAssessorJson(assessor) returns a function that, for request JSON text, answers
 *    {"result": <the request object>} for a JSON object and {"error": <message>} for anything
 *    else. Nothing is inferred.
 */
(function () {
    var featureFlags = ";";

    function lineAndColumn(text, position) {
        var line = 1, column = 1;
        for (var i = 0; i < position && i < text.length; i++) {
            if (text.charAt(i) === "\n") {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return {0: line, 1: column};
    }

    // Returns {value: ...} or {error: {location: [...], message: ...}}.
    function parseObject(text, what) {
        var value;
        try {
            value = JSON.parse(text);
        } catch (e) {
            var m = /at position (\d+)/.exec(e.message);
            var position = m ? parseInt(m[1], 10) : (text == null ? 0 : text.length);
            return {error: {location: [lineAndColumn(text == null ? "" : text, position)],
                            message: what + " is not valid JSON: " + e.message}};
        }
        if (value === null || typeof value !== "object" || Array.isArray(value)) {
            return {error: {location: [lineAndColumn(text, 0)], message: what + " must be a JSON object"}};
        }
        return {value: value};
    }

    function contractOf(project) {
        if (project.contract !== null && typeof project.contract === "object") {
            return project.contract;
        }
        return {version: typeof project.version === "string" ? project.version : "", interfaces: []};
    }

    return {
        setFeatureFlags: function (flags) {
            featureFlags = flags;
        },

        buildAssessorJson: function (projectJson) {
            var parsed = parseObject(projectJson, "Project");
            if (parsed.error) {
                return {assessor: null, errors: [parsed.error], contract: null, analytics: null};
            }
            var contract = contractOf(parsed.value);
            return {
                assessor: JSON.stringify({kind: "assessor", featureFlags: featureFlags, contract: contract}),
                errors: [],
                contract: JSON.stringify(contract),
                analytics: {}
            };
        },

        buildFlowJson: function (projectJson, schemeJson, uid, sha256) {
            var project = parseObject(projectJson, "Interview project");
            var scheme = parseObject(schemeJson, "Interview scheme");
            var flowErrors = [];
            if (scheme.error) {
                flowErrors.push({message: scheme.error.message, flowUID: uid, kind: "scheme",
                                 context: null, from: null, to: null});
            }
            if (project.error || scheme.error) {
                return {flow: null, ruleErrors: project.error ? [project.error] : [], flowErrors: flowErrors, analytics: null};
            }
            return {
                flow: JSON.stringify({kind: "flow", uid: uid, sha256: sha256, featureFlags: featureFlags,
                                      project: project.value, scheme: scheme.value}),
                ruleErrors: [],
                flowErrors: [],
                analytics: {}
            };
        },

        loadAssessorJson: function (assessorJson) {
            var assessor = JSON.parse(assessorJson);
            if (assessor === null || assessor.kind !== "assessor") {
                throw new Error("Not an assessor");
            }
            return function (requestJson) {
                var request;
                try {
                    request = JSON.parse(requestJson);
                } catch (e) {
                    return JSON.stringify({error: "Request is not valid JSON: " + e.message});
                }
                if (request === null || typeof request !== "object" || Array.isArray(request)) {
                    return JSON.stringify({error: "Request must be a JSON object"});
                }
                return JSON.stringify({result: request});
            };
        }
    };
})();
