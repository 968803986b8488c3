package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.HashMap;
import java.util.Map;

public final class UpgradeRulebase_12_2_13 {

	private UpgradeRulebase_12_2_13() {}	// not instantiable
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		upgradeRelationshipExpressions(rulebase);
		upgradeUploads(rulebase);
		rulebase.setReleaseVersion("12.2.13.0");
	}
	
	private static void upgradeRelationshipExpressions(ExpandedRulebase rulebase) {
		XmlElement rulesXml = rulebase.getRulesDocument().selectSingleElement("/rulebase/rules");
		upgradeRuleXmlChildren(rulesXml);
		// The rules document is put back whether or not any expression was rewritten.
		rulebase.putRulesDocument(rulebase.getRulesDocument());
	}
	
	/**
	 * Recursion goes into the replacement rather than the original, so children moved into a new
	 * for element are still visited and nested expressions at any depth are upgraded.
	 */
	private static void upgradeRuleXmlChildren(XmlElement parentXml) {
		for (XmlElement childXml : parentXml.getChildElements()) {
			XmlElement replacementXml = upgradeRuleXml(childXml);
			if (replacementXml != childXml) {
				parentXml.replaceChild(replacementXml, childXml);
			}
			upgradeRuleXmlChildren(replacementXml);
		}
	}
	
	/**
	 * Upgrades the passed in <code>exprXml</code> element, replacing it
	 * where needed.
	 * 
	 * @param exprXml
	 *            source XML that may be upgraded
	 * @return replacement expression XML
	 */
	private static XmlElement upgradeRuleXml(XmlElement exprXml) {
		if (exprXml.getLocalName().equals("scope-for")) {
			String scopeRefId = exprXml.getAttribute("scope-ref");
			// The new for element holds a scope-ref child whose id is the old attribute, followed
			// by the original's first child element; the caller swaps it into the tree.
			XmlElement replaceExprXml = exprXml.getOwnerDocument().createElement("for");
			XmlElement scopeRefXml = replaceExprXml.createChildElement("scope-ref");
			scopeRefXml.setAttribute("id", scopeRefId);

			// move over the sub-expression
			XmlElement childExprXml = exprXml.getFirstChildElement();
			exprXml.removeChild(childExprXml);
			replaceExprXml.appendChildElement(childExprXml);

			return replaceExprXml;
		} else if (exprXml.getLocalName().equals("exists-in")) {
			String scopeRefId = exprXml.getAttribute("scope-ref");
			exprXml.removeAttribute("scope-ref");

			// add scope-ref child element
			XmlElement scopeRefXml = exprXml.getOwnerDocument()
					.createElement("scope-ref");
			
			scopeRefXml.setAttribute("id", scopeRefId);
			
			// put scope-ref child element into the exists-in rule expression
			XmlElement relXml = exprXml.getFirstChildElement();
			// The scope-ref child is inserted before the first child element so that it leads the
			// expression, and the same element is returned, so the caller replaces nothing.
			exprXml.insertBefore(scopeRefXml, relXml);

			return exprXml;
		}

		return exprXml;
	}
	
	/**
	 * Builds an upload group id from an entity's display text. Spaces become underscores; letters,
	 * digits, '_', '-' and '.' are kept; anything else is dropped. An underscore is prefixed when
	 * the result is empty or does not start with a letter or underscore. For example "2nd party
	 * (x)" gives "_2nd_party_x_upload_group", and "" gives "__upload_group".
	 */
	public static String makeUploadGroupName(String entText) {
		StringBuilder sb = new StringBuilder();
		for (char c : entText.toCharArray()) {
			if (c == ' ') {
				sb.append('_');
			} else if (Character.isAlphabetic(c) || Character.isDigit(c) || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			}
		}
		if (sb.length() == 0 || (!Character.isAlphabetic(sb.charAt(0)) && sb.charAt(0) != '_')) {
			sb.insert(0, '_');
		}
		sb.append("_upload_group");
		return sb.toString();
	}
	
	private static void upgradeUploads(ExpandedRulebase rulebase) {

		// 1. See if we have a custom extension filter:
		String filter = null;
		// A JSON appearance file takes precedence and the properties file is read only without it;
		// in both cases the filter stays null unless the enforce flag is true.
		if (rulebase.hasFile("interview-theme/configuration/appearance.json")) {
			JSONObject config = new JSONObject(rulebase.getFileStream("interview-theme/configuration/appearance.json"));
			if (config.has("enforce-attachment-whitelist") && config.getBoolean("enforce-attachment-whitelist")) {
				filter = config.getString("attachment-ext-whitelist");
			}
		} else {
			OPAExtendedProperties props = OPAExtendedProperties.loadFrom(rulebase.getFileStream("interview-theme/configuration/appearance.properties"));
			if (props.getBoolean("enforce-attachment-whitelist", false)) {
				filter = props.getString("attachment-ext-whitelist");
			}
		}

		// 2. Create an upload-group element in the rulebase for each entity
		XmlDocument rbXml = rulebase.getRulesDocument();
		HashMap<String,String> uploads = new HashMap<String,String>();
		for (XmlElement entEl : rbXml.selectElements("/rulebase/entity")) {
			String entName = entEl.getAttribute("name");
			String uploadName = makeUploadGroupName(entEl.getAttribute("text"));
			uploads.put(entName, uploadName);
			XmlElement uploadEl = entEl.createChildElement("upload-group");
			uploadEl.setAttribute("id", uploadName);
			if (filter != null && filter.length() > 0) {
				uploadEl.setAttribute("ext-filter", filter);
			}
		}
		rulebase.putFile("rulebase.xml", rbXml);
		
		// 3. Set the upload-id property in each screen upload
		for (Map.Entry<String,XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
			for (XmlElement attachEl : entry.getValue().selectElements("//control[@type=\"Attachment\"]")) {
				String ent = null;
				XmlElement parentEl = attachEl.getParentElement();
				// Climbs from the control's parent until it finds an ancestor with an entity
				// attribute, so the nearest enclosing entity wins.
				while (ent == null) {
					if (parentEl.hasAttribute("entity")) {
						ent = parentEl.getAttribute("entity");
					} else {
						parentEl = parentEl.getParentElement();
					}
				}
				XmlElement propEl = attachEl.selectSingleElement("internal-properties").createChildElement("property");
				propEl.setAttribute("name", "upload-id");
				propEl.setAttribute("type", "string");
				// The lookup uses that entity attribute as a key into the name-to-group map filled
				// above.
				propEl.setInnerText(uploads.get(ent));
			}
			rulebase.putFile(entry.getKey(),  entry.getValue());
		}
		
	}
	
}
