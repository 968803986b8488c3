// RuleScript(greeting) <- (applicant_name)
function makeGreeting(global) {
  if (global.applicant_name === undefined)
    global.greeting = undefined;
  else
    global.greeting = "Hello, " + global.applicant_name;
}
