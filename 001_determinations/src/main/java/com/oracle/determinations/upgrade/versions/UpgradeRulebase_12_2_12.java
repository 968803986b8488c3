/*
 * Stamps release 12.2.12.0. In each screens document it marks the year-start and year-end
 * properties of date and date-time inputs as string typed, and replaces the 2018 to 1918 range
 * that the 12.2.10 step writes with a relative range.
 */
package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.Map;

public final class UpgradeRulebase_12_2_12 {

	private UpgradeRulebase_12_2_12() {}	// not instantiable
	
	public static void upgradeRulebase(ExpandedRulebase rulebase) {
		rulebase.setReleaseVersion("12.2.12.0");
		upgradeScreens(rulebase);
	}
	
	private static void upgradeScreens(ExpandedRulebase rulebase) {
		
		// scan all the screens files
		for (Map.Entry<String, XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
			
			String fileName = entry.getKey();
			XmlDocument xd = entry.getValue();

			boolean dirty = false;
			for (XmlElement el : xd.selectElements("//input-control[@input-type=\"dmy-inputs\" or @input-type=\"dmyhms-inputs\"]")) {
				XmlElement startEl = el.selectSingleElement("internal-properties/property[@name=\"year-start\"]");
				XmlElement endEl = el.selectSingleElement("internal-properties/property[@name=\"year-end\"]");
				if (startEl != null && endEl != null) {
					// The type is set whenever both properties exist, so the file counts as
					// changed even when its range is custom.
					startEl.setAttribute("type", "string");
					endEl.setAttribute("type", "string");
					if (startEl.getInnerText().equals("2018") && endEl.getInnerText().equals("1918")) {
						// Replace the old default year range with 0 through 100 years in the past.
						startEl.setInnerText("0");
						// For example, start "2018" and end "1918" become "0" and "-100"; a range
						// such as "2020" to "1950" keeps its text.
						endEl.setInnerText("-100");
					}
					dirty = true;
				}
			}
			
			if (dirty) {
				rulebase.putFile(fileName, xd);
			}
		}
	}
}
