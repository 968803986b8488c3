/*
 * Upgrades an expanded rulebase in place to release 12.1.0.0. It stamps the version first, then
 * rewrites every screens document: expressions get an explicit "==" operator and a val child in
 * place of their value attribute, and item-filter elements become filter elements. Finally it
 * gives the metadata root an id if it has none. Each document it touches is handed back through
 * putFile or putMetadataDocument.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNode;

import java.util.List;
import java.util.Map;

public final class UpgradeRulebase_12_1 {

	/**
	 * Upgrades the rulebase to the 12.1.0 version
	 * 
	 * @param rulebase - the rulebase to upgrade
	 */
	public static void UpgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.1.0.0");
		upgradeInterview(rulebase);
		upgradeMetadata(rulebase);
	}

	private UpgradeRulebase_12_1() {}	// not instantiable

	private static void upgradeInterview(ExpandedRulebase rb) {

		// scan all the screens files:
		for (Map.Entry<String, XmlDocument> entry : rb.getAllScreensDocuments().entrySet()) {

			String filename = entry.getKey();
			XmlDocument xd = entry.getValue();
			
			// first add the "==" op and move the "value" attribute of expressions into a "val" child:
			for (Object el : xd.selectElements("//expr")) {
				// All four expression kinds get the same treatment from upgradeExpression.
				upgradeExpression((XmlElement)el);
			}
			for (Object el : xd.selectElements("//hide-expr")) {
				upgradeExpression((XmlElement)el);
			}
			for (Object el : xd.selectElements("//read-only-expr")) {
				upgradeExpression((XmlElement)el);
			}
			for (Object el : xd.selectElements("//optional-expr")) {
				upgradeExpression((XmlElement)el);
			}

			// then change item-filter elements to filter elements:
			for (Object el : xd.selectElements("//item-filter")) {
				XmlElement filterEl = (XmlElement)el;
				XmlElement relEl = filterEl.getParentElement();
				if (filterEl.hasAttribute("attr")) { // it's an attr
					String attrId = filterEl.getAttribute("attr");
					String entId = filterEl.getAttribute("entity");
					String val = filterEl.getAttribute("value");
					// The filter sense is flipped: "If" becomes "Unless", and any other type,
					// including "Unless", becomes "If".
					String type = filterEl.getAttribute("type").equals("If") ? "Unless" : "If";

					// The old element is removed and the new filter is created as a child of the
					// same parent element, carrying the attr, entity and flipped type, with the
					// old value as val text.
					relEl.removeChild(filterEl);
					XmlElement exprEl = relEl.createChildElement("filter");
					exprEl.setAttribute("attr", attrId);
					exprEl.setAttribute("type", type);
					exprEl.setAttribute("op", "==");
					exprEl.setAttribute("entity", entId);
					XmlElement valEl = exprEl.createChildElement("val");
					valEl.setInnerText(val);
				} else { // it's a rel
					String relId = filterEl.getAttribute("rel");
					String entId = filterEl.getAttribute("entity");
					String type = filterEl.getAttribute("type").equals("If") ? "Unless" : "If";
					// Note that we drop the "value" attribute.
					
					relEl.removeChild(filterEl);
					XmlElement exprEl = relEl.createChildElement("filter");
					exprEl.setAttribute("rel", relId);
					exprEl.setAttribute("entity", entId);
					exprEl.setAttribute("type", type);
				}
			}
			
			// Every screens document is put back, whether or not any element in it matched.
			rb.putFile(filename, xd);
		}
	}
	
	/**
	 * Sets op to "==", replacing any op already there, and moves the value attribute into the text
	 * of a new val child.
	 */
	private static void upgradeExpression(XmlElement exprEl) {
		exprEl.setAttribute("op", "==");
		String val = exprEl.getAttribute("value");
		exprEl.removeAttribute("value");
		XmlElement valEl = exprEl.createChildElement("val");
		valEl.setInnerText(val);
	}
	
	private static void upgradeMetadata(ExpandedRulebase rb) {
		XmlDocument doc = rb.getMetadataDocument();
		XmlElement root = doc.getDocumentElement();
		// An existing id is kept. Otherwise the id is built from the project name and the
		// build-time: a __ProjectName property "Benefits" and a build-time "B" give "Benefits:B",
		// and with no such property the id is just "B".
		if (!root.hasAttribute("id")) {
			String id = root.getAttribute("build-time");
			List<XmlNode> name = root.selectNodes("properties-list/property[@key='__ProjectName']");
			if (name.size() > 0) {
				id = name.get(0).getInnerText() + ":" + id;
			}
			root.setAttribute("id", id);
		}
		// The metadata document is put back even when it already had an id.
		rb.putMetadataDocument(doc);
	}

}
