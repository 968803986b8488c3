/*
 * Reads each rule-script file in a rulebase container and keeps its source and bare file name. It
 * scans the text for declarations of the form RuleScript(proved names) <- (used names). A
 * declaration followed on the next line by a function header becomes a RuleScript with a
 * sequential ID. The names it lists are linked on every entity that has them: proved names get it
 * as proving script, and used names register it as a dirty script. load fills the getters' lists
 * and hands the scripts to the rulebase.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.io.StreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RuleScriptLoader {

	private String nameRegex = "[_A-Za-z][\\.\\-_A-Za-z0-9]*"; 
	/**
	 * Group 1 is the prove list and group 3 the use list, and either may be empty. For example,
	 * "RuleScript(a, b) <- (c)" gives [a, b] and [c].
	 */
	private Pattern ruleRegex = Pattern.compile("RuleScript\\s*\\(\\s*("+nameRegex+"(\\s*,\\s*"+nameRegex+")*)?\\s*\\)\\s*<-\\s*\\(\\s*("+nameRegex+"(\\s*,\\s*"+nameRegex+")*)?\\s*\\)");
	/**
	 * Group 1 is the function name, which must start the line after a declaration.
	 */
	private Pattern fnRegex = Pattern.compile("^\\s*function\\s+([_A-Za-z0-9]+)\\s*\\(");
	private Rulebase rulebase;
	private List<RuleScript> ruleScripts = new ArrayList<RuleScript>();
	private List<String> sources = new ArrayList<String>();
	private List<String> sourceNames = new ArrayList<String>();
	
	RuleScriptLoader(Rulebase rulebase)
	{
		this.rulebase = rulebase;
	}
	
	void load(FilesContainer rulebaseContainer)
	{
		for (String file : rulebaseContainer.getFiles(FilesContainerFilters.ruleScriptFilter())){
			String source = StreamUtils.toUTF8String(rulebaseContainer.getFileStream(file));
			// Only the text after the last slash is kept, e.g. "scripts/tax.js" becomes "tax.js".
			String sourceName = file.substring(file.lastIndexOf('/')+1);
			analyseUsage(sourceName,source);
			sources.add(source);
			sourceNames.add(sourceName);
		}
		rulebase.setRuleScripts(ruleScripts);
	}
		
	private List<String> captureList(String list)
	{
		List <String> result = new ArrayList<String>();
		// Empty parentheses leave the group null, which gives an empty list.
		if (list==null)
			return result;
		for (String item : list.split(",")){
			result.add(item.trim());
		}
		return result;
	}
	
	private void analyseUsage(String sourceName,String script)
	{
		String[] lines =  script.split("\\r?\\n");
		// Carried across lines, so a block comment spanning lines hides the declarations inside
		// it.
		boolean inComment = false;
		for (int idx=0;idx<lines.length;idx++){
			String line = lines[idx];

			//track whether the line ends inside a block comment
			int basePos = 0;
			while (true) 
			{
				if (inComment) {
					int pos = line.indexOf("*/",basePos);
					if (pos>=0) {
						basePos = pos + 2;
						inComment = false;
					}
					else
						break;
		 		} else {
		 			int pos = line.indexOf("/*",basePos);
					if (pos>=0) {
						basePos = pos + 2;
						inComment = true;
					}
					else
						break;
		 		}
			}
			
			if (inComment) 
				continue;

			Matcher m = ruleRegex.matcher(lines[idx]);
			if (m.find()) {
				List<String> proveList = captureList(m.group(1));
				List<String> useList = captureList(m.group(3));
				if (idx+1<lines.length) {
					Matcher fnMatch = fnRegex.matcher(lines[idx+1]);
					if (fnMatch.find()){
						RuleScript ruleScript = new RuleScript(sourceName, fnMatch.group(1),proveList, useList);
						// The ID equals the script's 0-based position in ruleScripts.
						ruleScript.setID(ruleScripts.size());
						ruleScripts.add(ruleScript);

						// An attribute match is preferred over a relationship of the same name,
						// and names no entity has are ignored.
						for (Entity ent : rulebase.getEntities()){
							for (String dep : proveList) {
								Attribute attr;
								if (null!=(attr = ent.getAttribute(dep))) {
									attr.setProvingScript(ruleScript);
								} else {
									Relationship rel;
									if (null!=(rel = ent.getRelationship(dep))) {
										rel.setProvingScript(ruleScript);
									}
								}
							}
							for (String dep : useList) {
								Attribute attr;
								if (null!=(attr = ent.getAttribute(dep))) {
									attr.addDirtyRuleScript(ruleScript);
								} else {
									Relationship rel;
									if (null!=(rel = ent.getRelationship(dep))) {
										rel.addDirtyRuleScript(ruleScript);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public List<String> getSources() {
		return sources;
	}

	public List<String> getSourceNames() {
		return sourceNames;
	}
	
	public List<RuleScript> getRuleScripts() {
		return ruleScripts;
	}
}
